/*
 * Checks the main menu: its title and three rows, and that each row's action resolves through the
 * manifest to the expected screen. It also checks the dialog shown instead when the SIM state is
 * absent, and the strings shown when the device brand is set as in the last test.
 */
package com.motorola.simmanager;

import android.content.DialogInterface;
import android.content.Intent;
import android.telephony.TelephonyManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainMenuTest {
    @Before
    public void setUp() {
        PhoneHost.install();
    }

    private static void removeSimCard() {
        // Marks the SIM absent in the shadowed TelephonyManager before the caller launches the
        // menu.
        TelephonyManager telephony = RuntimeEnvironment.getApplication().getSystemService(TelephonyManager.class);
        shadowOf(telephony).setSimState(TelephonyManager.SIM_STATE_ABSENT);
    }

    @Test
    public void mainMenuShowsImportExportAndDeleteRows() throws Exception {
        SimManagerActivity menu = Flows.mainMenu();

        assertEquals("SIM card contacts", menu.getTitle().toString());
        assertEquals(Arrays.asList(
                "Import from SIM card - Copy contacts from the SIM card to the phone",
                "Export to SIM card - Copy phone contacts to the SIM card",
                "Delete from SIM card - Remove contacts from the SIM card"), Flows.menuRows(menu));
    }

    @Test
    public void tapWithoutSimShowsNoSimDialog() throws Exception {
        removeSimCard();
        SimManagerActivity menu = Flows.mainMenu();

        menu.getListView().performItemClick(null, 0, 0);

        assertEquals("No SIM card: Insert a SIM card to use this feature.", Flows.dialogText());
        // No activity was started, so tapping a row with no card stays on the menu.
        assertEquals(null, shadowOf(menu).getNextStartedActivity());
        Flows.press(DialogInterface.BUTTON_NEUTRAL);
    }

    @Test
    public void eachRowStartsItsActionWhichTheManifestRoutes() throws Exception {
        SimManagerActivity menu = Flows.mainMenu();
        String[][] expected = {
            { "com.motorola.android.simmanager.ACTION_IMPORT", AdnContactListActivity.class.getName() },
            { "com.motorola.android.simmanager.ACTION_EXPORT", PhoneContactListActivity.class.getName() },
            { "com.motorola.android.simmanager.ACTION_DELETE", AdnContactListActivity.class.getName() },
        };

        for (int row = 0; row < expected.length; row++) {
            menu.getListView().performItemClick(null, row, row);
            // Each click queues one intent and this call removes it, so every iteration reads its
            // own row's intent.
            Intent started = shadowOf(menu).getNextStartedActivity();
            assertEquals(expected[row][0], started.getAction());
            // Import and delete share one activity class; only the action tells them apart.
            assertEquals(expected[row][1], menu.getPackageManager().resolveActivity(started, 0).activityInfo.name);
        }
    }

    @Test
    public void kddiPhoneShowsOverlaidStrings() throws Exception {
        // The brand and the absent card are both set before launch; the absent card only matters
        // for the dialog at the end.
        ShadowBuild.setBrand("KDDI");
        removeSimCard();
        SimManagerActivity menu = Flows.mainMenu();

        assertEquals("au IC card contacts", menu.getTitle().toString());
        // Only the import row's title changes. Export and delete keep "SIM card" in their titles,
        // while every comment line changes.
        assertEquals(Arrays.asList(
                "Import from au IC card - Copy contacts from the au IC card to the phone",
                "Export to SIM card - Copy phone contacts to the au IC card",
                "Delete from SIM card - Remove contacts from the au IC card"), Flows.menuRows(menu));
        menu.getListView().performItemClick(null, 0, 0);
        assertEquals("No au IC card: Insert an au IC card to use this feature.", Flows.dialogText());
    }
}
