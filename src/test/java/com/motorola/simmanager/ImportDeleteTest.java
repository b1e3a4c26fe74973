/*
 * Drives the import and delete screens, which the main menu's rows 0 and 2 open, over records
 * placed on the card through PhoneHost. Tests check rows, confirm through Flows, and read back the
 * final dialog, the phone's number data rows and the card's records. Others cover search,
 * select-all, an empty card and cancelling mid-run. Background work runs inline, so a run
 * completes inside the confirmation and only its posted results wait for the looper to idle.
 */
package com.motorola.simmanager;

import android.app.Activity;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.ContentObserver;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.RawContacts;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ImportDeleteTest {
    /**
     * These are positions in the main menu's list; row 1, export, is covered by the export tests.
     */
    private static final int IMPORT = 0;
    private static final int DELETE = 2;

    @Before
    public void setUp() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        PhoneHost.install();
    }

    private static AdnContactListActivity openFromMenu(int row) throws Exception {
        SimManagerActivity menu = Flows.mainMenu();
        menu.getListView().performItemClick(null, row, row);
        return Flows.follow(menu);
    }

    private static List<String> shownNames(ListView list) {
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < list.getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            names.add(((TextView) row.findViewById(R.id.name)).getText().toString());
        }
        return names;
    }

    @Test
    public void importCopiesCheckedSimRecordsIntoPhoneContacts() throws Exception {
        PhoneHost.addSimRecord("Zed", "555123");
        PhoneHost.addSimRecord("Anna", "555999");
        PhoneHost.addSimRecord("Carl", "555777");
        AdnContactListActivity list = openFromMenu(IMPORT);
        // The records were added out of order, and the list shows them sorted by name.
        assertEquals(Arrays.asList("Anna", "Carl", "Zed"), shownNames(list.getList()));

        // Rows 0 and 2 of the sorted list are Anna and Zed.
        Flows.tapRows(list.getList(), 0, 2);
        Activity run = Flows.confirmCommand(list);

        assertEquals("Import complete: 2 contacts imported.", Flows.dialogText());
        // phoneData orders by data _ID, so Zed's row coming first shows Zed was written first,
        // even though Anna is above it on screen.
        assertEquals(Arrays.asList("Zed 555123", "Anna 555999"), Flows.phoneData(Phone.CONTENT_ITEM_TYPE));
        // The neutral button of the result dialog ends the run screen.
        Flows.press(DialogInterface.BUTTON_NEUTRAL);
        assertTrue(run.isFinishing());
    }

    @Test
    public void importIntoAccountSkipsContactAlreadyThere() throws Exception {
        ContentValues account = new ContentValues();
        account.put(RawContacts.ACCOUNT_NAME, "me@example.com");
        account.put(RawContacts.ACCOUNT_TYPE, "com.example");
        // Anna is already in the account, holding her number in its dashed form.
        PhoneHost.addContact(account, "Anna", null, "555-999");
        PhoneHost.addSimRecord("Anna", "555999");
        PhoneHost.addSimRecord("Bob", "555000");

        AdnContactListActivity list = Flows.launch(new Intent("com.motorola.android.simmanager.ACTION_IMPORT")
                .putExtra("account_name", "me@example.com").putExtra("account_type", "com.example"));
        Flows.tapRows(list.getList(), 0, 1);
        Flows.confirmCommand(list);

        assertEquals("Import complete: 2 contacts imported.", Flows.dialogText());
        // Both records count as imported, yet Anna is not written again: only Bob gains a number
        // row, and Anna keeps the dashed number.
        assertEquals(Arrays.asList("Anna 555-999", "Bob 555000"), Flows.phoneData(Phone.CONTENT_ITEM_TYPE));
        // Both raw contacts belong to the account named in the intent extras.
        assertEquals(Arrays.asList("Anna me@example.com", "Bob me@example.com"), Flows.rows(PhoneHost.resolver()
                .query(RawContacts.CONTENT_URI, null, null, null, null), "display_name", "account_name"));
    }

    @Test
    public void deleteRemovesCheckedRecordsFromCard() throws Exception {
        PhoneHost.addSimRecord("Anna", "555999");
        PhoneHost.addSimRecord("Carl", "555777");
        PhoneHost.addSimRecord("Zed", "555123");
        AdnContactListActivity list = openFromMenu(DELETE);

        // In the sorted list of Anna, Carl and Zed, row 1 is Carl.
        Flows.tapRows(list.getList(), 1);
        Flows.confirmCommand(list);

        assertEquals("Delete complete: 1 contact deleted.", Flows.dialogText());
        assertEquals(Arrays.asList("Anna 555999", "Zed 555123"), Flows.simRecords());
    }

    @Test
    public void deleteOfRecordGoneFromCardReportsFailure() throws Exception {
        PhoneHost.addSimRecord("Anna", "555999");
        AdnContactListActivity list = openFromMenu(DELETE);
        Flows.tapRows(list.getList(), 0);

        // Removes the checked record behind the list's back, so the delete finds nothing to
        // remove.
        PhoneHost.resolver().delete(SIMCommunication.URI_ADN, "tag=AnnaANDnumber=555999", null);
        Flows.confirmCommand(list);

        assertEquals("Delete failed: No contacts were deleted.", Flows.dialogText());
    }

    @Test
    public void checksSurviveSearchAndSelectAllActsOnVisibleRows() throws Exception {
        PhoneHost.addSimRecord("Anna", "1");
        PhoneHost.addSimRecord("Andy", "2");
        PhoneHost.addSimRecord("Bob", "3");
        PhoneHost.addSimRecord("Carl", "4");
        AdnContactListActivity activity = openFromMenu(IMPORT);
        ListView list = activity.getList();
        assertFalse(activity.getCommandMenuItem().isEnabled());

        // Sorted as Andy, Anna, Bob, Carl, row 2 is Bob.
        Flows.tapRows(list, 2);
        assertTrue(activity.getCommandMenuItem().isEnabled());
        activity.onOptionsItemSelected(activity.getSearchMenuItem());
        assertEquals("Type a name to search", ShadowToast.getTextOfLatestToast());
        TextView field = activity.findViewById(R.id.search_field);
        assertEquals(View.VISIBLE, field.getVisibility());
        // Matches Andy and Anna. The count is awaited because filtering happens off the main
        // thread.
        field.setText("an");
        Flows.idleUntil(() -> list.getCount() == 2);
        assertEquals(Arrays.asList("Andy", "Anna"), shownNames(list));
        // Select all checks only the two visible rows, and the item then offers the reverse.
        activity.onOptionsItemSelected(activity.getSelectMenuItem());
        assertEquals("Deselect all", activity.getSelectMenuItem().getTitle().toString());

        // Back closes the search, so the list returns to all four rows with the checks kept from
        // both steps.
        field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        Flows.idleUntil(() -> list.getCount() == 4);
        assertEquals(View.GONE, field.getVisibility());
        assertEquals("", field.getText().toString());
        // There are three ids: Bob's from the tap, and Andy's and Anna's from select all. Carl,
        // never visible under the search, stays unchecked.
        assertArrayEquals(new int[] { 1, 2, 3 }, activity.getCheckedIds());
        assertEquals(Arrays.asList(true, true, true, false), Arrays.asList(list.isItemChecked(0),
                list.isItemChecked(1), list.isItemChecked(2), list.isItemChecked(3)));
    }

    @Test
    public void recordWithoutNameSortsFirstAndNoSearchMatchesIt() throws Exception {
        PhoneHost.addSimRecord("Bob", "1");
        PhoneHost.addSimRecord(null, "2");
        PhoneHost.addSimRecord("Anna", "3");
        AdnContactListActivity activity = openFromMenu(IMPORT);
        ListView list = activity.getList();
        // A null name shows as "(No name)" and sorts ahead of every named record.
        assertEquals(Arrays.asList("(No name)", "Anna", "Bob"), shownNames(list));

        activity.onOptionsItemSelected(activity.getSearchMenuItem());
        ((TextView) activity.findViewById(R.id.search_field)).setText("a");
        // "(No name)" contains an "a", yet only Anna matches, so the search does not look at that
        // label; Bob has no "a".
        Flows.idleUntil(() -> list.getCount() == 1);
        assertEquals(Arrays.asList("Anna"), shownNames(list));
    }

    @Test
    public void emptyCardShowsNoRecordsDialogWhoseOkEndsScreen() throws Exception {
        AdnContactListActivity list = openFromMenu(IMPORT);

        assertEquals("No SIM contacts: There are no contacts on the SIM card.", Flows.dialogText());
        Flows.press(DialogInterface.BUTTON_NEUTRAL);
        assertTrue(list.isFinishing());
    }

    @Test
    public void backDuringRunStopsBeforeNextContactAndReportsCountDone() throws Exception {
        PhoneHost.addSimRecord("Anna", "1");
        PhoneHost.addSimRecord("Bob", "2");
        PhoneHost.addSimRecord("Carl", "3");
        AdnContactListActivity list = openFromMenu(IMPORT);
        // Select all followed by the command checks all three records and opens the confirmation.
        list.onOptionsItemSelected(list.getSelectMenuItem());
        list.onOptionsItemSelected(list.getCommandMenuItem());
        Flows.press(DialogInterface.BUTTON_POSITIVE);
        // The run screen is built but not yet set up, so the observer can reach it before its
        // import starts.
        ActivityController<? extends Activity> run = Flows.build(shadowOf(list).getNextStartedActivity());
        // The observer fires on the first contacts change, which Anna's import makes, and presses
        // Back on the run screen before Bob is reached.
        PhoneHost.resolver().registerContentObserver(ContactsContract.AUTHORITY_URI, true, new ContentObserver(null) {
            @Override
            public void onChange(boolean selfChange) {
                run.get().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            }
        });

        // Creating the run screen starts the import, which runs inline under the executor
        // override.
        run.setup();
        Flows.idle();

        assertEquals("Import cancelled: 1 contact imported before cancelling.", Flows.dialogText());
        assertEquals(Arrays.asList("Anna 1"), Flows.phoneData(Phone.CONTENT_ITEM_TYPE));
    }
}
