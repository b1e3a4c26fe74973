/*
 * Shows the contacts from the SIM's ADN content URI as a checkable list sorted by name, and hands
 * the checked ids to the import/export action. On start a progress dialog appears, and then either
 * AdnQueryHandler runs an asynchronous full query, or, when a filter string is kept from earlier,
 * the adapter's filter reruns. Both paths end by swapping a sorted MatrixCursor into the shared
 * ContactsListAdapter, whose changeCursor posts a message to the activity's handler.
 * onProcessChecking then sets the check marks and menu items for the loaded cursor. Token 555 ties
 * startAllQuery, the cancel in onDestroy and onQueryComplete together.
 */
package com.motorola.simmanager;

import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.CursorAdapter;
import android.widget.FilterQueryProvider;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Collections;

public class AdnContactListActivity extends SimManagerListActivity {
    /** Queries URI */
    static final Uri URI_ADN_CONTENT = SIMCommunication.URI_ADN;

    /**
     * Built in onCreate with no cursor, its cursor is replaced on each result, and it is released
     * and nulled in onDestroy; onQueryComplete checks for null to drop late results.
     */
    private CursorAdapter mCursorAdapter;

    /**
     * Last filter constraint, written in runQuery; onStart uses it to choose between a full reload
     * and reapplying the filter.
     */
    private String mFilterText;

    /** AsyncQueryHandler to load SIM contacts asynchronously */
    private AdnQueryHandler mQueryHandler;

    /**
     * {@inheritDoc}
     * 
     * @see SimManagerListActivity#onCreate(Bundle)
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The adapter starts with no cursor and gets the mode ordinal, so rows read the matching
        // columns; the handler is where changeCursor posts its message.
        mCursorAdapter = new ContactsListAdapter(this, null, getMode().ordinal(), getHandler());
        getList().setAdapter(mCursorAdapter);
        mCursorAdapter.setFilterQueryProvider(new FilterQueryProvider() {
            public Cursor runQuery(CharSequence constraint) {
                // Stored before querying so that a later onStart reapplies the same filter.
                mFilterText = constraint.toString();
                final ContentResolver resolver = getContentResolver();
                // Runs synchronously on the filter's worker thread, unlike the full load, which
                // goes through AdnQueryHandler.
                final Cursor cursor = resolver.query(URI_ADN_CONTENT, null, null, null, null);
                return filterAdnContacts(cursor, mFilterText);
            }

        });

        mQueryHandler = new AdnQueryHandler(this);

    }

    /**
     * {@inheritDoc}
     * 
     * @see SimManagerListActivity#onStart()
     */
    @Override
    protected void onStart() {
        super.onStart();
        // The dialog is dismissed in onQueryComplete or in onProcessChecking, whichever path
        // finishes the load.
        showQueryProgressDialog(getString(SimManagerApp.getStringOverlaidResourceId(R.string.simcontacts_query)));
        // A null or empty filter means a fresh full load; otherwise the filter path queries again,
        // so the list comes back already narrowed.
        if (mFilterText == null || mFilterText.length() == 0) {
            startAllQuery();
        } else {
            mCursorAdapter.getFilter().filter(mFilterText);
        }
    }

    /** @see SimManagerListActivity#onStop */
    @Override
    protected void onStop() {
        super.onStop();

        if (mCursorAdapter != null && mCursorAdapter.getCursor() != null) {
            // The cursor is deactivated, not closed, so the adapter keeps holding it while
            // stopped; onStart loads again anyway.
            mCursorAdapter.getCursor().deactivate();
        }
    }

    /**
     * {@inheritDoc}
     * 
     * @see SimManagerListActivity#onDestroy
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (mCursorAdapter != null) {
            ((ContactsListAdapter) mCursorAdapter).release();
            mCursorAdapter = null;
        }

        mFilterText = null;
        // Cancels a pending full load that uses the token from startAllQuery.
        mQueryHandler.cancelOperation(555);
        mQueryHandler = null;
    }

    /** start query all contacts */
    private void startAllQuery() {
        // Cancelling first keeps at most one full load pending under token 555, so repeated
        // onStart calls don't deliver stacked results.
        mQueryHandler.cancelOperation(555);
        mQueryHandler.startQuery(555, null, URI_ADN_CONTENT, null, null, null, null);
    }

    /**
     * Copies both account extras from the launching intent only when neither is empty;
     * OnExcuteAciton calls it for import mode alone.
     */
    private void setAccountExtra(Intent intent) {
        String account_name = getIntent().getStringExtra("account_name");
        String account_type = getIntent().getStringExtra("account_type");
        if (!PBUtils.isEmpty(account_name) && !PBUtils.isEmpty(account_type)) {
            intent.putExtra("account_name", account_name);
            intent.putExtra("account_type", account_type);
        }
    }

    /**
     * Returns the query cursor itself when it is null or has no rows; otherwise returns the
     * filtered copy and closes the source, whose rows have all been copied out.
     */
    private Cursor filterAdnContacts(Cursor cursor, String filterText) {
        Cursor result = cursor;
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                result = filterSIMContactsByName(cursor, filterText);
                cursor.close();
            }
        }
        return result;
    }

    /**
     * A null or empty filter sorts all rows; otherwise rows whose name starts with the text,
     * compared in upper case, are copied. With filter "jo", "John" and "JOAN" match but "Bjorn"
     * does not.
     */
    private Cursor filterSIMContactsByName(Cursor cursor, String filterText) {
        Cursor result = null;
        if (filterText == null || filterText.equals("")) {
            result = sortSIMContactsByName(cursor);
        } else {
            MatrixCursor matrixCursor = new MatrixCursor(cursor.getColumnNames());
            // The caller passes only cursors with at least one row, so the do/while reads the
            // first row before moving on.
            cursor.moveToFirst();
            String name;
            int index = cursor.getColumnIndex("name");

            do {
                name = cursor.getString(index);
                // Rows with a null name never match a non-empty filter.
                if (name != null && name.toUpperCase().startsWith(filterText.toUpperCase())) {
                    ArrayList<String> list = new ArrayList<String>();
                    for (int i = 0; i < cursor.getColumnCount(); i++) {
                        // Every column is copied as a string, so the new cursor holds text values.
                        list.add(cursor.getString(i));
                    }
                    matrixCursor.addRow(list);
                }
            } while (cursor.moveToNext());

            // With no matches the empty MatrixCursor is returned as it is, because
            // sortSIMContactsByName needs at least one row.
            if (matrixCursor.getCount() != 0) {
                result = sortSIMContactsByName(matrixCursor);
                // Sorting builds a new cursor, so the intermediate one can be closed.
                matrixCursor.close();
            } else {
                result = matrixCursor;
            }
        }

        return result;
    }

    /**
     * sort to SIM contacts by name.
     * 
     * @param cursor Cursor
     */
    private Cursor sortSIMContactsByName(Cursor cursor) {

        // Needs a non-empty cursor, since the do/while reads row 0 without checking. Rows are
        // buffered as AdnContactData, sorted by name ignoring case, and written to a new
        // MatrixCursor with the same columns; the input is left open for the caller.
        int nameIndex = cursor.getColumnIndex("name");
        String[] columFields = cursor.getColumnNames();
        int rows = cursor.getCount();
        AdnContactData arrayData;

        ArrayList<AdnContactData> cursorData = new ArrayList<AdnContactData>(rows);
        cursor.moveToFirst();
        do {
            ArrayList<String> list = new ArrayList<String>();
            for (int i = 0; i < columFields.length; i++) {
                list.add(cursor.getString(i));
            }
            arrayData = new AdnContactData(cursor.getString(nameIndex), list);
            cursorData.add(arrayData);
        } while (cursor.moveToNext());

        // Collections.sort is stable, so names equal apart from case, such as "ann" and "Ann",
        // keep their query order.
        Collections.sort(cursorData);

        MatrixCursor matrixCursor = new MatrixCursor(columFields);
        // rows matches the list size, because exactly one entry was added per source row.
        for (int i = 0; i < rows; i++) {
            arrayData = cursorData.get(i);
            matrixCursor.addRow(arrayData.data);
        }

        return matrixCursor;
    }

    /** {@inheritDoc} */
    @Override
    public void OnExcuteAciton(DialogInterface dialogInterface) {
        // Builds the import/export intent from the mode ordinal and the checked ids, dismisses the
        // dialog, then finishes this screen and launches the intent.
        final int[] checkedIds = getCheckedIds();

        final Intent intent = new Intent("com.motorola.android.simmanager.ACTION_IMPORT_EXPORT");
        final Utils.ActionMode mode = getMode();

        intent.putExtra("mode", mode.ordinal());
        intent.putExtra("values", checkedIds);
        if (mode == Utils.ActionMode.MODE_IMPORT) {
            setAccountExtra(intent);
        }
        dialogInterface.dismiss();

        finish();
        startActivity(intent);
    }

    /** {@inheritDoc} */
    @Override
    public void OnSearchViewTextChange(String text) {
        // Each text change reruns the filter provider's query, which ends in changeCursor with the
        // narrowed rows.
        mCursorAdapter.getFilter().filter(text);
    }

    /** {@inheritDoc} */
    @Override
    public void onProcessChecking(String filterText) {
        SMUtils.logi("onProcessChecking start");
        dismissQueryProgressDialog();

        final Cursor cursor = mCursorAdapter.getCursor();
        final MenuItem selectMenu = getSelectMenuItem();
        final ListView listView = getList();

        // flag ends true only outside search mode when rows exist, and it alone decides whether
        // the search item is shown; in search mode it stays false.
        boolean flag = false;
        // Select starts disabled, so a null or empty cursor leaves it off.
        selectMenu.setEnabled(flag);

        if (!isSearchMode()) {
            // Outside search mode checks are applied even to a null or empty cursor; in search
            // mode they are applied only when rows exist, and with false.
            setListViewChecks(cursor, true);
            if ((cursor != null) && (cursor.getCount() != 0)) {
                selectMenu.setEnabled(true);
                flag = true;
            }
        } else {
            if ((cursor != null) && (cursor.getCount() != 0)) {
                setListViewChecks(cursor, false);
                selectMenu.setEnabled(true);
            }
        }

        refreshSelectMenuItem();
        refreshCommandMenuItem();

        getSearchMenuItem().setVisible(flag);

        // Scrolls back to the first row after each reload or filter.
        listView.setSelection(0);
    }

    /**
     * Pairs a row's name with all its column values, so rows can be sorted by name and written
     * back out in that order.
     */
    private class AdnContactData implements Comparable<AdnContactData> {
        /** contact's display name, empty when the record has none */
        String name;

        /** other column data */
        ArrayList<String> data;

        /**
         * Main constructor
         * 
         * @param aName String
         * @param aData ArrayList<String>
         */
        public AdnContactData(String aName, ArrayList<String> aData) {
            // A null name becomes empty, so compareTo never dereferences null.
            name = aName == null ? "" : aName;
            data = aData;
        }

        public int compareTo(AdnContactData another) {
            return name.compareToIgnoreCase(another.name);
        }
    }

    /**
     * Receives the result of the full load started by startAllQuery.
     */
    private final class AdnQueryHandler extends AsyncQueryHandler {
        AdnQueryHandler(Context context) {
            super(context.getContentResolver());
        }

        @Override
        protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
            // Results that arrive after onDestroy, or while the activity is finishing, are closed
            // and dropped.
            if (mCursorAdapter == null || isFinishing()) {
                if (cursor != null) {
                    cursor.close();
                }
                return;
            }

            if (token == 555) {
                if (SMUtils.FTR_35420_USIM_IMPORT_EXPORT) {
                    // Under the feature flag, SIMCommunication is initialized before the results
                    // are shown.
                    SIMCommunication.initialize(AdnContactListActivity.this);
                }
                dismissQueryProgressDialog();
                if (cursor != null && cursor.getCount() != 0) {
                    // Sorting copies the rows into a new cursor that the adapter takes over, so
                    // the query cursor is closed below in either case.
                    Cursor sortCursor = sortSIMContactsByName(cursor);
                    mCursorAdapter.changeCursor(sortCursor);
                } else {
                    // An empty or null result shows the no-records alert instead of a list.
                    showNoRecordsAlertDialog(getString(SimManagerApp.getStringOverlaidResourceId(R.string.no_sim_contacts)),
                            getString(SimManagerApp.getStringOverlaidResourceId(R.string.import_from_sim)));
                }

                if (cursor != null) {
                    cursor.close();
                }

            }
        }
    }
}
