/*
 * Checks that tapping the separator spinner opens its rows as a single-choice dialog, titled as
 * set and with the current selection checked. It also checks that choosing a row sets the
 * selection and closes the dialog, and that dismiss() closes a dialog the spinner opened.
 */
package com.motorola.simmanager;

import android.app.AlertDialog;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SeparatorSpinnerTest {
    @Test
    public void clickOpensRowsAsChoiceDialogWhoseChoiceSetsSelection() throws Exception {
        PhoneHost.install();
        // The main menu activity only supplies a context for the spinner.
        SimManagerActivity activity = Flows.mainMenu();
        SeparatorSpinner spinner = new SeparatorSpinner(activity);
        spinner.setAdapter(new GroupsSpinnerAdapter(activity, new String[] { "All contacts", "Family", "Work" }));
        spinner.setSelection(1);
        spinner.setTitle("Groups");

        spinner.performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ListView rows = dialog.getListView();
        assertEquals("Groups", shadowOf(dialog).getTitle().toString());
        assertEquals(3, rows.getCount());
        assertEquals(1, rows.getCheckedItemPosition());
        // Picks row 2, Work, away from the preselected row 1.
        rows.performItemClick(null, 2, 2);
        Flows.idle();
        assertEquals(2, spinner.getSelectedItemPosition());
        assertFalse(dialog.isShowing());

        spinner.performClick();
        // The dialog is fetched again after the second click, since the earlier one was dismissed.
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        spinner.dismiss();
        assertFalse(dialog.isShowing());
    }
}
