/*
 * Registers the two content providers the tests query, one for the card's records and one for
 * contacts. It fills them through ContentResolver with the records and contacts a test needs
 * before it launches a screen.
 */
package com.motorola.simmanager;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.Groups;
import android.provider.ContactsContract.RawContacts;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import host.ContactsStoreProvider;
import host.SimCardProvider;

/**
 * The host's part of a run: registers the SIM card and contacts store stand-ins of stubs/ and
 * fills them through ContentResolver, as a phone would already hold them.
 */
final class PhoneHost {
    static void install() {
        // Must run before any screen is launched, which is why each test calls it first.
        Robolectric.setupContentProvider(SimCardProvider.class, SimCardProvider.AUTHORITY);
        Robolectric.setupContentProvider(ContactsStoreProvider.class, ContactsContract.AUTHORITY);
    }

    static ContentResolver resolver() {
        return RuntimeEnvironment.getApplication().getContentResolver();
    }

    static void addSimRecord(String name, String number) {
        ContentValues values = new ContentValues();
        // The card's columns are "tag" for the name and "number", and the number is stored as
        // given.
        values.put("tag", name);
        values.put("number", number);
        resolver().insert(SIMCommunication.URI_ADN, values);
    }

    /** A phone contact with these numbers; gives its raw contact's id. */
    static long addContact(String givenName, String familyName, String... numbers) {
        // Empty values give a raw contact with no account.
        return addContact(new ContentValues(), givenName, familyName, numbers);
    }

    /** The same, its raw contact holding these values (an account, say). */
    static long addContact(ContentValues rawContact, String givenName, String familyName, String... numbers) {
        // The new raw contact's id is parsed from the returned URI, and it ties every data row
        // below to this contact.
        long rawContactId = ContentUris.parseId(resolver().insert(RawContacts.CONTENT_URI, rawContact));
        ContentValues name = new ContentValues();
        name.put(StructuredName.GIVEN_NAME, givenName);
        name.put(StructuredName.FAMILY_NAME, familyName);
        addData(rawContactId, StructuredName.CONTENT_ITEM_TYPE, name);
        // Each number becomes its own Phone data row; with none, the contact has only a name.
        for (String number : numbers) {
            ContentValues phone = new ContentValues();
            phone.put(Phone.NUMBER, number);
            addData(rawContactId, Phone.CONTENT_ITEM_TYPE, phone);
        }
        return rawContactId;
    }

    static void addData(long rawContactId, String mimetype, ContentValues values) {
        // Adds the id and mimetype to the caller's values object, so reusing that object carries
        // them along.
        values.put(Data.RAW_CONTACT_ID, rawContactId);
        values.put(Data.MIMETYPE, mimetype);
        resolver().insert(Data.CONTENT_URI, values);
    }

    static long addGroup(String title) {
        ContentValues values = new ContentValues();
        values.put(Groups.TITLE, title);
        Uri uri = resolver().insert(Groups.CONTENT_URI, values);
        // Gives the group's id, for use as a GroupMembership row's group id.
        return ContentUris.parseId(uri);
    }
}
