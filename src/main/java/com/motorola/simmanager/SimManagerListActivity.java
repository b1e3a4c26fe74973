/*
 * An abstract list screen for checking contacts before an import, export or delete runs on them.
 * The launching intent's action picks the mode, and an unknown action ends the screen at once.
 * Check states are held in two places: the ListView keeps them by row position, and mCheckStates
 * keeps them by contact id, so choices outlast a refilter. setListViewChecks copies the id map
 * back onto rows when a new cursor arrives. The select, command and search menu items are
 * recomputed from these states, and the command item opens a confirm dialog whose OK button hands
 * off to the subclass's OnExcuteAciton. The menu getters read mMenu, which is set in
 * onPrepareOptionsMenu, so nothing that refreshes menu items may run before that.
 */
package com.motorola.simmanager;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.SparseBooleanArray;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.motorola.simmanager.Utils.ActionMode;

public abstract class SimManagerListActivity extends ListActivity {

    static int ACTIONBAR_SELECT_ID = 0;
    static int ACTIONBAR_COMMAND_ID = 2;

    /**
     * Set once in onCreate from the intent action; it decides the command item's title and the
     * confirm dialog's title, text and icon.
     */
    private ActionMode mActionMode;
    private TextView mSearchTextView;
    /**
     * Built at field setup with this activity as the dialogs' context; onDestroy nulls it, so no
     * show method may be called after that.
     */
    private DialogCreator mDialogCreator = new DialogCreator(this);
    /**
     * One slot per dialog kind; each show method dismisses the dialog already in its slot before
     * creating a new one, so at most one of each kind is open through these methods.
     */
    private ProgressDialog mQueryProgressDialog;
    private AlertDialog mNoRecordsAlertDialog;
    private AlertDialog mConfirmAlertDialog;
    private ListView mList;
    /**
     * Maps contact id to checked flag, and may hold false entries for rows that were unchecked.
     * Unlike the ListView's per-position flags, it keeps ids that the current filter hides, and it
     * is pruned only by setListViewChecks with refreshSaved.
     */
    private SparseBooleanArray mCheckStates = new SparseBooleanArray();

    /**
     * Built without a looper argument, so it runs on the thread that creates the activity. Message
     * what=1 carries the filter under "filter_text" and passes it to onProcessChecking once the
     * menu exists. Other codes are ignored.
     */
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {

                case 1:
                    String filterText = msg.getData().getString("filter_text");
                    // A load that lands before the menu is made has nothing to check yet;
                    // onPrepareOptionsMenu then sets the items from the list.
                    if (mMenu != null) {
                        onProcessChecking(filterText);
                    }
                    break;

                default:
                    break;
            }
        }
    };

    /**
     * Null until onPrepareOptionsMenu stores the menu, and cleared again in onDestroy.
     */
    private Menu mMenu  = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = this.getIntent();
        mActionMode = ActionMode.getActionMode(intent.getAction());

        // finish() is called without setContentView, so mList and mSearchTextView stay null for
        // this instance.
        if (mActionMode == ActionMode.MODE_INVALID) {
            finish();
        } else {
            setContentView(R.layout.sim_contacts);

            // Must follow setContentView, because it looks up the search field in the inflated
            // layout.
            initSearchUi();

            mList = (ListView)this.findViewById(android.R.id.list);
            // Multiple choice mode makes the ListView track a checked flag for each position, and
            // getListViewCheckedItemCount relies on that.
            mList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
            mList.setTextFilterEnabled(true);

            this.getActionBar().setDisplayShowTitleEnabled(true);
            this.getActionBar().setDisplayUseLogoEnabled(false);
            this.getActionBar().setDisplayHomeAsUpEnabled(false);
            this.getActionBar().setTitle(SimManagerApp.getStringOverlaidResourceId(R.string.app_name));

            SMUtils.setFeature35420On(this.getResources().getBoolean(R.bool.def_enable_feature_35420));
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Views and helpers are dropped here, and any dialog still showing is closed before the
        // activity goes away; each dismiss method tolerates an empty slot.
        mList = null;
        mMenu = null;
        mDialogCreator = null;
        mSearchTextView = null;

        dismissQueryProgressDialog();
        dismissNoRecordsAlertDialog();
        dismissConfirmAlertDialog();

        if (mCheckStates != null) {
            mCheckStates.clear();
            mCheckStates = null;
        }

    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {

        super.onListItemClick(l, v, position, id);

        // Only CheckedListItem rows carry a contact id; any other row view just triggers the menu
        // refresh below.
        if (v instanceof ContactsListAdapter.CheckedListItem) {

            ContactsListAdapter.CheckedListItem checkedView = (ContactsListAdapter.CheckedListItem) v;

            // The row view's own checked flag is taken as the truth and written to both stores,
            // the list by position and mCheckStates by contact id, so the two agree for this row.
            boolean preState = checkedView.isChecked();

            this.getList().setItemChecked(position, preState);
            mCheckStates.put(checkedView.getContactId(), preState);

        }

        // Both refreshes read mMenu, so a click before the menu is prepared is not handled by
        // these calls.
        this.refreshSelectMenuItem();
        this.refreshCommandMenuItem();
    }

    @Override
    public void startSearch(String initialQuery, boolean selectInitialQuery, Bundle appSearchData,
            boolean globalSearch) {

        // Hides the search item while the field is open; the next onPrepareOptionsMenu can show it
        // again through refreshSearchMenuItem.
        this.getSearchMenuItem().setVisible(false);

        if (mSearchTextView.getVisibility() != View.VISIBLE) {
            //  Show a hint on how to search.
            Toast.makeText(this, SimManagerApp.getStringOverlaidResourceId(R.string.search_input_hint),
                           Toast.LENGTH_SHORT).show();
        }

        // Runs even when the field is already visible, so a repeated search request just refocuses
        // the field and asks again for the keyboard.
        mSearchTextView.setVisibility(View.VISIBLE);
        mSearchTextView.requestFocus();

        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.showSoftInput(mSearchTextView, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    public ActionMode getMode() {
        return mActionMode;
    }

    public ListView getList() {
        return mList;
    }

    public Handler getHandler() {
        return mHandler;
    }

    /**
     * These three getters dereference mMenu and so need onPrepareOptionsMenu to have run first.
     */
    public MenuItem getSelectMenuItem() {
        return mMenu.findItem(R.id.action_select);
    }

    public MenuItem getCommandMenuItem() {
        return mMenu.findItem(R.id.action_command);
    }

    public MenuItem getSearchMenuItem() {
        return mMenu.findItem(R.id.action_search);
    }

    /**
     * Dismisses any earlier progress dialog, then builds, shows and returns a new one; cancelling
     * it finishes the activity.
     */
    public ProgressDialog showQueryProgressDialog(String msgText) {

        dismissQueryProgressDialog();
        mQueryProgressDialog = mDialogCreator.createQueryProgressDialog(msgText);

        mQueryProgressDialog.show();

        return mQueryProgressDialog;
    }

    public void dismissQueryProgressDialog() {

        if (mQueryProgressDialog != null) {
            mQueryProgressDialog.dismiss();
            mQueryProgressDialog = null;
        }
    }

    public AlertDialog showNoRecordsAlertDialog(String title, String msgText) {

        dismissNoRecordsAlertDialog();
        mNoRecordsAlertDialog = mDialogCreator.createNoRecordsAlertDialog(title, msgText);

        mNoRecordsAlertDialog.show();

        return mNoRecordsAlertDialog;
    }

    public void dismissNoRecordsAlertDialog() {

        if (mNoRecordsAlertDialog != null) {
            mNoRecordsAlertDialog.dismiss();
            mNoRecordsAlertDialog = null;
        }
    }

    public AlertDialog showConfirmAlertDialog(String title, String msgText, int IconId) {

        dismissConfirmAlertDialog();
        mConfirmAlertDialog = mDialogCreator.createConfirmationDialog(title, msgText, IconId);

        mConfirmAlertDialog.show();

        return mConfirmAlertDialog;
    }

    public void dismissConfirmAlertDialog() {

        if (mConfirmAlertDialog != null) {
            mConfirmAlertDialog.dismiss();
            mConfirmAlertDialog = null;
        }
    }

    /**
     * Re-applies saved checks to rows after a new cursor, taking row i to be cursor row i. For
     * example, with mCheckStates {5:true, 9:true, 12:false} and cursor ids [9, 3, 12], choices are
     * cleared and only row 0 is checked. With refreshSaved the map becomes {9:true}, dropping 5
     * because it is not in the cursor; without it, 5 stays and still counts in getCheckedIds. A
     * null or empty cursor leaves both stores untouched. If the cursor has no _id column, no rows
     * are checked, and with refreshSaved the map ends up empty.
     */
    public void setListViewChecks(Cursor cursor, boolean refreshSaved) {

        SparseBooleanArray temp = null;

        if ((cursor == null) || (cursor.getCount() == 0)) {
            return;
        }

        if (refreshSaved) {
            temp = new SparseBooleanArray(cursor.getCount());
        }

        int[] ids = this.getCursorIds(cursor);

        if ((this.mCheckStates != null) && (this.mList != null) && (ids != null)) {

            this.mList.clearChoices();

            for (int i = 0; i < ids.length; i++) {

                int id = ids[i];

                if (this.mCheckStates.get(id, false)) {

                    if ((refreshSaved) && (temp != null)) {
                        temp.put(id, true);
                    }

                    this.mList.setItemChecked(i, true);

                    SMUtils.logi("setListViewCheck: id=" + id + "; pos=" + i);

                }
            }
        }

        if (refreshSaved) {
            mCheckStates = temp;
        }
    }

    /**
     * Uses two passes: temp is sized for every entry, false ones included, then trimmed to the
     * true ones. For example, {5:true, 9:false, 12:true} gives [5, 12], in the map's ascending key
     * order. Returns null only when the map is null.
     */
    public int[] getCheckedIds() {

        int[] keys = null;

        if (mCheckStates != null) {

            int[] temp = new int[mCheckStates.size()];

            int arrayIndex = 0;

            for (int i = 0; i < mCheckStates.size(); i++) {
                if (mCheckStates.valueAt(i)) {
                    temp[arrayIndex++] = mCheckStates.keyAt(i);
                }
            }

            keys = new int[arrayIndex];

            System.arraycopy(temp, 0, keys, 0, keys.length);
        }

        return keys;
    }

    /**
     * Returns null for a null or empty cursor, or one with no _id column. Otherwise it walks every
     * row from the first, so the cursor's earlier position is lost, and ids[i] holds row i's id,
     * taken through getPosition.
     */
    private int[] getCursorIds(Cursor cursor) {

        int[] ids = null;

        if ((cursor == null) || (cursor.getCount() == 0)) {
            return ids;
        }

        ids = new int[cursor.getCount()];

        int idColumnIndex = cursor.getColumnIndex("_id");

        if (idColumnIndex == -1) {
            SMUtils.logi("getCursorIds: no id column.");
            return null;
        }

        cursor.moveToFirst();

        do {

            ids[cursor.getPosition()] = cursor.getInt(idColumnIndex);

        } while (cursor.moveToNext());

        return ids;
    }

    /**
     * Counts checked rows in the list as it is now filtered. The position map is tested value by
     * value because unchecked rows can stay in it with false, and it is non-null here because
     * onCreate set multiple choice mode.
     */
    private int getListViewCheckedItemCount() {

        int count = 0;

        if (mList != null) {
            SparseBooleanArray checksData = mList.getCheckedItemPositions();

            int size = checksData.size();

            for (int i = 0; i < size; i++) {
                if (checksData.valueAt(i))
                    count++;
            }
        }

        return count;
    }

    /**
     * Counts true entries across all saved ids, including rows that the current filter hides; this
     * is why the command item stays enabled while only hidden rows are checked.
     */
    private int getCheckedCount() {

        int amount = 0;

        if (mCheckStates == null) {
            return amount;
        }

        int maxCount = mCheckStates.size();

        for (int i = 0; i < maxCount; i++) {
            if (mCheckStates.valueAt(i)) {
                amount++;
            }
        }

        return amount;
    }

    /**
     * The field starts hidden. Every edit goes to OnSearchViewTextChange, and that includes the
     * clearing done by the back key and by exitSearch.
     */
    private void initSearchUi() {

        mSearchTextView = (TextView) findViewById(R.id.search_field);

        mSearchTextView.setVisibility(View.GONE);
        mSearchTextView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        mSearchTextView.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        mSearchTextView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                boolean result = false;

                // The search key on the keyboard only hides the keyboard; the text and the filter
                // stay as they are.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {

                    InputMethodManager imm = (InputMethodManager) SimManagerApp.getInstance()
                            .getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm != null) {
                        imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                    }

                    result = true;
                }
                return result;

            }
        });
        mSearchTextView.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                String constraint = mSearchTextView.getText().toString();
                OnSearchViewTextChange(constraint);
            }
        });

        mSearchTextView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {

                boolean result = false;

                // The first back press clears and hides the field and is consumed, so it does not
                // also close the activity.
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {

                    // Clearing before hiding makes afterTextChanged report an empty filter to the
                    // subclass.
                    mSearchTextView.setText("");
                    mSearchTextView.setVisibility(View.GONE);
                    result = true;
                }
                return result;
            }
        });
    }

    /**
     * Hides the keyboard only when the field is its active target. The text is cleared only while
     * the field is shown, which avoids an extra empty-text callback when search is already off.
     */
    public void exitSearch() {

        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if ((imm != null) && (imm.isActive(mSearchTextView))) {
            imm.hideSoftInputFromWindow(mSearchTextView.getWindowToken(),
                    InputMethodManager.HIDE_NOT_ALWAYS);
        }

        if (mSearchTextView.getVisibility() != View.GONE) {
            mSearchTextView.setText("");
            mSearchTextView.setVisibility(View.GONE);
        }
    }

    public boolean isSearchMode() {
       return (mSearchTextView.getVisibility() == View.VISIBLE);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // Stored first, because every menu getter and refresh below reads mMenu.
        mMenu = menu;

        // Items are reset to disabled or hidden, then recomputed. The command title falls back to
        // export for any mode other than import or delete.
        MenuItem commandMenuItem = this.getCommandMenuItem();
        commandMenuItem.setEnabled(false);

        if (mActionMode == ActionMode.MODE_IMPORT) {
            commandMenuItem.setTitle(SimManagerApp
                    .getStringOverlaidResourceId(R.string.import_command));
        } else if (mActionMode == ActionMode.MODE_DELETE) {
            commandMenuItem.setTitle(SimManagerApp
                    .getStringOverlaidResourceId(R.string.delete_command));
        } else {
            commandMenuItem.setTitle(SimManagerApp
                    .getStringOverlaidResourceId(R.string.export_command));
        }

        this.getSelectMenuItem().setEnabled(false);
        this.getSearchMenuItem().setVisible(false);

        refreshSelectMenuItem();
        refreshCommandMenuItem();
        refreshSearchMenuItem();

        ListView list = this.getList();

        // Select is enabled only when the list has rows; with an empty list, refreshSelectMenuItem
        // would show the deselect title because zero equals zero.
        if (list.getCount() > 0) {
            this.getSelectMenuItem().setEnabled(true);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.sim_contacts_menu, menu);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Every case except home also goes on to the superclass handler.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;

            case R.id.action_select:
                this.OnSelectMenuItemClick(item);
                break;

            case R.id.action_search:
                this.startSearch(null, false, null, false);
                break;

            case R.id.action_command:
                this.OnCommandMenuItemClick(item);
                break;

            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Picks the title, message and icon by mode, with export as the fallback, then shows a confirm
     * dialog; the real work happens only on OK, through OnExcuteAciton.
     */
    private void OnCommandMenuItemClick(MenuItem item) {

        int iconId;
        String title;
        String msg;

        if (mActionMode == ActionMode.MODE_IMPORT) {

            title = getString(SimManagerApp.getStringOverlaidResourceId(R.string.importing));
            msg = getString(SimManagerApp.getStringOverlaidResourceId(R.string.confirm_import));
            iconId = android.R.drawable.ic_dialog_info;

        } else if (mActionMode == ActionMode.MODE_DELETE) {

            title = getString(SimManagerApp.getStringOverlaidResourceId(R.string.deleting));

            msg = getString(SimManagerApp.getStringOverlaidResourceId(R.string.confirm_delete));
            iconId = android.R.drawable.ic_dialog_alert;

        } else {

            title = getString(SimManagerApp.getStringOverlaidResourceId(R.string.exporting));
            msg = getString(SimManagerApp.getStringOverlaidResourceId(R.string.confirm_export));
            iconId = android.R.drawable.ic_dialog_info;
        }

        this.showConfirmAlertDialog(title, msg, iconId);

    }

    /**
     * Toggles all visible rows. For example, with 4 rows all checked, every row is unchecked; with
     * 4 rows and 2 checked, every row is checked. Only rows in the current list are changed, in
     * both stores; ids hidden by the filter keep their saved state. With an empty list the loop
     * does nothing.
     */
    private void OnSelectMenuItemClick(MenuItem item) {

        ListView list = this.getList();
        boolean allListItemChecked = (list.getCount() == this.getListViewCheckedItemCount());
        boolean itemStateAfterClick = !allListItemChecked;

        int count = list.getCount();

        for (int i = 0; i < count; i++) {

            list.setItemChecked(i, itemStateAfterClick);
            // Keys by the adapter's row id cast to int, the same key that onListItemClick and
            // setListViewChecks use for contact ids.
            mCheckStates.put((int) list.getItemIdAtPosition(i), itemStateAfterClick);
        }

        this.refreshSelectMenuItem();
        this.refreshCommandMenuItem();
    }

    public void refreshSelectMenuItem() {

        MenuItem item = this.getSelectMenuItem();
        ListView list = this.getList();

        // Shows deselect only when every row in the current list is checked; saved checks on
        // hidden rows play no part here.
        item.setTitle((list.getCount() == this.getListViewCheckedItemCount()) ?
                SimManagerApp.getStringOverlaidResourceId(R.string.deselect) :
                SimManagerApp.getStringOverlaidResourceId(R.string.select));
    }

    public void refreshCommandMenuItem() {

        MenuItem item = this.getCommandMenuItem();

        int allCheckedCount = this.getCheckedCount();

        // Enabled when any saved id is checked, whether or not its row is visible now.
        if (allCheckedCount > 0) {
            item.setEnabled(true);
        } else {
            item.setEnabled(false);
        }
    }

    public void refreshSearchMenuItem() {

        MenuItem item = this.getSearchMenuItem();
        int allCount = this.getList().getCount();

        // Shown only when the list has at least one row.
        if (allCount > 0) {
            item.setVisible(true);
        } else {
            item.setVisible(false);
        }
    }

    /**
     * Builds the three dialog kinds. None can be closed by touching outside it, and all share one
     * key listener.
     */
    private class DialogCreator {

        /**
         * Consumes only the first press of the search key, so it never reaches the dialog; every
         * other key passes on.
         */
        private DialogInterface.OnKeyListener mOnKeyListener = new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode,
                        KeyEvent event) {
                boolean consumed = false;
                if (keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0)
                    consumed = true;
                    return consumed;
            }
        };

        private Context mContext;

        DialogCreator(Context context) {
            this.mContext = context;
        }

        ProgressDialog createQueryProgressDialog(String msgText) {

            ProgressDialog dialog = new ProgressDialog(mContext);
            dialog.setIndeterminate(true);
            dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            dialog.setMessage(msgText);

            // Cancelling the progress dialog, for example with back, ends the whole activity.
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {

                    SimManagerListActivity.this.finish();
                }
            });

            dialog.setOnKeyListener(this.mOnKeyListener);
            dialog.setCanceledOnTouchOutside(false);

            return dialog;
        }

        AlertDialog createNoRecordsAlertDialog(String title, String msgText) {

            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
            builder.setTitle(title);
            builder.setMessage(msgText);
            builder.setIconAttribute(android.R.attr.alertDialogIcon);
            // Both OK and cancel finish the activity, so a no-records dialog always ends the
            // screen.
            builder.setNeutralButton(R.string.ok,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            SimManagerListActivity.this.finish();
                        }
            });

            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(DialogInterface dialog) {

                    SimManagerListActivity.this.finish();
                }
            });

            builder.setOnKeyListener(this.mOnKeyListener);

            AlertDialog dialog = builder.create();
            dialog.setCanceledOnTouchOutside(false);

            return dialog;
        }

        AlertDialog createConfirmationDialog(String title, String msgText, int IconId) {

            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
            builder.setTitle(title);
            builder.setMessage(msgText);
            builder.setIconAttribute(android.R.attr.alertDialogIcon);
            builder.setPositiveButton(R.string.ok,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            // OK passes the dialog to the subclass, which carries out the chosen
                            // import, export or delete.
                            SimManagerListActivity.this.OnExcuteAciton(dialog);
                        }
            });

            builder.setNegativeButton(R.string.cancel,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {

                            dialog.dismiss();
                        }
            });

            // Cancel only closes the dialog; the screen and its checks stay as they were.
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {

                    dialog.dismiss();
                }
            });

            builder.setOnKeyListener(this.mOnKeyListener);

            AlertDialog dialog = builder.create();
            dialog.setCanceledOnTouchOutside(false);

            return dialog;
        }
    }

    /**
     * OnExcuteAciton runs from the confirm dialog's OK button, OnSearchViewTextChange runs on
     * every edit of the search field, and onProcessChecking runs from the handler once the menu
     * exists.
     */
    public abstract void OnExcuteAciton(DialogInterface dialog);
    public abstract void OnSearchViewTextChange(String text);
    public abstract void onProcessChecking(String filterText);

}
