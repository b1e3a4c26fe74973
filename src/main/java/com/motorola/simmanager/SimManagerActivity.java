/*
 * A main menu listing three SIM actions, each row a title plus description. When a SIM is present,
 * a click launches the matching screen by intent action. The row order built in onCreate must
 * match COPY_FROM_SIM, COPY_TO_SIM and DELETE_FROM_SIM, because onListItemClick maps the clicked
 * position straight onto these constants.
 */
package com.motorola.simmanager;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SimManagerActivity extends ListActivity {

	private static final String TITLE = "Title";
	private static final String COMMENT = "Comment";

	static final int COPY_FROM_SIM = 0;
	static final int COPY_TO_SIM = 1;
	static final int DELETE_FROM_SIM = 2;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_menu);

		// Text ids pass through SimManagerApp.getStringOverlaidResourceId, which relies on the
		// instance set in SimManagerApp.onCreate, so an overlaid string replaces the default where
		// one exists.
		setTitle(SimManagerApp.getStringOverlaidResourceId(R.string.main_menu_title));

		List<HashMap<String, String>> options = new ArrayList<HashMap<String, String>>();
		HashMap<String, String> map = new HashMap<String, String>();
		map.put(TITLE, getString(SimManagerApp
				.getStringOverlaidResourceId(R.string.main_menu_import_from_sim_card)));
		map.put(COMMENT, getString(SimManagerApp
				.getStringOverlaidResourceId(R.string.main_menu_import_from_sim_card_text)));
		// Added first, so the import row sits at position 0, matching COPY_FROM_SIM.
		options.add(map);
		map = new HashMap<String, String>();
		map.put(TITLE, getString(SimManagerApp
				.getStringOverlaidResourceId(R.string.main_menu_export_to_sim_card)));
		map.put(COMMENT, getString(SimManagerApp
				.getStringOverlaidResourceId(R.string.main_menu_export_to_sim_card_text)));
		options.add(map);
		map = new HashMap<String, String>();
		map.put(TITLE, getString(SimManagerApp
				.getStringOverlaidResourceId(R.string.main_menu_delete_from_sim_card)));
		map.put(COMMENT, getString(SimManagerApp
				.getStringOverlaidResourceId(R.string.main_menu_delete_from_sim_card_text)));
		options.add(map);

		// Each map's TITLE and COMMENT values fill main_menu_option and main_menu_option_text, in
		// that order.
		ListAdapter sa = new SimpleAdapter(this, options,
				R.layout.main_menu_list_item, new String[] { TITLE, COMMENT },
				new int[] { R.id.main_menu_option, R.id.main_menu_option_text });
		setListAdapter(sa);
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// SIM presence is checked on every click, so no action screen opens without a card; the
		// alert is shown instead.
		if (SIMCommunication.isSIMPresent(this) == false) {
			showNoSIMDialog();
		} else {
			if (position == COPY_TO_SIM) {
				// copy to SIM
				Intent i = new Intent("com.motorola.android.simmanager.ACTION_EXPORT");
				startActivity(i);
			} else if (position == COPY_FROM_SIM) {
				// copy from SIM
				Intent i = new Intent("com.motorola.android.simmanager.ACTION_IMPORT");
				startActivity(i);
			} else {
				// delete from Sim
				Intent i = new Intent("com.motorola.android.simmanager.ACTION_DELETE");
				startActivity(i);
			}
		}
	}

	private void showNoSIMDialog() {
		AlertDialog.Builder alt_bld = new AlertDialog.Builder(this);
		alt_bld.setTitle(SimManagerApp
				.getStringOverlaidResourceId(R.string.title_alert_sim));
		alt_bld.setMessage(SimManagerApp
				.getStringOverlaidResourceId(R.string.text_no_sim_card));
		alt_bld.setIcon(R.drawable.ic_dialog_alert);
		// The OK button only closes the alert, leaving the user on the menu.
		alt_bld.setNeutralButton(R.string.button_ok,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
					}
				});
		alt_bld.show();
	}

}
