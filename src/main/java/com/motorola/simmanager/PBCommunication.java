/*
 * Checks whether the contacts provider already holds a SIM entry as a non-deleted raw contact in a
 * given account. The entry must have a matching display name and the same phone numbers and
 * emails. isContactNameNumMatchFound finds candidate raw contact ids with one Data query, whose
 * sub-selects on raw_contacts filter by deleted flag and account. For each candidate it loads that
 * raw contact's phone and email entity rows and hands them to isDetailsEqual. Numbers are compared
 * with SMUtils.compareNumbers and emails with exact string equality. Name and account values are
 * quoted into the SQL text by convertName and convertEqualCondition.
 */
package com.motorola.simmanager;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;

import com.motorola.simmanager.SIMCommunication.SimPeopleInfo;

import java.util.ArrayList;

class PBCommunication {
		
	/**
	 * Returns true at the first candidate whose numbers and emails both match. It returns false
	 * for a null entry or name, or when no name row matches.
	 */
	static boolean isContactNameNumMatchFound(ContentResolver c, SimPeopleInfo simInfo, String accountName, String accountType){
		
		boolean exists = false;
		
		if( null == simInfo || null == simInfo.mName) {
			return exists;
		}
		
		String convName = convertName(simInfo.mName);

		String name_selection = StructuredName.DISPLAY_NAME + " LIKE '" + convName + "'";

		// A null account becomes "IS NULL", because an "= NULL" comparison is never true in SQL.
		String accountNameCondition = convertEqualCondition(accountName);
		String accountTypeCondition = convertEqualCondition(accountType);

		// The sub-select fragment ties each raw_contacts row to the data row being filtered, and
		// is reused for the deleted, account_name and account_type checks.
		String rawIdEqual_from = " FROM raw_contacts WHERE _id = raw_contact_id";

		Cursor cursor = null;
		try {
			cursor = c.query(Data.CONTENT_URI, new String[] { RawContacts.Data.RAW_CONTACT_ID },
				"mimetype='vnd.android.cursor.item/name'" +
				" AND ((SELECT deleted" + rawIdEqual_from + " ) <> 1)" +
				" AND " + name_selection +
				" AND ((SELECT account_name" + rawIdEqual_from + " ) " + accountNameCondition + ")" +
				" AND ((SELECT account_type" + rawIdEqual_from + " ) " + accountTypeCondition + ")",
				null, null);
			if(null != cursor) {
				if( 0 == cursor.getCount() ) {
					return exists;
				}

				// Null or empty SIM values are dropped so blank slots do not count. A null list
				// stays null, and isDetailsEqual treats that differently from an empty list.
				ArrayList<String> simValidNumbers = getSimValidDetails(simInfo.mPhones);
				ArrayList<String> simValidEmails = getSimValidDetails(simInfo.mEmails);

				cursor.moveToFirst();
				do {
					Long rawContactId = cursor.getLong(0);
					Uri rawContactUri = ContentUris.withAppendedId(RawContacts.CONTENT_URI, rawContactId);
					Uri entityUri = Uri.withAppendedPath(rawContactUri, RawContacts.Entity.CONTENT_DIRECTORY);

					if(isNumbersEqual(c, entityUri, simValidNumbers) && 
						isEmailsEqual(c, entityUri, simValidEmails)) {
						exists = true;
						break;
					}
				} while (!exists && cursor.moveToNext());
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return exists;
	}

	// Doubles every single quote so the name can be used inside an SQL string literal.
	private static String convertName(String contact_name){

		String convName = contact_name;
		StringBuffer convbuffer = null;
		// Each pass copies text up to and including the next quote, then adds a second quote. For
		// example, "O'Neil" yields "O''" followed by the rest, giving "O''Neil".
		while (convName.contains("'")) {
			int index = convName.indexOf("'");
			String tempString = convName.substring(0, index + 1);
			convName = convName.substring(index + 1);
			if(null == convbuffer) {
				convbuffer = new StringBuffer(tempString);
			} else {
				convbuffer.append(tempString);
			}
			convbuffer.append("'");
		}

		if(null == convbuffer) {
			convbuffer = new StringBuffer(convName);
		} else {
			convbuffer.append(convName);
		}

		return convbuffer.toString();
	}

	private static String convertEqualCondition(String s) {
		if(s == null) {
			return "IS NULL";
		}

		return "= '" + s.replace("'", "''") + "'";
	}

	private static ArrayList<String> getSimValidDetails(ArrayList<String> details) {
		ArrayList<String> list = null;
		if( null != details ) {
			list = new ArrayList<String>();
			for( int i = 0; i < details.size(); ++ i ) {
				String detail = details.get(i);
				if( detail != null && detail.length() != 0) {
					list.add(detail);
				}
			}
		}

		return list;
	}

	interface SimDetailCompare {
		boolean Compare(String s1, String s2);
	}

	private static boolean isNumbersEqual(ContentResolver cr, Uri entityUri, ArrayList<String> simValidNumbers) {

		Cursor cursor = null;
		try {
			cursor = cr.query(entityUri,
					new String[] { RawContacts.Entity.DATA_ID, RawContacts.Entity.DATA1},
					RawContacts.Entity.MIMETYPE + " = '" + Phone.CONTENT_ITEM_TYPE+"'",
					null, null);
			return isDetailsEqual(cursor, simValidNumbers, new SimDetailCompare() {
				public boolean Compare(String s1, String s2){
					return SMUtils.compareNumbers(s1, s2);
				}
			});
		}finally {
			if(cursor != null) {
				cursor.close();
			}
		}
	}

	private static boolean isEmailsEqual(ContentResolver cr, Uri entityUri, ArrayList<String> simValidEmails) {
		Cursor cursor = null;
		try {
			cursor = cr.query(entityUri,
					new String[] { RawContacts.Entity.DATA_ID, RawContacts.Entity.DATA1},
					RawContacts.Entity.MIMETYPE + " = '" + Email.CONTENT_ITEM_TYPE+"'",
					null, null);
			return isDetailsEqual(cursor, simValidEmails, new SimDetailCompare() {
				public boolean Compare(String s1, String s2){
					return s1.equals(s2);
				}
			});
		} finally {
			if(cursor != null) {
				cursor.close();
			}
		}
	}

	/**
	 * A null SIM list matches only when the provider returns no rows. Otherwise the row count must
	 * equal the SIM count, and each row's DATA1 must match some SIM value. One SIM value may
	 * satisfy several rows.
	 */
	private static boolean isDetailsEqual(Cursor entityCursor, ArrayList<String> simValidDetails, SimDetailCompare cmp) {
		boolean equal = false;

		if (null == simValidDetails) {
			equal = (null == entityCursor) || (0 == entityCursor.getCount());
			return equal;
		}

		int simValidDetailsCnt = simValidDetails.size();
		if( null == entityCursor || 0 == entityCursor.getCount() ) {
			if(0 == simValidDetailsCnt) {
				equal = true;
			}
		} else if( entityCursor.getCount() == simValidDetailsCnt) {
			entityCursor.moveToFirst();
			do {
				// Rows with a null DATA_ID are skipped here but still count toward the size
				// comparison above.
				if( !entityCursor.isNull(0) ) {
					String detail = entityCursor.getString(1);

					boolean find = false;
					for( int i = 0; i < simValidDetailsCnt; ++ i ) {
						if( cmp.Compare( detail, simValidDetails.get(i) ) ) {
							find = true;
							break;
						}
					}
					if( !find ) {
						return equal;
					}					
				}
			} while (entityCursor.moveToNext());
			equal = true;
		}
		return equal;
	}

}
