/*
 * Runs one batch operation on a list of contact ids from the launching intent: it imports SIM
 * contacts into the phonebook, exports phonebook contacts to the SIM, or deletes SIM contacts,
 * choosing by the "mode" extra. For export, a NameChecker task first reads the SIM's name-length
 * limit and may ask whether to truncate long names. Either way changeUI(4) shows the progress
 * dialog and starts the Worker, which calls processContact once per id. The Worker reports a state
 * to changeUI: 0 for per-contact progress, 1 for error, 2 for cancel, 3 for success. Counters and
 * flags on the activity are shared between the Worker, processContact and changeUI.
 */
package com.motorola.simmanager;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Window;

import com.motorola.simmanager.SIMCommunication.SimPeopleInfo;

import java.util.ArrayList;
import java.util.Vector;

/**
 * This class is instantiated when user wants to import, export or delete
 * contacts between phone and sim. It gets all needed information from the
 * Intent. Actions and results are shown using dialogs.
 */
public class ImportExportActivity extends Activity {
    /**
     * NameChecker queries this provider and reads column 1 of its first row as the largest name
     * length the SIM accepts.
     */
    static final Uri URI_ADN_NAME_LENGTH = Uri.parse("content://icc/adnnamelength");

    /**
     * Maximum number of digits in a phone number stored on the SIM
     */
    private static int PHONE_MAX_LENGHT = 20;

    /*IDs of string resources that depend on MODE */
    private static final int[] titleIdError = {
        SimManagerApp.getStringOverlaidResourceId(R.string.import_failed_message),
        SimManagerApp.getStringOverlaidResourceId(R.string.export_failed_message),
        SimManagerApp.getStringOverlaidResourceId(R.string.delete_failed_message)
    };

    /**
     * Failure texts used when no contact was processed. Every mode-indexed array here is read with
     * mMode: 0 import, 1 export, 2 delete.
     */
    private static final int[] textIdError0 = {
        SimManagerApp.getStringOverlaidResourceId(R.string.import_not_saved_contacts_message),
        SimManagerApp.getStringOverlaidResourceId(R.string.export_not_saved_contacts_message),
        SimManagerApp.getStringOverlaidResourceId(R.string.delete_not_removed_contacts_message)
    };

    /**
     * Failure text used when exactly one contact was processed before the error; it is formatted
     * with mContactsDone.
     */
    private static final int[] textIdError1 = {
        SimManagerApp.getStringOverlaidResourceId(R.string.import_not_saved_contact_message),
        SimManagerApp.getStringOverlaidResourceId(R.string.export_not_saved_contact_message),
        SimManagerApp.getStringOverlaidResourceId(R.string.delete_not_removed_contact_message)
    };

    /**
     * Shown instead of textIdError0 when an export stored nothing because every requested contact
     * already matched a SIM entry.
     */
    private static final int textIdError2 = SimManagerApp.getStringOverlaidResourceId(R.string.duplicate_contacts_message);

    /**
     * Failure text for two or more processed contacts, formatted with mContactsDone.
     */
    private static final int[] textIdErrorX = {
        SimManagerApp.getStringOverlaidResourceId(R.string.import_not_saved_contacts_message_1),
        SimManagerApp.getStringOverlaidResourceId(R.string.export_not_saved_contacts_message_1),
        SimManagerApp.getStringOverlaidResourceId(R.string.delete_not_removed_contacts_message_1)
    };

    /**
     * Progress text, formatted with the 1-based position of the current contact and the total.
     */
    private static final int[] textIdProgress = {
        SimManagerApp.getStringOverlaidResourceId(R.string.importing_progress_message),
        SimManagerApp.getStringOverlaidResourceId(R.string.exporting_progress_message),
        SimManagerApp.getStringOverlaidResourceId(R.string.deleting_progress_message)
    };

    private static final int[] titleIdProgress = {
        SimManagerApp.getStringOverlaidResourceId(R.string.importing_message),
        SimManagerApp.getStringOverlaidResourceId(R.string.exporting_message),
        SimManagerApp.getStringOverlaidResourceId(R.string.deleting_message)
    };

    /**
     * Title of the dialog shown after the user stops the run.
     */
    private static final int[] titleIdCancel = {
        SimManagerApp.getStringOverlaidResourceId(R.string.import_cancel_message),
        SimManagerApp.getStringOverlaidResourceId(R.string.export_cancel_message),
        SimManagerApp.getStringOverlaidResourceId(R.string.delete_cancel_message)
    };

    /**
     * Cancel text for exactly one contact done; textIdCancel covers every other count, including
     * zero.
     */
    private static final int[] textIdCancel_1 = {
        SimManagerApp.getStringOverlaidResourceId(R.string.import_cancel_message_1),
        SimManagerApp.getStringOverlaidResourceId(R.string.export_cancel_message_1),
        SimManagerApp.getStringOverlaidResourceId(R.string.delete_cancel_message_1)
    };

    private static final int[] textIdCancel = {
        SimManagerApp.getStringOverlaidResourceId(R.string.import_cancel_message_2),
        SimManagerApp.getStringOverlaidResourceId(R.string.export_cancel_message_2),
        SimManagerApp.getStringOverlaidResourceId(R.string.delete_cancel_message_2)
    };

    /**
     * Title of the final dialog when the Worker returns state 3.
     */
    private static final int[] titleIdSuccess = {
        SimManagerApp.getStringOverlaidResourceId(R.string.import_success_message),
        SimManagerApp.getStringOverlaidResourceId(R.string.export_success_message),
        SimManagerApp.getStringOverlaidResourceId(R.string.delete_success_message)
    };

    /**
     * Success text for exactly one contact; textIdSuccess covers every other count.
     */
    private static final int[] textIdSuccess_1 = {
        SimManagerApp.getStringOverlaidResourceId(R.string.import_success_message_1),
        SimManagerApp.getStringOverlaidResourceId(R.string.export_success_message_1),
        SimManagerApp.getStringOverlaidResourceId(R.string.delete_success_message_1)
    };

    private static final int[] textIdSuccess = {
        SimManagerApp.getStringOverlaidResourceId(R.string.import_success_message_2),
        SimManagerApp.getStringOverlaidResourceId(R.string.export_success_message_2),
        SimManagerApp.getStringOverlaidResourceId(R.string.delete_success_message_2)
    };

    /**
     * SIM name-length limit read by NameChecker; it stays 0 in import and delete modes and is
     * passed on to the phonebook queries during export.
     */
    private int mMaxNameLength = 0;
    /**
     * Set by the user's choice in NameChecker's dialog and passed to the export queries together
     * with mMaxNameLength.
     */
    private boolean mTruncateName = false;
    private NameChecker mNameChecker;

    private static final int MODE_IMPORT = 0;
    private static final int MODE_EXPORT = 1;
    private static final int MODE_DELETE = 2;
    /**
     * Selects the operation and indexes every string array above, so it must stay within 0..2.
     */
    private int mMode = MODE_IMPORT;

    /**
     * Contact ids to process, taken from the "values" extra; in import and delete mode they are
     * matched against the SIM's "_id" column, in export mode they go to the phonebook queries.
     */
    private int mIds[];

    /**
     * Export only: counts contacts for which nothing was written because each entry already
     * matched one on the SIM. When it equals mContactsTotal the run is reported with the duplicate
     * message.
     */
    private int mDupIds = 0;

    /**
     * Incremented only when processContact reaches its common end, so export duplicates and
     * contacts with nothing to export are not counted.
     */
    private int mContactsDone = 0;
    private int mContactsTotal = 0;
    /**
     * Index into mIds of the contact being handled; changeUI uses it for the progress text and to
     * decide which ids are left over after an error or cancel.
     */
    private int mProcessingContact = 0;

    /**
     * Collects ids that were not handled: the Worker adds a failed id in import and export mode,
     * and changeUI adds the ids after it (error) or from the current one on (cancel).
     */
    private Vector<Integer> mUnprocessedContacts = new Vector<Integer>();

    private ProgressDialog mProgressDialog;
    private ProgressDialog mNameProgressDialog;
    private AlertDialog.Builder mDialogyBuilder;
    private AlertDialog mAlertDialog;
    private AlertDialog.Builder mNameDialogBuilder;
    private AlertDialog mNameAlertDialog;

    private Worker mWorker;
    private ContentResolver mResolver;
    /**
     * SIM cursor loaded once by the Worker in delete mode and scanned by processContact for each
     * id.
     */
    private Cursor mToDelete;
    /**
     * Set when an export fails and the system property checked by the Worker reads "0"; changeUI
     * then shows the SIM-full texts instead of the usual error.
     */
    private boolean mSimFull = false;
    /**
     * Set by the export path when a number is longer than PHONE_MAX_LENGHT; changeUI shows the
     * digits message once and clears it.
     */
    private boolean mMaxDigitsExceeded = false;
    private String mAccountName = null;
    private String mAccountType = null;

    /**
     * Handle an intent that has been sent here.
     * Either starts the operation described by its extras
     * or finishes right away.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // A recreated activity does not resume an interrupted run: any saved state, or an intent
        // without extras, makes it finish at once.
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            finish();
        } else {
            final Bundle extras = getIntent().getExtras();

            if (extras == null) {
                finish();
            } else {
                // PHONE_MAX_LENGHT is static, so once raised to 40 here it stays at 40 for later
                // instances in the same process.
                if (SMSystemProperties.get("gsm.mot.usim.support.anr").equals("true")) {
                    PHONE_MAX_LENGHT = 40;
                }

                mMode = extras.getInt("mode");
                mIds = extras.getIntArray("values");
                mAccountName = extras.getString("account_name");
                mAccountType = extras.getString("account_type");
                // A missing "values" extra makes mIds null and this line throws before any dialog
                // is built.
                mContactsTotal = mIds.length;
                mDupIds = 0;

                // The same ProgressDialog is reused for the whole run; changeUI(4) shows it and
                // changeUI(0) updates it for each contact.
                mProgressDialog = new ProgressDialog(this);
                mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                mProgressDialog.setOnCancelListener(mOnCancelListener);
                mProgressDialog.setCanceledOnTouchOutside(false);
                // Both numbers are shown as plain integers, for example "3/5".
                mProgressDialog.setProgressNumberFormat("%1d/%1d");

                requestWindowFeature(Window.FEATURE_LEFT_ICON);

                mWorker = new Worker();
                mResolver = getContentResolver();
                // Only export needs the SIM name-length check; NameChecker's onPostExecute calls
                // changeUI(4) itself once it is done.
                if (mMode == MODE_EXPORT) {
                    mNameChecker = new NameChecker();
                    mNameChecker.execute(URI_ADN_NAME_LENGTH);
                } else {
                    changeUI(4);
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        // The worker is flagged both as cancelled, so the loop stops before the next contact, and
        // as destroyed, so onPostExecute does not build dialogs for a finished activity.
        super.onDestroy();
        if (mWorker != null) {
            mWorker.cancel();
            mWorker.destroy();
            mWorker = null;
        }
        if (mNameChecker != null) {
            // Passing true lets the pending provider query be interrupted; destroy() keeps
            // onPostExecute from showing a dialog afterwards.
            mNameChecker.cancel(true);
            mNameChecker.destroy();
            mNameChecker = null;
        }
        // The Worker also closes this cursor in its own finally block; here it is closed and the
        // field cleared in case the activity goes away first.
        if (mToDelete != null) {
            mToDelete.close();
            mToDelete = null;
        }
        if (mUnprocessedContacts != null) {
            mUnprocessedContacts.clear();
            mUnprocessedContacts = null;
        }
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
        if (mNameProgressDialog != null) {
            mNameProgressDialog.dismiss();
            mNameProgressDialog = null;
        }
        if (mAlertDialog != null) {
            mAlertDialog.dismiss();
            mAlertDialog = null;
        }
        if (mNameAlertDialog != null) {
            mNameAlertDialog.dismiss();
            mNameAlertDialog = null;
        }
    }

    /**
     * Builds the dialog for a Worker state. States 0 and 4 only update or start the progress
     * dialog and return early. States 1, 2 and 3 build an alert with an OK button that finishes
     * the activity, then fall through to the common code at the end, which replaces the progress
     * dialog with that alert.
     */
    private void changeUI(int state) {
        String noficationMessage;

        switch(state) {
            case 0:
                // Title and icon are set only for the first contact. Later calls change only the
                // message and the bar.
                if (mProcessingContact == 0) {
                    mProgressDialog.setTitle(titleIdProgress[mMode]);
                    mProgressDialog.setIconAttribute(android.R.attr.alertDialogIcon);
                }
                mProgressDialog.setIndeterminate(false);
                // For mProcessingContact 2 of 5 the message is built with 3 and 5, and the bar is
                // set to 3 against the maximum of 5 set in state 4.
                mProgressDialog.setMessage(getString(textIdProgress[mMode],
                        mProcessingContact + 1, mContactsTotal));
                //According to its javadoc setProgress has no effect when setIndeterminate() == true
                mProgressDialog.setProgress(mProcessingContact + 1);
                // swallow the search key
                mProgressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                    // Consuming the search key keeps it from acting behind the modal dialog; every
                    // other key goes on to the default handling.
                    public boolean onKey(DialogInterface arg0, int arg1, KeyEvent arg2) {
                        if(arg1 == KeyEvent.KEYCODE_SEARCH) {
                            return true;
                        }
                        return false;
                    }
                });
                return;

            // Error state. The title and message are chosen in priority order: SIM full first,
            // then too many digits, then by how many contacts were done.
            case 1:
                mDialogyBuilder = new AlertDialog.Builder(ImportExportActivity.this);
                if (!mSimFull) {
                    mDialogyBuilder.setTitle(titleIdError[mMode]);
                } else {
                    mDialogyBuilder.setTitle(SimManagerApp.getStringOverlaidResourceId(R.string.sim_memory_full));
                }

                mDialogyBuilder.setIconAttribute(android.R.attr.alertDialogIcon);

                if (mSimFull) {
                    mDialogyBuilder.setMessage(
                            SimManagerApp.getStringOverlaidResourceId(R.string.sim_memory_full_message));
                } else if (mMaxDigitsExceeded) {
                     mDialogyBuilder.setMessage(
                         getString(R.string.max_digits_message, PHONE_MAX_LENGHT));
                    // Cleared so that the digits message is not shown again by a later error.
                    mMaxDigitsExceeded = false;
                } else if (mContactsDone == 0) {
                    // All requested contacts were duplicates, for example 5 ids with mDupIds 5 and
                    // nothing stored, so the duplicate text replaces the generic none-saved text.
                    if (mMode == MODE_EXPORT && mContactsTotal == mDupIds) {
                        mDialogyBuilder.setMessage(getString(textIdError2));
                    } else {
                        mDialogyBuilder.setMessage(getString(textIdError0[mMode]));
                    }
                } else if (mContactsDone == 1) {
                    mDialogyBuilder.setMessage(getString(textIdError1[mMode], mContactsDone));
                } else {
                    mDialogyBuilder.setMessage(getString(textIdErrorX[mMode], mContactsDone));
                }

                mDialogyBuilder.setNeutralButton(R.string.ok_message,
                        new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                });

                mDialogyBuilder.setOnCancelListener(mOnCancelListener);

                // Starts one past the current index because the Worker has already added the
                // failed id itself in import and export mode. Example: 5 ids failing at index 2
                // adds ids 3 and 4 here.
                for (int i = mProcessingContact + 1; i < mContactsTotal; i++) {
                    mUnprocessedContacts.add(Integer.valueOf(mIds[i]));
                }
                break;

            case 2:
                mDialogyBuilder = new AlertDialog.Builder(ImportExportActivity.this);

                mDialogyBuilder.setTitle(titleIdCancel[mMode]);
                // Only exactly one contact gets the singular text; zero uses the plural variant.
                if (mContactsDone == 1) {
                    noficationMessage = getString(textIdCancel_1[mMode], mContactsDone);
                } else {
                    noficationMessage = getString(textIdCancel[mMode], mContactsDone);
                }
                mDialogyBuilder.setMessage(noficationMessage);

                mDialogyBuilder.setIconAttribute(android.R.attr.alertDialogIcon);

                mDialogyBuilder.setNeutralButton(R.string.ok_message,
                        new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                });

                mDialogyBuilder.setOnCancelListener(mOnCancelListener);

                // Starts at the current index because the cancelled contact was not processed: the
                // Worker checks the flag before calling processContact.
                for (int i = mProcessingContact; i < mContactsTotal; i++) {
                    mUnprocessedContacts.add(Integer.valueOf(mIds[i]));
                }

                break;

            case 3:
                mDialogyBuilder = new AlertDialog.Builder(ImportExportActivity.this);

                mDialogyBuilder.setTitle(titleIdSuccess[mMode]);
                // Chooses the singular success text for exactly one contact done.
                if (mContactsDone == 1) {
                    mDialogyBuilder.setMessage(getString(textIdSuccess_1[mMode], mContactsDone));
                } else {
                    mDialogyBuilder.setMessage(getString(textIdSuccess[mMode], mContactsDone));
                }

                mDialogyBuilder.setIconAttribute(android.R.attr.alertDialogIcon);

                mDialogyBuilder.setNeutralButton(R.string.ok_message,
                        new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                });

                mDialogyBuilder.setOnCancelListener(mOnCancelListener);
                break;

            // Start state: shows the progress dialog as indeterminate with the name-extraction
            // text until the first state-0 update, then starts the Worker. It is reached from
            // onCreate or from NameChecker.
            case 4:
                try {
                    mProgressDialog.setProgress(0);
                    mProgressDialog.setIndeterminate(true);
                    // The maximum is the full id count, so the bar in state 0 runs from 1 to
                    // mContactsTotal.
                    mProgressDialog.setMax(mContactsTotal);
                    mProgressDialog.setTitle(titleIdProgress[mMode]);
                    mProgressDialog.setIconAttribute(android.R.attr.alertDialogIcon);
                    // Both the Cancel button and cancelling the dialog only set the worker's flag.
                    // The contact in progress still finishes and the Worker then reports state 2.
                    mProgressDialog.setButton(DialogInterface.BUTTON_NEGATIVE,
                        getString(android.R.string.cancel),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                mProgressDialog.dismiss();
                                mWorker.cancel();
                            }
                        }
                    );
                    mProgressDialog.setMessage(getString(SimManagerApp
                                    .getStringOverlaidResourceId(R.string.extracting_names)));
                    mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        public void onCancel(DialogInterface arg0) {
                            mProgressDialog.dismiss();
                            mWorker.cancel();
                        }
                    });
                    mProgressDialog.show();
                    mProgressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                        public boolean onKey(DialogInterface arg0, int arg1, KeyEvent arg2) {
                            if(arg1 == KeyEvent.KEYCODE_SEARCH){
                                return true;
                            }
                            return false;
                        }
                    });
                    // An IllegalStateException from starting the worker is only logged, and the
                    // progress dialog stays on screen.
                    mWorker.execute((Void)null);
                } catch (IllegalStateException e) {
                    Log.w("ImportExportActivity", "Unable to start the worker");
                    e.printStackTrace();
                }
                return;

            default:
                return;
        }

        // Reached only from states 1, 2 and 3: the run is over, so the progress dialog is replaced
        // by the result alert.
        mProgressDialog.dismiss();

        if (mDialogyBuilder != null) {
            // Only one result alert is kept in mAlertDialog; an alert that is still showing is
            // dismissed before the new one is created.
            if ((mAlertDialog != null) && (mAlertDialog.isShowing())) {
                mAlertDialog.dismiss();
                mAlertDialog = null;
            }

            mAlertDialog = mDialogyBuilder.create();

            mDialogyBuilder.setOnCancelListener(mOnCancelListener);
            // Touches outside do not close the alert, so it is closed only by OK, back or cancel,
            // and each of these finishes the activity.
            mAlertDialog.setCanceledOnTouchOutside(false);

            mAlertDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                public boolean onKey(DialogInterface arg0, int arg1, KeyEvent arg2) {
                    if(arg1 == KeyEvent.KEYCODE_SEARCH){
                        return true;
                    }
                    return false;
                }
            });

            mAlertDialog.show();
        }
    }

    /**
     * Handles one contact id for the current mode. It returns false when the Worker should treat
     * the id as failed, and true both when the contact was handled (mContactsDone is incremented)
     * and when it is skipped as a duplicate or empty export. The finally block closes any cursor
     * still open, including on the early returns.
     */
    private boolean processContact(int id) {
        Cursor mCopy = null;
        Cursor mCompare = null;

        try {
            boolean found;
            switch (mMode) {
                case MODE_IMPORT:
                    // The whole SIM list is queried again for each imported id, so a contact
                    // deleted from the SIM in the meantime simply fails.
                    mCopy = SIMCommunication.getAllContactsFromSIM(mResolver);

                    if ((mCopy == null) || (mCopy.getCount() == 0)) {
                        return false;
                    }

                    // move cursor to first row (should succeed)
                    if (!mCopy.moveToFirst()) {
                        mCopy.close();
                        return false;
                    }

                    int idIndexSim = mCopy.getColumnIndex("_id");
                    int nameIndexSim = mCopy.getColumnIndex("name");
                    int numberIndexSim = mCopy.getColumnIndex("number");

                    // Linear scan of the SIM contacts for the row whose _id equals id. The SIM is
                    // read again for every contact imported. An id no longer on it fails.
                    while (true) {
                        // find desired contact
                        if (mCopy.getInt(idIndexSim) == id) {
                            break;
                        }

                        // check if there are more
                        if (!mCopy.moveToNext()) {
                            break;
                        }
                    }
                    // The scan stops either on a match or on the last row, so this check tells the
                    // two apart.
                    if (mCopy.getInt(idIndexSim) != id) {
                        mCopy.close();
                        return false;
                    }

                    String currentName = mCopy.getString(nameIndexSim);

                    SMUtils.logi("copy (name, number):" + currentName + "; " + mCopy.getString(numberIndexSim));
                    // The SIM row is turned into a SimPeopleInfo with its name, extra numbers and
                    // emails, and this is compared against the target account's phonebook.
                    SimPeopleInfo simInfo = getSimPeople(mCopy);
                    boolean alreadyExists = PBCommunication.isContactNameNumMatchFound(mResolver,
                            simInfo, mAccountName, mAccountType);

                    // A contact already in the phonebook is not saved again, but it still falls
                    // through to mContactsDone++ and counts as imported.
                    if (!alreadyExists) {
                        SMUtils.logi("didn't find, add new contact");
                        // The flag chooses between saving the full SimPeopleInfo and saving just
                        // the name and number columns.
                        if (SMUtils.FTR_35420_USIM_IMPORT_EXPORT) {
                            if (!PBUtils.saveContactToPB(getApplicationContext(),
                                    simInfo, mAccountName, mAccountType)) {
                                mCopy.close();
                                return false;
                            }
                        } else {
                            if (!PBUtils.saveContactToPB(getApplicationContext(),
                                    mCopy.getString(nameIndexSim), mCopy.getString(numberIndexSim),
                                    mAccountName, mAccountType)) {
                                mCopy.close();
                                return false;
                            }
                        }
                    }

                    mCopy.close();
                    break;

                case MODE_EXPORT:
                    // Counts SIM entries actually written for this contact; if it stays 0 the
                    // contact is counted as a duplicate.
                    int realSaveCount = 0;
                    if (SMUtils.FTR_35420_USIM_IMPORT_EXPORT) {
                        ArrayList<SimPeopleInfo> simInfos = PBUtils.getAllContactsByContactId(
                                    mResolver, id, mTruncateName, mMaxNameLength);
                        // A contact that yields nothing to export returns true without counting as
                        // done or as a duplicate.
                        if (simInfos == null || simInfos.size() == 0) {
                            return true;
                        }
                        for (SimPeopleInfo info : simInfos) {
                            SMUtils.logi("checking if number is too big for SIM storage");
                            // Any number longer than PHONE_MAX_LENGHT (20, or 40 with the property
                            // set) stops the export; mMaxDigitsExceeded makes changeUI show the
                            // digits message.
                            for (String str : info.mPhones) {
                                if (str != null && str.length() > PHONE_MAX_LENGHT) {
                                    SMUtils.logi("(" + str + ") IS too big for SIM storage");
                                    mMaxDigitsExceeded = true;
                                    return false;
                                }
                                mMaxDigitsExceeded = false;
                            }
                            // The SIM is queried again for each entry, so entries written earlier
                            // for this same contact also take part in the comparison.
                            mCompare = SIMCommunication.getAllContactsFromSIM(mResolver);
                            if ((mCompare != null) && (mCompare.getCount() != 0)
                                    && mCompare.moveToFirst()) {
                                SMUtils.logi("need to compare with " + mCompare.getCount()
                                        + " contacts on SIM");

                                SMUtils.logi("processing contact " + mCompare.getPosition());
                                found = false;
                                do {
                                    SimPeopleInfo mCompareInfo = getSimPeople(mCompare);
                                    // The entry is skipped as soon as any SIM row contains it.
                                    if (mCompareInfo.contain(info)) {
                                        SMUtils.logi("numbers equal, don't copy");
                                        found = true;
                                        break;
                                    }
                                } while(mCompare.moveToNext());

                                if (!found) {
                                    SMUtils.logi("didn't find, copy");
                                    // A failed SIM write returns false; the Worker then stops the
                                    // whole export and may report the SIM as full.
                                    if(!SIMCommunication.createContactInSim(mResolver, info)) {
                                        mCompare.close();
                                        return false;
                                    }
                                    realSaveCount++;
                                }
                            } else {
                                if (mCompare != null) {
                                    mCompare.close();
                                }
                                SMUtils.logi("no contacts on SIM, save contact");
                                if(!SIMCommunication.createContactInSim(mResolver, info)) {
                                    return false;
                                }
                                realSaveCount++;
                            }
                            if (mCompare != null) {
                                mCompare.close();
                            }
                        }
                        // Example: a contact whose two entries both match SIM rows leaves
                        // realSaveCount at 0, so mDupIds grows and mContactsDone does not.
                        if (realSaveCount == 0) {
                            mDupIds++;
                            return true;
                        }
                        break;
                    }
                    // Query all raw contacts associated with this identity.
                    mCopy = PBUtils.getAllContactsForIdentity(mResolver, id, getApplicationContext(),
                            mTruncateName, mMaxNameLength);

                    // No rows, or a cursor that cannot move to its first row, means there is
                    // nothing to export; true is returned and neither counter changes.
                    if ((mCopy == null) || (mCopy.getCount() == 0) || !mCopy.moveToFirst()) {
                        return true;
                    }

                    // Only deal with phone numbers and full name
                    int nameIndexPhone = mCopy.getColumnIndex("display_name");
                    int numberIndexPhone = mCopy.getColumnIndex("phone_number");

                    // Each raw row of the identity is one name/number pair, and each pair is
                    // compared with every SIM row.
                    do {
                        found = false;
                        boolean sameName = false;
                        boolean sameNumber = false;

                        mCompare = SIMCommunication.getAllContactsFromSIM(mResolver);

                        if ((mCompare != null) && (mCompare.getCount() != 0)
                                && mCompare.moveToFirst()) {
                            SMUtils.logi("need to compare with " + mCompare.getCount()
                                    + " contacts on SIM");

                            nameIndexSim = mCompare.getColumnIndex("name");
                            numberIndexSim = mCompare.getColumnIndex("number");
                            SMUtils.logi("processing contact " + mCompare.getPosition());
                            found = false;
                            currentName = null;

                            do {
                                currentName = mCompare.getString(nameIndexSim);
                                // The phone-side name is first passed through checkSIMName and
                                // then compared with the stored SIM name.
                                sameName =
                                    SMUtils.compareNames(SIMCommunication.checkSIMName(mCopy.getString(nameIndexPhone)),
                                            currentName);

                                // The numbers are compared only when the names already match; a
                                // pair counts as present only when both match in the same SIM row.
                                sameNumber = sameName
                                    && SMUtils.compareNumbers(mCopy.getString(numberIndexPhone),
                                            mCompare.getString(numberIndexSim));

                                if (sameName && sameNumber) {
                                    SMUtils.logi("numbers equal, don't copy");
                                    found = true;
                                    break;
                                }
                            } while (mCompare.moveToNext());

                            if (!found) {
                                SMUtils.logi("didn't find, copy");
                                // The pair is written only after no SIM row matched both name and
                                // number. A write failure closes both cursors and fails this
                                // contact.
                                if(!SIMCommunication.saveContactToSIM(mResolver,
                                        mCopy.getString(nameIndexPhone),
                                        mCopy.getString(numberIndexPhone))) {

                                    mCopy.close();
                                    mCompare.close();

                                    return false;
                                }
                                realSaveCount++;
                            }
                        } else {
                            if (mCompare != null) {
                                mCompare.close();
                            }
                            SMUtils.logi("no contacts on SIM, save contact");
                            if(!SIMCommunication.saveContactToSIM(mResolver,
                                    mCopy.getString(nameIndexPhone),
                                    mCopy.getString(numberIndexPhone))) {
                                mCopy.close();

                                return false;
                            }

                            realSaveCount++;
                        }

                        // The SIM cursor is closed on each pass because it is queried again for
                        // the next pair.
                        if (mCompare != null) {
                            mCompare.close();
                        }
                    } while (mCopy.moveToNext());

                    mCopy.close();

                    // Same duplicate rule as the other export path: nothing written means mDupIds
                    // grows and true is returned.
                    if (realSaveCount == 0) {
                        mDupIds++;
                        return true;
                    }

                    break;

                // Deletes using the cursor that the Worker loaded before the loop, so this cursor
                // is not queried again after each delete.
                case MODE_DELETE:
                    found = false;

                    // move cursor to first row (should succeed)
                    if (!mToDelete.moveToFirst()) {
                        mToDelete.close();
                        return false;
                    }

                    // read id index from cursor
                    idIndexSim   = mToDelete.getColumnIndex("_id");

                    while (true) {
                        // find desired contact
                        if (mToDelete.getInt(idIndexSim) == id) {
                            found = true;
                            break;
                        }

                        // check if there are more
                        if (!mToDelete.moveToNext()) {
                            break;
                        }
                    }

                    String email = null;
                    // The emails column is read only when the flag is set; otherwise null is
                    // passed to the delete call.
                    if (SMUtils.FTR_35420_USIM_IMPORT_EXPORT) {
                        email = mToDelete.getString(mToDelete.getColumnIndex("emails"));
                    }
                    // An id not found on the SIM fails without trying to delete. Deletion uses the
                    // row's name, number and email values, not the id.
                    if ((!found) || (!SIMCommunication.deleteContactFromSIM(mResolver,
                            mToDelete.getString(mToDelete.getColumnIndex("name")),
                            mToDelete.getString(mToDelete.getColumnIndex("number")),
                            email))) {
                        return false;
                    }
                    break;
            }

            // The common end point for every mode: only contacts that reach it count toward the
            // result texts.
            mContactsDone++;

            return true;
        } finally {
            if (mCopy != null) {
                mCopy.close();
            }
            if (mCompare != null) {
                mCompare.close();
            }
        }
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back does not close the activity; it only asks the worker to stop after the current
        // contact. The cancel state or the dialogs then finish it.
        boolean status = false;

        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // mWorker is null after onDestroy, and in activities that finished early in onCreate.
            mWorker.cancel();

            status = true;
        } else {
            status = super.onKeyDown(keyCode, event);
        }

        return status;
    }

    /**
     * Shared by every dialog: cancelling any of them ends the activity.
     */
    private DialogInterface.OnCancelListener mOnCancelListener = new DialogInterface.OnCancelListener() {
        public void onCancel(DialogInterface dialog) {
            finish();
        }
    };

    /**
     * Export pre-check run before the Worker. In the background it reads the SIM's name-length
     * limit and tests each id against it. It returns true only if the limit is positive and at
     * least one contact's name is too long; any exception or empty result counts as false.
     */
    private class NameChecker extends AsyncTask<Uri, Integer, Boolean> {
        /**
         * Set by onDestroy so that a result arriving afterwards shows nothing and does not start
         * the Worker.
         */
        private boolean mIsActivityDestroyed = false;

        public void destroy() {
            mIsActivityDestroyed = true;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // A separate spinner dialog is used here because the main progress dialog is first
            // shown in changeUI(4).
            mNameProgressDialog = new ProgressDialog(ImportExportActivity.this);
            mNameProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            mNameProgressDialog.setOnCancelListener(mOnCancelListener);

            mNameProgressDialog.setCanceledOnTouchOutside(false);

            mNameProgressDialog.setMessage(getString(SimManagerApp
            .getStringOverlaidResourceId(R.string.extracting_names)));
            mNameProgressDialog.show();
        }

        @Override
        protected Boolean doInBackground(Uri... params) {
            if (params.length > 0) {
                Cursor c = null;

                try {
                    c = mResolver.query(params[0], null,
                                null, null, null);
                    if (c == null) {
                        return false;
                    }
                    // An empty result means the limit is unknown; false lets the export start
                    // without asking about truncation.
                    if (c.getCount() <= 0) {
                        c.close();
                        return false;
                    }
                    c.moveToFirst();
                    //max name length
                    mMaxNameLength = c.getInt(1);
                    SMUtils.logi("mMaxNameLength = "+ mMaxNameLength);
                    // if max name length is not greater than 0
                    // there is no need to continue
                    if (mMaxNameLength <= 0) {
                        // A limit of 0 or less is treated as no limit, so the per-contact check is
                        // skipped.
                        return false;
                    }
                    c.close();

                    // browse contacts and look  if one of them exceeds
                    // the name length limitation
                    for (int i = 0; i < mIds.length; i++) {
                        int contactId = mIds[i];
                        // Stops at the first contact whose name is over the limit; one is enough
                        // to ask the user.
                        if (PBUtils.isNameExceedLimitation(mResolver, contactId, mMaxNameLength)) {
                            return true;
                        }
                    }
                } catch (Exception e) {
                    SMUtils.logi(e.toString());
                    return false;
                } finally {
                    if (c != null) {
                        c.close();
                    }
                }
            }

            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // The spinner is dismissed even when the activity was destroyed, before the destroyed
            // flag is checked.
            if (mNameProgressDialog != null) {
                mNameProgressDialog.dismiss();
                mNameProgressDialog = null;
            }
            //If the asyncTask was start and the activity destroyed
            if (mIsActivityDestroyed) {
                return;
            }
            if (result) {
                // Long names were found: the user picks truncation or not. Both buttons store the
                // choice and call changeUI(4), so the export starts either way.
                mNameDialogBuilder = new AlertDialog.Builder(ImportExportActivity.this);
                mNameDialogBuilder.setOnCancelListener(mOnCancelListener);
                String msg = getString(SimManagerApp
                        .getStringOverlaidResourceId(R.string.long_contact_msg), mMaxNameLength);
                mNameDialogBuilder.setTitle(SimManagerApp
                        .getStringOverlaidResourceId(R.string.long_name_contact));
                mNameDialogBuilder.setMessage(msg);
                mNameDialogBuilder.setIconAttribute(android.R.attr.alertDialogIcon);
                mNameDialogBuilder.setPositiveButton(SimManagerApp
                        .getStringOverlaidResourceId(R.string.long_contact_truncate),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                mTruncateName = true;
                                changeUI(4);
                            }
                        });
                mNameDialogBuilder.setNegativeButton(SimManagerApp
                        .getStringOverlaidResourceId(R.string.long_contact_not_import),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                mTruncateName = false;
                                dialog.dismiss();
                                changeUI(4);
                            }
                        });
                mNameAlertDialog = mNameDialogBuilder.create();
                mNameAlertDialog.setCanceledOnTouchOutside(false);
                mNameAlertDialog.show();
            } else {
                // No name over the limit, or the limit could not be read: the export starts
                // without truncation.
                mTruncateName = false;
                changeUI(4);
            }
        }
    }

    /**
     * Runs the per-contact loop off the UI thread and returns a changeUI state: 1 on error, 2
     * after a cancel, 3 on success. Cancellation goes through its own flag, checked once before
     * each contact.
     */
    public class Worker extends UserTask<Object, Integer, Integer> {
        private boolean mIsActivityDestroyed = false;
        /**
         * Set by cancel(); it also hides progress updates, so a cancelled run shows no more
         * per-contact messages.
         */
        private boolean mIsCancelled;

        public void destroy() {
            mIsActivityDestroyed = true;
        }

        public void cancel() {
            mIsCancelled = true;
        }

        @Override
        public void onPostExecute(Integer result) {
            // No result dialog is built once the activity has been destroyed.
            if (!mIsActivityDestroyed) {
                changeUI(result);
            }
        }

        @Override
        public void onProgressUpdate(Integer... values) {
            if (!mIsCancelled) {
                changeUI(values[0]);
            }
        }

        @Override
        public Integer doInBackground(Object... params) {
            // Starts as success; only a cancel or the checks after the loop change it, and errors
            // return directly.
            int status = 3;
            try {

                SMUtils.logi("Found out that  " + mContactsTotal + " contacts need to be processed");

                // In delete mode the SIM list is loaded once; an empty or missing list fails the
                // whole run before any contact is tried.
                if (mMode == MODE_DELETE) {
                    mToDelete = SIMCommunication.getAllContactsFromSIM(mResolver);

                    if ((mToDelete == null) || (mToDelete.getCount() == 0)) {
                        if (mToDelete != null) {
                            mToDelete.close();
                        }

                        return 1;
                    }
                }

                for (int i = 0; i < mContactsTotal; i++) {
                    // Set before progress is published so changeUI shows this contact's position,
                    // and kept afterwards for the leftover ranges in states 1 and 2.
                    mProcessingContact = i;

                    // Publishing 0 asks for the per-contact progress update in changeUI.
                    publishProgress(0);

                    if (mIsCancelled) {
                        status = 2;
                        break;
                    }

                    // A failed import is recorded and the loop goes on. A failed export ends the
                    // run at once. A failed delete is neither recorded nor stops the loop.
                    if (!processContact(mIds[i])) {
                        SMUtils.logi("Unable to process contact with id , " + mIds[i]);
                        if (mMode != MODE_DELETE) {
                            mUnprocessedContacts.add(Integer.valueOf(mIds[i]));
                        }
                        if (mMode == MODE_EXPORT) {
                            // The property is read with "1" as its default; only the value "0"
                            // switches the error dialog to the SIM-full texts.
                            if (SMSystemProperties.get("gsm.mot.sim.update.error", "1").equals("0")) {
                                mSimFull = true;
                            }
                            return 1;
                        }
                    }
                }
            } catch (Exception e) {
                // Any exception, including one from processContact, ends the run with the error
                // state.
                Log.w("ImportExportActivity", "Encountered an error while processing contacts ");
                e.printStackTrace();
                return 1;
            } finally {
                // Closes the delete cursor on every exit path, including the early returns above.
                if (mToDelete != null) {
                    mToDelete.close();
                }
            }
            // A run that completes can still be reported as an error. Export is an error when
            // every contact was a duplicate (5 ids, 5 duplicates, 0 done). Delete is an error when
            // no id at all could be deleted.
            if (status == 3 && mMode == MODE_EXPORT && mContactsDone == 0 && mContactsTotal == mDupIds) {
                status = 1;
            } else if(status == 3 && mMode == MODE_DELETE && mContactsDone == 0 && mContactsTotal > 0) {
                status = 1;
            }
            return status;
        }
    }

    /**
     * Builds a SimPeopleInfo from the cursor's current row; the cursor must already be on a valid
     * row.
     */
    public SimPeopleInfo getSimPeople(Cursor cursor) {
        SimPeopleInfo info = new SimPeopleInfo();
        int nameIndex = cursor.getColumnIndex("name");
        info.mName = cursor.getString(nameIndex);
        ArrayList<String> phones = new ArrayList<String>();
        // Reads the extended number columns in order and stops at the first one the cursor lacks,
        // so a cursor with fewer columns gives a shorter list. Null values are kept in the list.
        for (int i = 0; i < SIMCommunication.COL_NUMBER_EXT.length; i++) {
            int index = cursor.getColumnIndex(SIMCommunication.COL_NUMBER_EXT[i]);
            if (index == -1)
                break;

            phones.add(cursor.getString(index));
        }
        info.mPhones = phones;

        ArrayList<String> emails = new ArrayList<String>();
        for (int i = 0; i < SIMCommunication.COL_EMAIL_EXT.length; i++) {
            int index = cursor.getColumnIndex(SIMCommunication.COL_EMAIL_EXT[i]);
            if (index == -1)
                break;

            // Each email column may hold several addresses separated by commas. For example "a@x,
            // ,b@y" yields "a@x" and "b@y": parts are trimmed and blank ones are dropped.
            String raw_em = cursor.getString(index);
            if (raw_em != null) {
                String[] em = raw_em.split(",");
                for (int j = 0; j < em.length; j++) {
                    if (!TextUtils.isEmpty(em[j].trim()))
                        emails.add(em[j].trim());
                }
            }
        }
        info.mEmails = emails;
        return info;
    }

}
