package host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for the phone's SIM card, the content provider of authority "icc": a card of CAPACITY
 * ADN records kept in memory, whose names take at most NAME_LENGTH characters.
 * "adn" lists, adds and removes records; "adnnamelength" tells the name limit in column 1.
 */
public class SimCardProvider extends ContentProvider {
    public static final String AUTHORITY = "icc";
    static final int CAPACITY = 250;
    static final int NAME_LENGTH = 14;

    /** A record's fields, in this order, with the keys an insert gives them under. */
    private static final List<String> COLUMNS =
            Arrays.asList("name", "number", "number2", "number3", "emails", "emails2", "_id");
    private static final String[] KEYS = { "tag", "number", "number2", "number3", "emails", "emails2" };

    private final List<Object[]> mRecords = new ArrayList<Object[]>();
    private int mNextId = 1;

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        if ("adnnamelength".equals(uri.getLastPathSegment())) {
            MatrixCursor cursor = new MatrixCursor(new String[] { "_id", "name_length" });
            cursor.addRow(new Object[] { 0, NAME_LENGTH });
            return cursor;
        }
        String[] columns = projection == null ? COLUMNS.toArray(new String[0]) : projection;
        MatrixCursor cursor = new MatrixCursor(columns);
        for (Object[] record : mRecords) {
            Object[] row = new Object[columns.length];
            for (int i = 0; i < columns.length; i++) {
                row[i] = record[COLUMNS.indexOf(columns[i])];
            }
            cursor.addRow(row);
        }
        return cursor;
    }

    /**
     * Gives null when the card is full or the name is longer than the card takes. A record added
     * without a tag has no name: its name column reads null.
     */
    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        String name = values.getAsString("tag");
        if (mRecords.size() >= CAPACITY || (name != null && name.length() > NAME_LENGTH)) {
            return null;
        }
        Object[] record = new Object[COLUMNS.size()];
        for (int i = 0; i < KEYS.length; i++) {
            String value = values.getAsString(KEYS[i]);
            record[i] = value == null && i > 0 ? "" : value;
        }
        int id = mNextId++;
        record[COLUMNS.indexOf("_id")] = id;
        mRecords.add(record);
        return ContentUris.withAppendedId(uri, id);
    }

    /**
     * Removes the first record that the selection "tag=NAMEANDnumber=NUMBER[ANDemails=EMAIL]"
     * names, where '' stands for an empty value.
     */
    @Override
    public synchronized int delete(Uri uri, String selection, String[] selectionArgs) {
        int numberAt = selection.lastIndexOf("ANDnumber=");
        int emailAt = selection.lastIndexOf("ANDemails=");
        boolean withEmail = emailAt > numberAt;
        String name = emptyIfQuoted(selection.substring("tag=".length(), numberAt));
        String number = emptyIfQuoted(selection.substring(numberAt + "ANDnumber=".length(),
                withEmail ? emailAt : selection.length()));
        String email = withEmail ? emptyIfQuoted(selection.substring(emailAt + "ANDemails=".length())) : null;
        for (Object[] record : mRecords) {
            if (name.equals(record[0] == null ? "" : record[0]) && record[1].equals(number)
                    && (email == null || record[COLUMNS.indexOf("emails")].equals(email))) {
                mRecords.remove(record);
                return 1;
            }
        }
        return 0;
    }

    private static String emptyIfQuoted(String value) {
        return value.equals("''") ? "" : value;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
