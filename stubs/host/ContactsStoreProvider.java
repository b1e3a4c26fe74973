/*
 * Serves contact queries and inserts from an in-memory SQLite database, but its delete and update
 * change nothing.
 */
package host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the phone's contacts store, the content provider of authority
 * "com.android.contacts", on an in-memory SQLite database with the tables that the app's SQL
 * names. It does the store's own work: a new raw contact gets a contact, a name row's display
 * name comes from its given and family names and names the contact, a photo row becomes the
 * contact's photo.
 */
public class ContactsStoreProvider extends ContentProvider {
    private static final int CONTACTS = 1;
    private static final int CONTACT_ID = 2;
    private static final int RAW_CONTACTS = 3;
    private static final int RAW_CONTACT_ENTITY = 4;
    private static final int DATA = 5;
    private static final int GROUPS = 6;

    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        MATCHER.addURI(ContactsContract.AUTHORITY, "contacts", CONTACTS);
        MATCHER.addURI(ContactsContract.AUTHORITY, "contacts/#", CONTACT_ID);
        MATCHER.addURI(ContactsContract.AUTHORITY, "raw_contacts", RAW_CONTACTS);
        MATCHER.addURI(ContactsContract.AUTHORITY, "raw_contacts/#/entity", RAW_CONTACT_ENTITY);
        MATCHER.addURI(ContactsContract.AUTHORITY, "data", DATA);
        MATCHER.addURI(ContactsContract.AUTHORITY, "groups", GROUPS);
    }

    /** Data rows with their mimetype's name; data_id is the row's id as an entity shows it. */
    private static final String DATA_VIEW = "(SELECT data.*, data._id AS data_id, mimetype"
            + " FROM data JOIN mimetypes ON data.mimetype_id = mimetypes._id)";

    private SQLiteOpenHelper mHelper;

    @Override
    public boolean onCreate() {
        // The database has no file name, so it is in memory and lost with the provider, unlike the
        // phone's store, which keeps its database on disk.
        mHelper = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE accounts (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                        + " account_name TEXT, account_type TEXT)");
                db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                        + " display_name TEXT, sort_key TEXT, photo_id INTEGER,"
                        + " in_visible_group INTEGER NOT NULL DEFAULT 1)");
                db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                        + " contact_id INTEGER, account_id INTEGER, account_name TEXT, account_type TEXT,"
                        + " deleted INTEGER NOT NULL DEFAULT 0, display_name TEXT, send_to_voicemail INTEGER,"
                        + " starred INTEGER, version INTEGER, times_contacted INTEGER)");
                db.execSQL("CREATE TABLE mimetypes (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                        + " mimetype TEXT UNIQUE)");
                StringBuilder data = new StringBuilder("CREATE TABLE data (_id INTEGER PRIMARY KEY"
                        + " AUTOINCREMENT, raw_contact_id INTEGER, mimetype_id INTEGER");
                for (int i = 1; i <= 15; i++) {
                    data.append(", data").append(i).append(i == 15 ? " BLOB" : " TEXT");
                }
                db.execSQL(data.append(")").toString());
                db.execSQL("CREATE TABLE groups (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT,"
                        + " account_name TEXT, account_type TEXT, deleted INTEGER NOT NULL DEFAULT 0)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        switch (MATCHER.match(uri)) {
            case CONTACT_ID:
                selection = withId("_id", selection);
                selectionArgs = withIdArg(uri.getPathSegments().get(1), selectionArgs);
                // fall through
            case CONTACTS:
                builder.setTables("contacts");
                break;
            case RAW_CONTACTS:
                builder.setTables("raw_contacts");
                break;
            case RAW_CONTACT_ENTITY:
                selection = withId("raw_contact_id", selection);
                selectionArgs = withIdArg(uri.getPathSegments().get(1), selectionArgs);
                // fall through
            case DATA:
                builder.setTables(DATA_VIEW);
                break;
            case GROUPS:
                builder.setTables("groups");
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return builder.query(mHelper.getReadableDatabase(), projection, selection, selectionArgs,
                null, null, sortOrder);
    }

    private static String withId(String column, String selection) {
        return column + "=?" + (selection == null ? "" : " AND (" + selection + ")");
    }

    private static String[] withIdArg(String id, String[] selectionArgs) {
        int count = selectionArgs == null ? 0 : selectionArgs.length;
        String[] args = new String[count + 1];
        args[0] = id;
        if (count > 0) {
            System.arraycopy(selectionArgs, 0, args, 1, count);
        }
        return args;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        SQLiteDatabase db = mHelper.getWritableDatabase();
        values = new ContentValues(values);
        long id;
        switch (MATCHER.match(uri)) {
            case RAW_CONTACTS:
                values.put("account_id", idOf(db, "accounts",
                        new String[] { "account_name", "account_type" },
                        values.getAsString("account_name"), values.getAsString("account_type")));
                ContentValues contact = new ContentValues();
                contact.put("display_name", values.getAsString("display_name"));
                contact.put("sort_key", values.getAsString("display_name"));
                values.put("contact_id", db.insert("contacts", null, contact));
                id = db.insert("raw_contacts", null, values);
                break;
            case DATA:
                String mimetype = values.getAsString("mimetype");
                values.remove("mimetype");
                values.put("mimetype_id", idOf(db, "mimetypes", new String[] { "mimetype" }, mimetype));
                String rawContactId = values.getAsString("raw_contact_id");
                if (StructuredName.CONTENT_ITEM_TYPE.equals(mimetype) && values.get("data1") == null) {
                    values.put("data1", displayName(values.getAsString(StructuredName.GIVEN_NAME),
                            values.getAsString(StructuredName.FAMILY_NAME)));
                }
                id = db.insert("data", null, values);
                if (StructuredName.CONTENT_ITEM_TYPE.equals(mimetype)) {
                    String name = values.getAsString("data1");
                    db.execSQL("UPDATE raw_contacts SET display_name=? WHERE _id=?",
                            new Object[] { name, rawContactId });
                    db.execSQL("UPDATE contacts SET display_name=?, sort_key=? WHERE _id="
                            + "(SELECT contact_id FROM raw_contacts WHERE _id=?)",
                            new Object[] { name, name, rawContactId });
                } else if (Photo.CONTENT_ITEM_TYPE.equals(mimetype)) {
                    db.execSQL("UPDATE contacts SET photo_id=? WHERE _id="
                            + "(SELECT contact_id FROM raw_contacts WHERE _id=?)",
                            new Object[] { id, rawContactId });
                }
                break;
            case GROUPS:
                id = db.insert("groups", null, values);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        getContext().getContentResolver().notifyChange(uri, null);
        return ContentUris.withAppendedId(uri, id);
    }

    private static String displayName(String givenName, String familyName) {
        String name = ((givenName == null ? "" : givenName) + " "
                + (familyName == null ? "" : familyName)).trim();
        return name.length() == 0 ? null : name;
    }

    /** The id of the row of table holding these values in these columns, added when none does. */
    private static long idOf(SQLiteDatabase db, String table, String[] columns, String... values) {
        StringBuilder where = new StringBuilder();
        ContentValues row = new ContentValues();
        for (int i = 0; i < columns.length; i++) {
            where.append(i == 0 ? "" : " AND ").append(columns[i])
                    .append(values[i] == null ? " IS NULL" : "=?");
            row.put(columns[i], values[i]);
        }
        Cursor cursor = db.query(table, new String[] { "_id" }, where.toString(),
                nonNull(values), null, null, null);
        try {
            return cursor.moveToFirst() ? cursor.getLong(0) : db.insert(table, null, row);
        } finally {
            cursor.close();
        }
    }

    private static String[] nonNull(String[] values) {
        List<String> args = new ArrayList<String>();
        for (String value : values) {
            if (value != null) {
                args.add(value);
            }
        }
        return args.toArray(new String[0]);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Deletes nothing and returns 0 here, whereas the real contacts provider removes or marks
        // rows deleted.
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Updates nothing and returns 0, unlike the real provider, which changes the matching
        // rows.
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        // Gives null for every URI, while the real provider answers with the MIME type of the
        // contacts, raw contacts, data or groups it names.
        return null;
    }
}
