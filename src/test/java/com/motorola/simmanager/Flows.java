/*
 * Wraps Robolectric calls into the steps the tests take: launching screens by intent as the
 * manifest routes them, following the activity a screen started, tapping list rows, and answering
 * dialogs. It also reads back dialog text and provider rows as strings. Steps that can post work
 * idle the paused main looper afterwards, so callers can assert straight away.
 */
package com.motorola.simmanager;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.provider.ContactsContract.Data;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/** What a user does on the app's screens, and what the tests read back. */
final class Flows {
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until the condition holds, for work done on the framework's threads. */
    static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        // Checks at most 500 times, 10 ms apart, which is about five seconds. On timeout it
        // returns without failing and leaves the caller's assertion to fail.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle();
        }
        // Idles once more even when the condition held at once, so work posted alongside the
        // change also runs.
        idle();
    }

    /** The activity that the manifest routes the intent to, not yet created. */
    static ActivityController<? extends Activity> build(Intent intent) throws ClassNotFoundException {
        // When the manifest has no match, the null from resolveActivity fails here with a
        // NullPointerException.
        String name = RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(intent, 0).activityInfo.name;
        return Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), intent);
    }

    @SuppressWarnings("unchecked")
    static <T extends Activity> T launch(Intent intent) throws ClassNotFoundException {
        // setup() takes the activity through create, start, resume and visible; the idle then runs
        // what it posted.
        Activity activity = build(intent).setup().get();
        idle();
        // The caller's target type decides the cast, so a wrong one fails with ClassCastException
        // at the caller's assignment.
        return (T) activity;
    }

    /** Launches what the activity started last. */
    static <T extends Activity> T follow(Activity from) throws ClassNotFoundException {
        // getNextStartedActivity removes the intent it returns, so each start is followed once.
        return launch(shadowOf(from).getNextStartedActivity());
    }

    static SimManagerActivity mainMenu() throws ClassNotFoundException {
        return launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName()));
    }

    /** The main menu's rows as it shows them: "title - comment". */
    static List<String> menuRows(SimManagerActivity menu) {
        ListAdapter adapter = menu.getListView().getAdapter();
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, menu.getListView());
            rows.add(((TextView) row.findViewById(R.id.main_menu_option)).getText() + " - "
                    + ((TextView) row.findViewById(R.id.main_menu_option_text)).getText());
        }
        return rows;
    }

    static void tapRows(ListView list, int... positions) {
        for (int position : positions) {
            // Child views are indexed from the first visible row, so the view for position p is
            // child p minus that offset.
            list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()),
                    position, list.getItemIdAtPosition(position));
        }
    }

    /** Runs the list's command item and answers OK to its confirmation; gives the next screen. */
    static <T extends Activity> T confirmCommand(SimManagerListActivity list) throws ClassNotFoundException {
        // The order matters: the command item opens the confirmation, OK starts the run screen,
        // and follow launches it.
        list.onOptionsItemSelected(list.getCommandMenuItem());
        press(DialogInterface.BUTTON_POSITIVE);
        return follow(list);
    }

    static void press(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        idle();
    }

    static String dialogText() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return shadowOf(dialog).getTitle() + ": " + shadowOf(dialog).getMessage();
    }

    static List<String> rows(Cursor cursor, String... columns) {
        List<String> rows = new ArrayList<String>();
        // Reads from the cursor's current position to its end and then closes it, so a cursor can
        // be passed here only once.
        while (cursor.moveToNext()) {
            StringBuilder row = new StringBuilder();
            for (String column : columns) {
                // Columns are joined with one space. A null value appends as "null", and an empty
                // one leaves a trailing space, as in "Anna ".
                row.append(row.length() == 0 ? "" : " ").append(cursor.getString(cursor.getColumnIndex(column)));
            }
            rows.add(row.toString());
        }
        cursor.close();
        return rows;
    }

    /** "name value" for each data row of that mimetype, the name being its raw contact's. */
    static List<String> phoneData(String mimetype) {
        // The subquery names each data row by its raw contact's display name, and ordering by _ID
        // gives the rows in insertion order.
        return rows(PhoneHost.resolver().query(Data.CONTENT_URI, new String[] {
                "(SELECT display_name FROM raw_contacts WHERE _id = raw_contact_id) AS name", Data.DATA1 },
                Data.MIMETYPE + "=?", new String[] { mimetype }, Data._ID), "name", Data.DATA1);
    }

    static List<String> simRecords() {
        return rows(PhoneHost.resolver().query(SIMCommunication.URI_ADN, null, null, null, null),
                "name", "number");
    }
}
