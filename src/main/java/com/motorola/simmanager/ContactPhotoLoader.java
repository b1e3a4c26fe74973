package com.motorola.simmanager;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.Data;
import android.widget.ImageView;

/**
 * Shows a contact's photo, read from its data row off the main thread, or the default image when
 * it has none. The view's tag holds the photo id asked for last, so a recycled row never gets an
 * older row's photo.
 */
class ContactPhotoLoader {
    private final Context mContext;
    private final int mDefaultResourceId;
    private volatile boolean mStopped = false;

    ContactPhotoLoader(Context context, int defaultResourceId) {
        mContext = context;
        mDefaultResourceId = defaultResourceId;
    }

    void loadPhoto(final ImageView view, final int photoId) {
        view.setTag(photoId);
        view.setImageResource(mDefaultResourceId);
        if (photoId == 0 || mStopped) {
            return;
        }
        new UserTask<Void, Void, Bitmap>() {
            @Override
            protected Bitmap doInBackground(Void... params) {
                return mStopped ? null : readPhoto(photoId);
            }

            @Override
            protected void onPostExecute(Bitmap photo) {
                if (!mStopped && photo != null && Integer.valueOf(photoId).equals(view.getTag())) {
                    view.setImageBitmap(photo);
                }
            }
        }.execute();
    }

    /** Photos still being read are dropped. */
    void stop() {
        mStopped = true;
    }

    private Bitmap readPhoto(int photoId) {
        Cursor c = mContext.getContentResolver().query(Data.CONTENT_URI, new String[] { Photo.PHOTO },
                Data._ID + "=?", new String[] { String.valueOf(photoId) }, null);
        try {
            if (c == null || !c.moveToFirst() || c.isNull(0)) {
                return null;
            }
            byte[] data = c.getBlob(0);
            return BitmapFactory.decodeByteArray(data, 0, data.length);
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }
}
