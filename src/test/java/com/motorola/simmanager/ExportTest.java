/*
 * Drives the export screen end to end. Each test fills the phone's contacts and the card through
 * PhoneHost, opens the list from the menu or straight from its action, checks rows, and confirms
 * through Flows. It then reads back the dialog the run ends with and the card's records as "name
 * number", with numbers stored without their dashes.
 */
package com.motorola.simmanager;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSystemProperties;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ExportTest {
    @Before
    public void setUp() {
        // Runs each AsyncTask's background work at once on the calling thread, so a run finishes
        // inside the click that starts it. Only its posted results wait for Flows.idle.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        PhoneHost.install();
    }

    private static PhoneContactListActivity openList() throws Exception {
        return Flows.launch(new Intent("com.motorola.android.simmanager.ACTION_EXPORT"));
    }

    /** Checks these rows of the export list and confirms; the run's first dialog is then up. */
    private static void export(int... rows) throws Exception {
        PhoneContactListActivity list = openList();
        Flows.tapRows(list.getList(), rows);
        Flows.confirmCommand(list);
    }

    /** Each row's name, with "*" when it shows a photo rather than the placeholder. */
    private static List<String> shownRows(ListView list) {
        // Drawables are compared by constant state, because each getDrawable call gives a new
        // Drawable object even for the same resource.
        Drawable placeholder = list.getContext().getDrawable(R.drawable.ic_contact_picture);
        List<View> views = new ArrayList<View>();
        for (int i = 0; i < list.getCount(); i++) {
            views.add(list.getAdapter().getView(i, null, list));
        }
        // Idles only after every row exists, so any photo result posted to the main looper while
        // the views were built lands before the drawables are read.
        Flows.idle();
        List<String> rows = new ArrayList<String>();
        for (View row : views) {
            Drawable photo = ((ImageView) row.findViewById(R.id.photo)).getDrawable();
            rows.add(((TextView) row.findViewById(R.id.name)).getText()
                    + (photo.getConstantState() == placeholder.getConstantState() ? "" : "*"));
        }
        return rows;
    }

    /**
     * Searches the view tree depth first for the first Spinner and gives null when there is none.
     * The loop condition stops at views that are not groups.
     */
    private static Spinner findSpinner(View view) {
        if (view instanceof Spinner) {
            return (Spinner) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            Spinner spinner = findSpinner(((ViewGroup) view).getChildAt(i));
            if (spinner != null) {
                return spinner;
            }
        }
        return null;
    }

    @Test
    public void exportWritesEachNumberOfCheckedContactsToCard() throws Exception {
        PhoneHost.addContact("Bob", "Baker", "555-0200", "555-0201");
        PhoneHost.addContact("Dora", "Diaz", "555-0202");
        PhoneHost.addContact("Eve", "Evans", "555-0203");
        SimManagerActivity menu = Flows.mainMenu();
        menu.getListView().performItemClick(null, 1, 1);
        PhoneContactListActivity list = Flows.follow(menu);

        // Rows 0 and 1 are Bob and Dora. Eve stays unchecked and must not reach the card.
        Flows.tapRows(list.getList(), 0, 1);
        Flows.confirmCommand(list);

        // The count is of contacts, not records: Bob's two numbers give two card records but count
        // once, so 2 contacts make 3 records.
        assertEquals("Export complete: 2 contacts exported.", Flows.dialogText());
        assertEquals(Arrays.asList("Bob Baker 5550200", "Bob Baker 5550201", "Dora Diaz 5550202"),
                Flows.simRecords());
    }

    @Test
    public void groupsInActionBarListTheirMembersAndRowsShowPhotos() throws Exception {
        long bob = PhoneHost.addContact("Bob", "Baker", "555-0200");
        long dora = PhoneHost.addContact("Dora", "Diaz", "555-0202");
        PhoneHost.addContact("Eve", "Evans", "555-0203");
        ContentValues member = new ContentValues();
        member.put(GroupMembership.GROUP_ROW_ID, PhoneHost.addGroup("Family"));
        PhoneHost.addData(bob, GroupMembership.CONTENT_ITEM_TYPE, member);
        ContentValues photo = new ContentValues();
        photo.put(Photo.PHOTO, RuntimeEnvironment.getApplication().getResources()
                .openRawResource(R.drawable.ic_dialog_alert).readAllBytes());
        PhoneHost.addData(dora, Photo.CONTENT_ITEM_TYPE, photo);
        PhoneContactListActivity list = openList();

        // Searched from the decor view so the spinner is found wherever the window places it, the
        // action bar included.
        SpinnerAdapter groups = findSpinner(list.getWindow().getDecorView()).getAdapter();
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < groups.getCount(); i++) {
            View row = groups.getDropDownView(i, null, null);
            titles.add(((TextView) row.findViewById(R.id.group_name_dropdown)).getText().toString());
        }
        assertEquals(Arrays.asList("All contacts", "Family"), titles);
        assertEquals(Arrays.asList("Bob Baker", "Dora Diaz*", "Eve Evans"), shownRows(list.getList()));

        list.getActionBar().setSelectedNavigationItem(1);
        Flows.idle();
        assertEquals(Arrays.asList("Bob Baker"), shownRows(list.getList()));
        list.getActionBar().setSelectedNavigationItem(0);
        Flows.idle();
        assertEquals(Arrays.asList("Bob Baker", "Dora Diaz*", "Eve Evans"), shownRows(list.getList()));

        list.onOptionsItemSelected(list.getSearchMenuItem());
        ((TextView) list.findViewById(R.id.search_field)).setText("ev");
        // Filtering happens off the main thread, so the test waits for the count to drop. "ev"
        // matches Eve Evans alone.
        Flows.idleUntil(() -> list.getList().getCount() == 1);
        assertEquals(Arrays.asList("Eve Evans"), shownRows(list.getList()));
    }

    @Test
    public void noPhoneContactsShowsNoRecordsDialog() throws Exception {
        openList();

        assertEquals("No phone contacts: There are no contacts on the phone.", Flows.dialogText());
    }

    @Test
    public void longNameDialogEitherAnswerGoesOnWithTheExport() throws Exception {
        PhoneHost.addContact("Alexander", "Longname-Smith", "555-0300");
        PhoneHost.addContact("Bartholomew", "Longfellow", "555-0301");

        // Both names exceed 14 characters. "Alexander Longname-Smith" is 24 long and is cut to its
        // first 14, "Alexander Long".
        export(0);
        assertEquals("Long names: Some names are longer than the SIM card allows (14 characters).",
                Flows.dialogText());
        Flows.press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Export complete: 1 contact exported.", Flows.dialogText());

        // This second run uses the other contact and the negative answer. Both answers write the
        // name cut to 14, as "Bartholomew Lo" shows.
        export(1);
        Flows.press(DialogInterface.BUTTON_NEGATIVE);
        assertEquals("Export complete: 1 contact exported.", Flows.dialogText());
        assertEquals(Arrays.asList("Alexander Long 5550300", "Bartholomew Lo 5550301"), Flows.simRecords());
    }

    @Test
    public void contactAlreadyOnCardGivesDuplicateMessage() throws Exception {
        // The card already holds Bob's number twice, once without a name. The record list
        // afterwards shows the run left both untouched and added nothing.
        PhoneHost.addSimRecord(null, "5550200");
        PhoneHost.addSimRecord("Bob Baker", "5550200");
        PhoneHost.addContact("Bob", "Baker", "555-0200");

        export(0);

        assertEquals("Export failed: The selected contacts are already on the SIM card.", Flows.dialogText());
        // The nameless record reads back as "null" because Flows.rows appends a null string as
        // that word.
        assertEquals(Arrays.asList("null 5550200", "Bob Baker 5550200"), Flows.simRecords());
    }

    @Test
    public void recordWithoutNumbersIsWrittenWithEmptyNumber() {
        // Calls the card writer directly with a record that has a name and no numbers.
        SIMCommunication.SimPeopleInfo info = new SIMCommunication.SimPeopleInfo();
        info.mName = "Anna";

        assertTrue(SIMCommunication.createContactInSim(PhoneHost.resolver(), info));
        // The trailing space shows the number was stored as an empty string; a null would read
        // back as "Anna null".
        assertEquals(Arrays.asList("Anna "), Flows.simRecords());
    }

    @Test
    public void fullCardFailsWordedSimFullOnlyUnderTheProperty() throws Exception {
        for (int i = 0; i < 250; i++) {
            PhoneHost.addSimRecord("R" + i, String.valueOf(i));
        }
        PhoneHost.addContact("Bob", "Baker", "555-0200");

        export(0);
        assertEquals("Export failed: No contacts were exported.", Flows.dialogText());

        // The same full card and contact are used again; only this property changes the message to
        // the SIM full wording.
        ShadowSystemProperties.override("gsm.mot.sim.update.error", "0");
        export(0);
        assertEquals("SIM full: The SIM card is full.", Flows.dialogText());
    }
}
