/*
 * Checks the import, export and delete list screens against the stub SIM card and contacts store
 * with the USIM properties on. Before each test, async work is made to run inline and the
 * properties are set; then the host is installed. Each test then seeds records, opens a screen by
 * its intent action, taps rows and confirms. Last, it checks the dialog text and what each store
 * holds.
 */
package com.motorola.simmanager;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSystemProperties;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;

/** Feature 35420: a USIM card whose records hold two numbers and an email. */
@RunWith(RobolectricTestRunner.class)
public class UsimTest {
    @Before
    public void setUp() {
        // AsyncTask work runs on the calling thread, so a confirmed command has finished before
        // the assertions read the dialog or the stores.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // MotoSystemProperties hands each get on to android.os.SystemProperties, so these
        // overrides are what the app reads; both are set before any screen is built.
        ShadowSystemProperties.override("gsm.mot.usim.support.anr", "true");
        ShadowSystemProperties.override("gsm.mot.usim.support.email", "true");
        PhoneHost.install();
    }

    /** The list screen of that action on a phone whose resources turn the feature on. */
    private static SimManagerListActivity open(String action) throws Exception {
        ActivityController<? extends Activity> controller = Flows.build(new Intent(action)).create();
        // The feature is switched on after create but before start, resume and visible.
        SMUtils.setFeature35420On(true);
        controller.start().postCreate(null).resume().visible();
        Flows.idle();
        return (SimManagerListActivity) controller.get();
    }

    /**
     * The SIM stub stores "tag" as the name and keeps a null tag as null; other missing keys
     * become "".
     */
    private static void addUsimRecord(String name, String number, String number2, String email) {
        ContentValues values = new ContentValues();
        values.put("tag", name);
        values.put("number", number);
        values.put("number2", number2);
        values.put("emails", email);
        PhoneHost.resolver().insert(SIMCommunication.URI_ADN, values);
    }

    private static List<String> usimRecords() {
        // Each expected string joins the four columns with spaces, so an empty number2 or emails
        // leaves blanks, as in "Bob Baker 5550003  ".
        return Flows.rows(PhoneHost.resolver().query(SIMCommunication.URI_ADN, null, null, null, null),
                "name", "number", "number2", "emails");
    }

    @Test
    public void importShowsAndSavesEveryNumberAndEmail() throws Exception {
        addUsimRecord("Anna", "5550001", "5550002", "anna@example.com");
        SimManagerListActivity list = open("com.motorola.android.simmanager.ACTION_IMPORT");

        // Row 0's view is built straight from the adapter, so its second number and email fields
        // can be checked without scrolling.
        View row = list.getList().getAdapter().getView(0, null, list.getList());
        assertEquals(View.VISIBLE, row.findViewById(R.id.number_ext1).getVisibility());
        assertEquals("anna@example.com", ((TextView) row.findViewById(R.id.number_ext2)).getText().toString());
        Flows.tapRows(list.getList(), 0);
        Flows.confirmCommand(list);

        assertEquals("Import complete: 1 contact imported.", Flows.dialogText());
        // The one card record with two numbers becomes two phone rows and one email row for the
        // same contact.
        assertEquals(Arrays.asList("Anna 5550001", "Anna 5550002"), Flows.phoneData(Phone.CONTENT_ITEM_TYPE));
        assertEquals(Arrays.asList("Anna anna@example.com"), Flows.phoneData(Email.CONTENT_ITEM_TYPE));
    }

    @Test
    public void exportSplitsContactIntoCardRecordsAndStopsOnTooLongNumber() throws Exception {
        // Bob has three numbers and an email, while the card already holds records for 5550001
        // without a name and for "Bob Baker" with 5550003; only one new record with 5550001,
        // 5550002 and the email is expected.
        long bob = PhoneHost.addContact("Bob", "Baker", "5550001", "5550002", "5550003");
        ContentValues email = new ContentValues();
        email.put(Email.ADDRESS, "bob@example.com");
        PhoneHost.addData(bob, Email.CONTENT_ITEM_TYPE, email);
        // This number has 41 digits, one past the 40 the failure message names.
        PhoneHost.addContact("Carl", "Long", "12345678901234567890123456789012345678901");
        addUsimRecord(null, "5550001", "", "");
        addUsimRecord("Bob Baker", "5550003", "", "");

        SimManagerListActivity list = open("com.motorola.android.simmanager.ACTION_EXPORT");
        Flows.tapRows(list.getList(), 0);
        Flows.confirmCommand(list);
        assertEquals("Export complete: 1 contact exported.", Flows.dialogText());
        assertEquals(Arrays.asList("null 5550001  ", "Bob Baker 5550003  ",
                "Bob Baker 5550001 5550002 bob@example.com"), usimRecords());

        list = open("com.motorola.android.simmanager.ACTION_EXPORT");
        Flows.tapRows(list.getList(), 1);
        Flows.confirmCommand(list);
        assertEquals("Export failed: A phone number has more than 40 digits, the most the SIM card takes.",
                Flows.dialogText());
        // The card still holds exactly the three records from the first export, so nothing was
        // written for the failed contact.
        assertEquals(3, usimRecords().size());
    }

    @Test
    public void deleteRemovesTheRecordWhoseEmailMatchesToo() throws Exception {
        addUsimRecord("Anna", "5550001", "", "first@example.com");
        addUsimRecord("Anna", "5550001", "", "second@example.com");
        SimManagerListActivity list = open("com.motorola.android.simmanager.ACTION_DELETE");

        Flows.tapRows(list.getList(), 1);
        Flows.confirmCommand(list);

        assertEquals("Delete complete: 1 contact deleted.", Flows.dialogText());
        assertEquals(Arrays.asList("Anna 5550001  first@example.com"), usimRecords());
    }
}
