/*
 * Lists the device's phone contacts, minus those whose raw contacts all belong to the
 * 'com.card.contacts' account type, and lets the user filter them by group or name prefix before
 * checking rows for import/export. onStart shows a progress dialog and queries group titles. The
 * first groups result triggers one query on the SIM ADN URI, and its completion may initialize
 * SIMCommunication; later groups results go straight to the members query. All queries run through
 * one AsyncQueryHandler keyed by token, and results land in the shared cursor adapter. A copy of
 * the all-contacts result is kept so switching back to "all" needs no new query.
 */
package com.motorola.simmanager;

import android.app.ActionBar;
import android.app.ActionBar.OnNavigationListener;
import android.content.AsyncQueryHandler;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.MatrixCursor;
import android.os.Bundle;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Groups;
import android.view.MenuItem;
import android.widget.CursorAdapter;
import android.widget.FilterQueryProvider;
import android.widget.ListView;

public class PhoneContactListActivity extends SimManagerListActivity {
    /**
     * Base token for the AsyncQueryHandler; the other three tokens are consecutive offsets from
     * it, so all four stay distinct.
     */
    private final int PHONE_CONTACTS_TOKEN = 0x22d;

    private final int GROUPS_TOKEN = PHONE_CONTACTS_TOKEN + 1;

    private final int GROUP_CONTACTS_TOKEN = PHONE_CONTACTS_TOKEN + 2;

    private final int ADN_INIT_TOKEN = PHONE_CONTACTS_TOKEN + 3;

    private static final String[] CONTACTS_PROJECTION = new String[] {
        Contacts._ID, // 0  
        Contacts.DISPLAY_NAME, // 1
        Contacts.PHOTO_ID, // 2
    };

    private CursorAdapter mCursorAdapter;

    private String mCurrentGroupName;

    private String mAllContactsGroupName;

    private PhoneQueryHandler mQueryHandler;

    private String[] mGroupNames;

    private GroupsSpinnerAdapter mGroupsAdapter;

    private String mFilterText;

    /**
     * Private MatrixCursor copy of the last non-empty all-contacts result, owned by this activity
     * and closed in onDestroy or when replaced.
     */
    private Cursor mClonedCursorAll;

    /**
     * Per-instance flag so the ADN query runs only after the first groups result; later groups
     * results go straight to startMembersQuery.
     */
    private boolean adnInit = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The all-contacts entry is always index 0 of mGroupNames, and other code treats position
        // 0 as "all".
        mAllContactsGroupName = this.getString(SimManagerApp
                .getStringOverlaidResourceId(R.string.text_group_all_contacts));
        mCurrentGroupName = mAllContactsGroupName;

        mCursorAdapter = new ContactsListAdapter(this, null,
                getMode().ordinal(), getHandler());

        getList().setAdapter(mCursorAdapter);
        mCursorAdapter.setFilterQueryProvider(mFilterQueryProvider);
        mQueryHandler = new PhoneQueryHandler(this);

        mGroupNames = new String[] {
            mCurrentGroupName
        };
        mGroupsAdapter = new GroupsSpinnerAdapter(this, mGroupNames);

        final ActionBar actionBar = getActionBar();
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
        actionBar.setDisplayShowTitleEnabled(false);

        actionBar.setListNavigationCallbacks(mGroupsAdapter, mNavigationCallback);
    }

    @Override
    protected void onStart() {
        super.onStart();

        this.showQueryProgressDialog(this.getString(SimManagerApp
                .getStringOverlaidResourceId(R.string.text_reading_phb)));

        startGroupsQuery();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Only the adapter's current cursor is deactivated here; mClonedCursorAll stays open so
        // the list can be restored after a restart.
        if (mCursorAdapter != null && mCursorAdapter.getCursor() != null) {
            mCursorAdapter.getCursor().deactivate();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mCursorAdapter != null) {
            ((ContactsListAdapter) mCursorAdapter).release();
            mCursorAdapter = null;
        }

        mFilterText = null;
        // Pending queries are cancelled and mCursorAdapter is nulled before this, so any result
        // that still arrives is closed by the guard in onQueryComplete.
        mQueryHandler.cancelOperation(PHONE_CONTACTS_TOKEN);
        mQueryHandler.cancelOperation(GROUPS_TOKEN);
        mQueryHandler.cancelOperation(GROUP_CONTACTS_TOKEN);
        mQueryHandler.cancelOperation(ADN_INIT_TOKEN);
        mQueryHandler = null;

        if (mClonedCursorAll != null) {
            mClonedCursorAll.close();
            mClonedCursorAll = null;
        }
    }

    private FilterQueryProvider mFilterQueryProvider = new FilterQueryProvider() {
        @Override
        public Cursor runQuery(CharSequence constraint) {
            // The constraint is saved so startMembersQuery can reapply the same name filter after
            // the groups list reloads.
            mFilterText = constraint.toString();

            String where = "(((in_visible_group=1) AND (_id IN ( SELECT DISTINCT contact_id" +
                " FROM raw_contacts WHERE account_id IN ( SELECT _id FROM accounts" +
                " WHERE account_type <> 'com.card.contacts' OR account_type IS NULL)))))";

            String[] selectionArgs = null;
            // Adds a prefix match on the display name; for example, typing Jo binds Jo% to the
            // LIKE.
            if (mFilterText != null && mFilterText.length() != 0) {
                where += " AND display_name LIKE ?";
                selectionArgs = new String[] {
                    mFilterText + "%"
                };
            }
            System.err.println("where is : " + where);

            // Unlike the async handler queries, this runs synchronously from the adapter's Filter
            // and returns its cursor straight to the adapter.
            return getContentResolver().query(Utils.getUnRestrictedUri(Contacts.CONTENT_URI),
                    CONTACTS_PROJECTION, where, selectionArgs,
                    Contacts.SORT_KEY_PRIMARY);
        }
    };

    /**
     * Returns the index of the first exact title match, or -1 when the name is no longer in the
     * current group list, for example after the group is deleted.
     */
    private int getGroupPosition(String groupName) {
        for (int i = 0; i < mGroupNames.length; i++) {
            if (mGroupNames[i].equals(groupName))
                return i;
        }
        return -1;
    }

    private void startMembersQuery() {
        int pos = getGroupPosition(mCurrentGroupName);

        // An unknown group (-1) or the all-contacts entry (0) both fall back to all contacts,
        // resetting mCurrentGroupName so the list config matches.
        if (pos == -1 || pos == 0) {
            mCurrentGroupName = mAllContactsGroupName;

            if (mFilterText == null || mFilterText.length() == 0) {
                startAllContactsQuery();
            } else {
                // A saved search text is reapplied through the adapter filter instead of the plain
                // query, so the visible list stays filtered.
                mCursorAdapter.getFilter().filter(mFilterText);
            }
        } else {
            startGroupsContactsQuery();
        }

        initListConfig();
    }

    /**
     * Builds the spinner entries with the all-contacts label first, then each title in cursor
     * order. For example, titles Family and Work give {all, Family, Work}. A null or empty cursor
     * gives a one-entry array.
     */
    private String[] getGroupNames(Cursor cursor) {
        String[] groups;
        if (cursor == null || cursor.getCount() == 0) {
            groups = new String[] {
                mAllContactsGroupName
            };
        } else {
            int grpNameInd = cursor.getColumnIndex(Groups.TITLE);
            groups = new String[cursor.getCount() + 1];
            groups[0] = mAllContactsGroupName;
            int i = 1;
            cursor.moveToFirst();
            do {
                groups[i++] = cursor.getString(grpNameInd);
            } while (cursor.moveToNext());
        }
        return groups;
    }

    private void startAllContactsQuery() {
        // Cancelling first means only the newest all-contacts request can deliver a result.
        mQueryHandler.cancelOperation(PHONE_CONTACTS_TOKEN);

        String where = "(((in_visible_group=1) AND (_id IN ( SELECT DISTINCT contact_id" +
        " FROM raw_contacts WHERE account_id IN ( SELECT _id FROM accounts" +
        " WHERE account_type <> 'com.card.contacts' OR account_type IS NULL)))))";

        mQueryHandler.startQuery(PHONE_CONTACTS_TOKEN, null,
                Utils.getUnRestrictedUri(Contacts.CONTENT_URI),
                CONTACTS_PROJECTION,
                where
                , null, Contacts.SORT_KEY_PRIMARY);
    }

    private void startGroupsQuery() {
        mQueryHandler.cancelOperation(GROUPS_TOKEN);
        mQueryHandler.startQuery(GROUPS_TOKEN, null,
                Groups.CONTENT_URI, new String[] {
                    Groups.TITLE
                },
                Groups.DELETED + " <> 1 AND "
                        + Groups.TITLE + " IS NOT NULL AND "
                        + Groups.TITLE + " <> "
                        + DatabaseUtils.sqlEscapeString(""), null,
                null);
    }

    private void startAdnInit() {
        mQueryHandler.cancelOperation(ADN_INIT_TOKEN);
        mQueryHandler.startQuery(ADN_INIT_TOKEN, null, SIMCommunication.URI_ADN,
                null,
                null,
                null, null);
    }

    private void startGroupsContactsQuery() {
        mQueryHandler.cancelOperation(GROUP_CONTACTS_TOKEN);

        // Same visibility rule as the all-contacts query, plus the contact must have a non-deleted
        // raw contact with a group-membership or local-group-membership data row pointing to a
        // non-deleted group with the given title. The title is bound as the single selection
        // argument.
        String where = "(((in_visible_group=1) AND (_id IN ( SELECT DISTINCT contact_id" +
        " FROM raw_contacts WHERE account_id IN ( SELECT _id FROM accounts" +
        " WHERE account_type <> 'com.card.contacts' OR account_type IS NULL))))) AND" +
        " ( _id IN ( SELECT contact_id FROM raw_contacts WHERE deleted<>"
        + " 1 AND _id IN ( SELECT raw_contact_id FROM data JOIN mimetypes ON" +
        " (data.mimetype_id = mimetypes._id) WHERE (mimetype='vnd.android.cursor.item/group_membership' " +
        "OR mimetype='vnd.android.cursor.item/local_group_membership') AND data1 " +
        "IN ( SELECT groups._id FROM groups WHERE title=? AND deleted<>1 ) ) ))";

        mQueryHandler.startQuery(GROUP_CONTACTS_TOKEN, null,
                Utils.getUnRestrictedUri(Contacts.CONTENT_URI),
                CONTACTS_PROJECTION,
                where,
                new String[] {
                    mCurrentGroupName
                }, "display_name ASC");
    }

    private final class PhoneQueryHandler extends AsyncQueryHandler {
        PhoneQueryHandler(Context context) {
            super(context.getContentResolver());
        }

        @Override
        protected void onQueryComplete(int token, Object cookie, android.database.Cursor cursor) {
            // After onDestroy, or while finishing, results are dropped, and the cursor is closed
            // because nothing else will own it.
            if (mCursorAdapter == null || isFinishing()) {
                if (cursor != null) {
                    cursor.close();
                }
                return;
            }

            if (token == PHONE_CONTACTS_TOKEN) {
                dismissQueryProgressDialog();
                // An empty result shows the no-records alert and leaves the adapter's previous
                // cursor in place.
                if (cursor == null || cursor.getCount() == 0) {
                    showNoRecordsAlertDialog(getString(SimManagerApp
                            .getStringOverlaidResourceId(
                                    R.string.title_alert_phone)),
                            getString(SimManagerApp
                                    .getStringOverlaidResourceId(
                                            R.string.text_no_records_phone)));
                    if (cursor != null) {
                        cursor.close();
                    }
                } else {
                    if (mClonedCursorAll != null) {
                        mClonedCursorAll.close();
                        mClonedCursorAll = null;
                    }
                    // The copy is taken before changeCursor, because the adapter later closes this
                    // cursor when it is replaced, while the copy must survive group switches.
                    mClonedCursorAll = clonePhoneContactsCursor(cursor);

                    mCursorAdapter.changeCursor(cursor);
                }
            } else if (token == GROUPS_TOKEN) {
                mGroupNames = getGroupNames(cursor);
                mGroupsAdapter.setGroupsInfo(mGroupNames);

                int pos = getGroupPosition(mCurrentGroupName);

                // This keeps the spinner showing the group that was active before the reload.
                getActionBar().setSelectedNavigationItem(pos);

                if (!adnInit) {
                    startAdnInit();
                    adnInit = true;
                } else {
                    startMembersQuery();
                }

                if (cursor != null)
                    cursor.close();
            } else if (token == GROUP_CONTACTS_TOKEN) {
                dismissQueryProgressDialog();
                // Group results go to the adapter even when null or empty; no no-records alert is
                // shown for a group.
                mCursorAdapter.changeCursor(cursor);
            } else if (token == ADN_INIT_TOKEN) {
                if (cursor != null) {
                    cursor.close();
                }

                if (SMUtils.FTR_35420_USIM_IMPORT_EXPORT) {
                    SIMCommunication.initialize(PhoneContactListActivity.this);
                }

                // Contacts are loaded only after the ADN query has completed, so the optional
                // SIMCommunication setup happens first.
                startMembersQuery();
            }
        }

    }

    /**
     * Copies every row of the given cursor into a new MatrixCursor with the same three columns,
     * reading the id as int and the photo id as long. A null input returns null, and an input with
     * no rows returns an empty MatrixCursor. The source cursor is left positioned past its last
     * row.
     */
    private Cursor clonePhoneContactsCursor(Cursor cursor) {
        MatrixCursor c = null;
        if (cursor == null) {
            c = null;
        } else {
            c = new MatrixCursor(CONTACTS_PROJECTION);
            if (cursor.moveToFirst()) {
                int idInd = cursor.getColumnIndex(CONTACTS_PROJECTION[0]);
                int nameInd = cursor.getColumnIndex(CONTACTS_PROJECTION[1]);
                int imgInd = cursor.getColumnIndex(CONTACTS_PROJECTION[2]);

                String name;
                while (true) {
                    name = cursor.getString(nameInd);
                    if (name == null) {
                        name = cursor.getString(cursor.getColumnIndex("display_name"));
                    }

                    c.addRow(new Object[] {
                            Integer.valueOf(cursor.getInt(idInd)), name,
                            Long.valueOf(cursor.getLong(imgInd))
                    });

                    if (!cursor.moveToNext()) {
                        break;
                    }
                }
            }
        }

        return c;
    }

    private OnNavigationListener mNavigationCallback = new OnNavigationListener() {
        @Override
        public boolean onNavigationItemSelected(int itemPosition, long itemId) {
            // Reselecting the current group is a no-op, which also absorbs the callback fired by
            // setSelectedNavigationItem.
            int pos = getGroupPosition(mCurrentGroupName);

            if (pos == itemPosition) {
                return true;
            }

            mCurrentGroupName = mGroupNames[itemPosition];

            if (itemPosition == 0) {
                // The adapter gets a fresh copy, not mClonedCursorAll itself, because changeCursor
                // closes the previous cursor and the stored copy must stay open for later
                // switches.
                mCursorAdapter.changeCursor(clonePhoneContactsCursor(mClonedCursorAll));
            } else {
                // Search only applies to all contacts, so it is left before a group's members are
                // shown.
                exitSearch();
                startGroupsContactsQuery();
            }

            initListConfig();

            return true;
        }
    };

    private void initListConfig() {
        ListView list = getList();

        // The text filter is enabled only for all contacts, because mFilterQueryProvider always
        // queries all contacts and would ignore the group.
        if (mCurrentGroupName.equals(mAllContactsGroupName)) {
            list.setTextFilterEnabled(true);
        } else {
            list.setTextFilterEnabled(false);
        }

        list.clearTextFilter();

        list.setSelection(0);
    }

    @Override
    public void onProcessChecking(String text) {
        SMUtils.logi("onProcessChecking start");
        			dismissQueryProgressDialog();
        Cursor cursor = mCursorAdapter.getCursor();
        boolean searchEnable = false;
        MenuItem menuItem = getSelectMenuItem();
        ListView list = getList();
        // The select item starts disabled and is re-enabled only in the branches that find rows.
        menuItem.setEnabled(false);

        // In all-contacts view outside search mode, setListViewChecks runs even when there are no
        // rows, and the search item becomes visible only if rows exist. In other cases checks are
        // set only when rows exist.
        if (!isSearchMode() && mCurrentGroupName.equals(mAllContactsGroupName)) {

            setListViewChecks(cursor, true);
            if (cursor != null && cursor.getCount() != 0) {
                searchEnable = true;
                menuItem.setEnabled(true);
            }
        } else {
            if (cursor != null && cursor.getCount() != 0) {
                setListViewChecks(cursor, false);
                menuItem.setEnabled(true);
            }
        }

        refreshSelectMenuItem();
        refreshCommandMenuItem();
        getSearchMenuItem().setVisible(searchEnable);
        list.setSelection(0);

    }

    @Override
    public void OnSearchViewTextChange(String text) {
        if (mCurrentGroupName.equals(mAllContactsGroupName)) {
            mCursorAdapter.getFilter().filter(text);
        } else {
            // Typing while a group is shown does not filter. It clears the saved text, so the next
            // startMembersQuery loads all contacts unfiltered.
            mFilterText = null;
        }
    }

    @Override
    public void OnExcuteAciton(DialogInterface dialog) {
        // The checked ids and the mode's ordinal are passed to the import/export activity. This
        // activity finishes before starting it, so it is not left on the back stack.
        int ids[] = getCheckedIds();
        Intent intent = new Intent("com.motorola.android.simmanager.ACTION_IMPORT_EXPORT");
        intent.putExtra("mode", getMode().ordinal());
        intent.putExtra("values", ids);
        dialog.dismiss();
        finish();
        startActivity(intent);
    }

    @Override
    public void startSearch(String initialQuery, boolean selectInitialQuery,
            Bundle appSearchData, boolean globalSearch) {
        // Search requests are ignored while a group is shown, which matches the text filter being
        // disabled there.
        if (mCurrentGroupName.equals(mAllContactsGroupName)) {
            super.startSearch(initialQuery, selectInitialQuery, appSearchData,
                    globalSearch);
        }
    }
}
