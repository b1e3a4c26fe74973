package com.motorola.simmanager;

import android.content.ContentValues;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.provider.ContactsContract.CommonDataKinds.Photo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app under Robolectric as a phone would: the SIM card and contacts store of stubs/,
 * holding a few records, then the activity that the manifest's launcher intent names, whose
 * screen is printed. Run it with: mvn -q test -Dtest=SimManagerStart
 */
@RunWith(RobolectricTestRunner.class)
public class SimManagerStart {
    @Test
    public void start() throws Exception {
        PhoneHost.install();
        PhoneHost.addSimRecord("Anna", "5550100");
        PhoneHost.addSimRecord("Carl", "5550101");
        PhoneHost.addSimRecord("Zoe", "5550102");
        PhoneHost.addContact("Bob", "Baker", "555-0200", "555-0201");
        long dora = PhoneHost.addContact("Dora", "Diaz", "555-0202");
        ContentValues member = new ContentValues();
        member.put(GroupMembership.GROUP_ROW_ID, PhoneHost.addGroup("Family"));
        PhoneHost.addData(dora, GroupMembership.CONTENT_ITEM_TYPE, member);
        long eve = PhoneHost.addContact("Eve", "Evans", "555-0203");
        ContentValues photo = new ContentValues();
        photo.put(Photo.PHOTO, RuntimeEnvironment.getApplication().getResources()
                .openRawResource(R.drawable.ic_contact_picture).readAllBytes());
        PhoneHost.addData(eve, Photo.CONTENT_ITEM_TYPE, photo);

        SimManagerActivity menu = Flows.mainMenu();

        System.out.println(menu.getTitle());
        for (String row : Flows.menuRows(menu)) {
            System.out.println("  " + row);
        }
    }
}
