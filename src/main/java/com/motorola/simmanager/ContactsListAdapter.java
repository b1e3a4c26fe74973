/*
 * Binds contact cursor rows to sel_contact_item views in a way that depends on an integer mode:
 * mode 1 shows a photo through ContactPhotoLoader, and other modes show a formatted number plus,
 * under a feature flag, two extra fields. newView stores the row id in a ViewItemDataTag, bindView
 * refreshes that tag from the current row, and CheckedListItem reads the id back. Each
 * changeCursor posts a message with what set to 1 to the activity's handler. release stops the
 * photo loader and drops the handler, after which changeCursor posts nothing.
 */
package com.motorola.simmanager;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ResourceCursorAdapter;
import android.widget.TextView;

import com.motorola.internal.telephony.PhoneNumberUtilsExt;

public class ContactsListAdapter extends ResourceCursorAdapter {
    protected static final String TAG = ContactsListAdapter.class.getSimpleName();
    /**
     * Mode ordinal from the activity; it picks the id, name and phone columns through SMUtils and
     * decides photo versus number display.
     */
    private int mMode = 0;
    private LayoutInflater mInflater = null;
    private Handler mActivityHandler = null;
    private ContactPhotoLoader mPhotoLoader = null;
    private Context mContext = null;
    private String mFilterText;

    public ContactsListAdapter(Context context, Cursor cursor, int mode, Handler handler) {
        super(context, R.layout.sel_contact_item, cursor, false);

        mMode = mode;
        mActivityHandler = handler;
        mContext = context;

        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mPhotoLoader = new ContactPhotoLoader(mContext, R.drawable.ic_contact_picture);
    }

    /**
     * {@inheritDoc}
     * 
     * @see android.widget.ResourceCursorAdapter#bindView(android.view.View,
     *      android.content.Context, android.database.Cursor)
     */
    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        final ViewItemDataTag tag = (ViewItemDataTag) view.getTag();

        // Refreshed on every bind, because a recycled view still carries the tag from the row it
        // last showed.
        tag.refresh(cursor, mMode);

        TextView mName = (TextView) view.findViewById(R.id.name);
        TextView mData = (TextView) view.findViewById(R.id.data);
        ImageView mImage = (ImageView) view.findViewById(R.id.photo);

        // Handle name
        String name = cursor.getString(SMUtils.getNameColumnIndex(cursor, mMode));
        // An empty name shows the placeholder string in its place.
        if (PBUtils.isEmpty(name)) {
            mName.setText(mContext.getString(R.string.ct_sim_no_name));
        } else {
            mName.setText(name);
        }

        // Any mode other than 1 shows a number and hides the photo; mode 1 hides the number and
        // loads a photo.
        if (mMode != 1) {
            mData.setText(PhoneNumberUtilsExt.formatNumber(context,
                    cursor.getString(SMUtils.getPhoneColumnIndex(cursor, mMode))));

            // viewIDs and columnNames pair by index: number_ext1 shows the second extended-number
            // column formatted as a phone number, and number_ext2 shows the first email column as
            // it is.
            int[] viewIDs = {R.id.number_ext1, R.id.number_ext2};
            if (SMUtils.FTR_35420_USIM_IMPORT_EXPORT) {
             // Display the extended numbers
                String[] columnNames = {SIMCommunication.COL_NUMBER_EXT[1],
                        SIMCommunication.COL_EMAIL_EXT[0]};
                TextView mText;
                String mStringData;
                for (int i = 0; i < viewIDs.length; i++) {
                    mText = (TextView) view.findViewById(viewIDs[i]);
                    // Hidden first, so a recycled view never keeps a previous row's value when
                    // this row's column is missing or empty.
                    mText.setVisibility(View.GONE);

                    // getColumnIndex returns -1 for a missing column, so cursors without the
                    // extended columns skip this view.
                    if (cursor.getColumnIndex(columnNames[i]) >= 0) {
                        mStringData = cursor.getString(cursor.getColumnIndex(columnNames[i]));
                        if (mStringData != null && mStringData.length() > 0) {
                            if (viewIDs[i] == R.id.number_ext1) {
                                mText.setText(PhoneNumberUtilsExt.formatNumber(context,mStringData));
                            } else {
                                mText.setText(mStringData);
                            }
                            mText.setVisibility(View.VISIBLE);
                        }
                    }
                }
            } else {
                for (int i = 0; i < viewIDs.length; i++) {
                    TextView mText = (TextView) view.findViewById(viewIDs[i]);
                    mText.setVisibility(View.GONE);
                }
            }

            mImage.setVisibility(View.GONE);
        } else {
            mData.setVisibility(View.GONE);
            // The photo is looked up by the id stored in the tag by refresh.
            mPhotoLoader.loadPhoto(mImage, tag.mPhotoId);
        }
    }

    /**
     * {@inheritDoc}
     * 
     * @see android.widget.CursorAdapter#newView(android.content.Context,
     *      android.database.Cursor, android.view.ViewGroup)
     */
    @Override
    public View newView(Context context, Cursor cursor, ViewGroup aParent) {
        View viewToReturn = mInflater.inflate(R.layout.sel_contact_item, aParent, false);

        ViewItemDataTag tag = new ViewItemDataTag();
        // The id is set at inflation; bindView overwrites it through refresh for whatever row the
        // view is bound to.
        tag.mId = cursor.getInt(SMUtils.getIdColumnIndex(cursor, mMode));
        viewToReturn.setTag(tag);

        viewToReturn.setFocusable(false);
        return viewToReturn;
    }

    /**
     * Release resource
     */
    public void release() {
        mInflater = null;
        mActivityHandler = null;

        // onDestroy nulls the adapter right after this call, so it is the last one made on it.
        mPhotoLoader.stop();
        mPhotoLoader = null;
    }

    /** {@inheritDoc} */
    @Override
    public void changeCursor(Cursor cursor) {
        // The superclass installs the new cursor first, so the handler already sees the current
        // data when the message arrives.
        super.changeCursor(cursor);

        SMUtils.logi("changeCursor(): " + cursor);
        // Sync select-all item state
        if (mActivityHandler != null) {
            Message msg = new Message();
            msg.what = 1;
            Bundle bundle = new Bundle();
            bundle.putString("filter_text", mFilterText);
            msg.setData(bundle);
            mActivityHandler.sendMessage(msg);
        }
    }

    /**
     * Row root that keeps its own checked flag and mirrors it into the child checkBox, so the
     * list's choice mode can check whole rows.
     */
    public static class CheckedListItem extends RelativeLayout implements Checkable {
        /** checked flag */
        private boolean mIsChecked = false;

        /**
         * Main constructor
         * 
         * @param context Context
         * @param attrs AttributeSet
         */
        public CheckedListItem(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        /** {@inheritDoc} */
        @Override
        public boolean isChecked() {
            return mIsChecked;
        }

        /** {@inheritDoc} */
        @Override
        public void setChecked(boolean aIsChecked) {
            CheckBox checkBox = (CheckBox) findViewById(R.id.checkBox);
            checkBox.setChecked(aIsChecked);
            mIsChecked = aIsChecked;
        }

        @Override
        public void toggle() {
            setChecked(!mIsChecked);

        }

        /**
         * Get contact's id
         * 
         * @return id
         */
        int getContactId() {
            // Relies on the ViewItemDataTag that newView set on the row.
            return ((ViewItemDataTag) this.getTag()).mId;
        }

    }

    /**
     * Row data kept on each view; mPhotoId changes only in mode 1.
     */
    static final class ViewItemDataTag {
        /** contact id */
        int mId;

        /** photo id */
        int mPhotoId;

        void refresh(Cursor cursor, int mode) {
            mId = cursor.getInt(SMUtils.getIdColumnIndex(cursor, mode));
            if (mode == 1) {
                mPhotoId = cursor.getInt(cursor.getColumnIndex("photo_id"));
            }
        }
    }
}
