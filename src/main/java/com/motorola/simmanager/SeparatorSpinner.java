/*
 * A Spinner whose click opens an AlertDialog single-choice list instead of the default popup. The
 * list is built from a DropdownAdapter wrapping the spinner's own adapter. Rows are drawn with the
 * wrapped adapter's dropdown views, while row enabling is read from the spinner's adapter cast to
 * ListAdapter, so that adapter must implement ListAdapter. At most one dialog is tracked:
 * performClick replaces any showing one, and dismiss closes it and drops the builder.
 */
package com.motorola.simmanager;

import android.app.AlertDialog;
import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;

public class SeparatorSpinner extends Spinner {

	private CharSequence mDropdownTitle = null;
	private AlertDialog.Builder mBuilder = null;
	private AlertDialog mDialog = null;
	
	public SeparatorSpinner(Context context) {
		super(context);
	}

	public SeparatorSpinner(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SeparatorSpinner(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public ListAdapter getDropdownAdapter() {
		return (ListAdapter)getAdapter();
	}
	
	@Override
	public boolean performClick() {
		
		Context context = getContext();
	
		// A fresh wrapper on each click picks up whatever adapter is set at that moment.
		ListAdapter adapter = new DropdownAdapter(getAdapter());
		mBuilder = new AlertDialog.Builder(context);
		
        if (mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
            mDialog = null;
        }
        
		if (mDropdownTitle != null) {
			mBuilder.setTitle(mDropdownTitle);
		}
        
        // The current selection is pre-checked, and the spinner itself is the click listener, so
        // picking a row goes through Spinner's DialogInterface.OnClickListener handling.
        mDialog = mBuilder.setSingleChoiceItems(adapter, getSelectedItemPosition(), this).show();
		
		// super.performClick is not called, so the default popup never opens; true reports the
		// click as handled.
		return true;
	}
	
	public void setTitle(CharSequence title) {
		mDropdownTitle = title;
	}
	
    public void dismiss() {
        // Reset the dialog and builder to null when dismissing
        if (mDialog != null && mDialog.isShowing()) {
	        mDialog.dismiss();
            mDialog = null;
        }
        
        if (mBuilder != null) {
            mBuilder = null;
        }
    }
    
	/**
	 * Presents the wrapped SpinnerAdapter as a ListAdapter for the dialog; a null wrapped adapter
	 * gives an empty list.
	 */
	private class DropdownAdapter implements ListAdapter, SpinnerAdapter {

		private SpinnerAdapter mDropdownAdapter;
		
		public DropdownAdapter(SpinnerAdapter dropdownAdapter) {
			mDropdownAdapter = dropdownAdapter;
		}
		
		public int getCount() {
			return mDropdownAdapter == null ? 0 : mDropdownAdapter.getCount();
		}

		public Object getItem(int position) {
			return mDropdownAdapter == null ? null : mDropdownAdapter.getItem(position);
		}

		public long getItemId(int position) {
			return mDropdownAdapter == null ? -1 : mDropdownAdapter.getItemId(position);
		}

		/**
		 * A single view type for all rows lets the dialog's list recycle any row view for any
		 * position.
		 */
		public int getItemViewType(int position) {
			return 0;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			return getDropDownView(position, convertView, parent);
		}

		public int getViewTypeCount() {
			return 1;
		}

		public boolean hasStableIds() {
			return mDropdownAdapter != null && mDropdownAdapter.hasStableIds();
		}

		public boolean isEmpty() {
			return getCount() == 0;
		}

		public void registerDataSetObserver(DataSetObserver observer) {
			if (mDropdownAdapter != null) {
				mDropdownAdapter.registerDataSetObserver(observer);
			}
		}

		public void unregisterDataSetObserver(DataSetObserver observer) {
			if (mDropdownAdapter != null) {
				mDropdownAdapter.unregisterDataSetObserver(observer);
			}
		}

		/**
		 * Enabled state comes from the spinner's adapter rather than the wrapped field, so rows it
		 * reports as disabled cannot be chosen in the dialog.
		 */
		public boolean areAllItemsEnabled() {
			return getDropdownAdapter().areAllItemsEnabled();
		}

		public boolean isEnabled(int position) {
			return getDropdownAdapter().isEnabled(position);
		}

		public View getDropDownView(int position, View convertView, ViewGroup parent) {
			return mDropdownAdapter == null ? null : mDropdownAdapter.getDropDownView(position, convertView, parent);
		}
    	
    }
}
