package com.motorola.simmanager;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.Iterator;

class SIMCommunication {
	static final Uri URI_ADN = Uri.parse("content://icc/adn"); 
	public static final String[] COL_NUMBER_EXT = {"number", "number2", "number3"}; 
	public static final String[] COL_EMAIL_EXT = {"emails", "emails2"};
	/**
	 * Number of phone columns createContactInSim fills; it must not exceed COL_NUMBER_EXT's three
	 * entries.
	 */
	private static int PHONE_NUMBER_COUNT = 1;
	/**
	 * Number of email columns filled; it must not exceed COL_EMAIL_EXT's two entries.
	 */
	private static int EMAIL_COUNT = 0;
	private static boolean bInited = false;
	public static final String[] SIM_PROJECTION = new String[] {"name", "number", "_id"};
	public static final String[] USIM_PROJECTION = new String[] {"name", "number", "number2", "emails", "_id"};
	private static String[] mProjection = SIM_PROJECTION;
    
	static Cursor getAllContactsFromSIM(ContentResolver resolver) {
		Cursor cursor = resolver.query(URI_ADN, mProjection, null, null, null);
		// An empty result is closed and turned into null, so callers only need a null check for
		// "no contacts".
		if ((cursor != null) && (cursor.getCount() == 0)) {
			cursor.close();
			cursor = null;
		}
		return cursor;
	}
	
	static boolean saveContactToSIM(
            ContentResolver resolver, String name, String number) {
		// Skipped inputs count as success: a null number, a number containing NO_PHONE_NUMBER, or
		// one whose extracted form is empty. The method returns false only when insert returns
		// null.
		boolean success = true;
		Uri uri;

		// ignore "No phone number", which mean we don't load it if we do not
		// have phone number
		if ((number != null) && (!number.contains("NO_PHONE_NUMBER"))) {      
			String newNumber = SMUtils.extractDigits(number);
			if (newNumber.equals("")) {
                SMUtils.logi("don't store, number is empty");
				return success;
			}
			// name must be non-null here; it is trimmed and then cut to 14 characters before
			// storing under the tag column.
			String newName = checkSIMName(name.trim());
			ContentValues cv = new ContentValues();
			cv.put("tag", newName);
			cv.put("number", newNumber);
			uri = resolver.insert(URI_ADN, cv);
			if (uri == null) {
                SMUtils.logw("insert(URI_SIM) failed!!!");
                SMUtils.logi("Name Store failed:" + newName);
                SMUtils.logi("Number Store failed:" + newNumber);
                success = false;
                return success;
			}
		} 		   		
		return success;
	}
	
	static boolean deleteContactFromSIM(
	        ContentResolver resolver, String name, String number, String email) {
		boolean ret = false;

		// A null or empty field is replaced with the two-character literal '' before being
		// concatenated into the selection.
		String sName = null, sNumber = null, sEmail = null;
		if (name == null || name.length() == 0) {
			sName = "''";
		} else {
			sName = name;
		}
		if (number == null || number.length() == 0) {
			sNumber = "''";
		} else {
			sNumber = number;
		}		
		if (email == null || email.length() == 0) {
			sEmail = "''";
		} else {
			sEmail = email;
		}
		// With the USIM feature on, the email column is also part of the delete selection. The
		// result is true when at least one row is deleted.
		if (SMUtils.FTR_35420_USIM_IMPORT_EXPORT) {
			int result = resolver.delete(URI_ADN, "tag=" + sName + "AND" + "number=" + sNumber + "AND" + "emails=" + sEmail, null);
			if (result > 0) {
				ret = true;
			}
		} else {
			int result = resolver.delete(URI_ADN, 
			        "tag=" + sName + "AND" + "number=" + sNumber, null);
			if (result > 0) {
				ret = true;
			}
		}
		if (ret != true) {
            SMUtils.logi("Name delete failed:" + sName);
            SMUtils.logi("Number to Delete:" + number);
            SMUtils.logi("Email to Delete:" + email);
		}

		return ret;
	}	

    static boolean isSIMPresent(Context ctx) {
        TelephonyManager tm = (TelephonyManager) ctx.getApplicationContext().getSystemService(
                Context.TELEPHONY_SERVICE);
        int simState = tm.getSimState();
        // Any state other than SIM_STATE_ABSENT counts as present, including unknown or locked
        // states.
        return simState != TelephonyManager.SIM_STATE_ABSENT;
    }
    
    public static String checkSIMName(String name) {
        String newName = name;
        // Keeps the first 14 characters; for example, a 20-character name becomes its first 14.
        // Null, empty or shorter names are returned unchanged.
        if (name != null && name.length() != 0 && name.length() > 14) {
            newName = name.substring(0, 14);
        }
		return newName;
    }
    
    public static String truncateSIMName(String name, int maxLen) {
        String newName = name;
        if (name != null && name.length() != 0 && name.length() > maxLen) {
            newName = name.substring(0, maxLen);
        }
		return newName;        
    }
    
    public static void initialize(Context context) {
    	// Later calls only log, so counts and projection are fixed by the first call in the
    	// process.
    	if (bInited) {
    		Log.v("SIMCommunication", "Already initialized! " + PHONE_NUMBER_COUNT + "," + EMAIL_COUNT);
    		return;
    	}
        if (SMUtils.FTR_35420_USIM_IMPORT_EXPORT) {
        	mProjection = USIM_PROJECTION;
        }
        // The flag is set before the counts are read, so values are read only on the first call.
        bInited = true;
        
        // Each count is read from resources only when its system property is exactly "true";
        // otherwise the defaults of one number and no email stay.
        if (SMSystemProperties.get("gsm.mot.usim.support.anr").equals("true")) {
        	PHONE_NUMBER_COUNT = context.getResources().getInteger(
        	        SimManagerApp.getIntegerOverlaidResourceId(
        	                R.integer.feature_35420_phone_number_count));
        }
        if (SMSystemProperties.get("gsm.mot.usim.support.email").equals("true")) {       	
        	EMAIL_COUNT = context.getResources().getInteger(
        	        SimManagerApp.getIntegerOverlaidResourceId(
        	                R.integer.feature_35420_email_count));
        }
        Log.v("SIMCommunication", "init SIM Card settings: Supported Phone Count: " + PHONE_NUMBER_COUNT + ", Supported Email Count: " + EMAIL_COUNT);
    }
    
    public static int getPhoneNumberCount() {
    	return PHONE_NUMBER_COUNT;
    }
    
    public static int getEmailCount() {
    	return EMAIL_COUNT;
    }
    
    public static class SimPeopleInfo {
        public String mName;
        public ArrayList<String> mPhones;
        public ArrayList<String> mEmails;
        @Override
        public String toString() {
            String str = "Name:" + mName;
            for (String num : mPhones) {
                str += " Number:" + num;
            }
            for (String email : mEmails) {
                str += " Email:" + email;
            }
            return str;
        }
        
        /**
         * Returns true when names match (both null counts as a match) and info's phones and emails
         * are each found here. Each non-empty phone in info must equal, after
         * SMUtils.extractDigits, the normalized form of some phone here. Each non-empty email in
         * info must exactly equal an email here, but reaching an empty email here before a match
         * fails the check.
         */
        public boolean contain(SimPeopleInfo info) {
            boolean result = false;

            if (info != null && TextUtils.equals(mName, info.mName)) {
                // The check goes on only if this entry has a phone list or info has no phones; the
                // email condition works the same way.
                if (mPhones != null || info.mPhones == null || info.mPhones.isEmpty()) {
                    if (mEmails != null || info.mEmails == null || info.mEmails.isEmpty()) {

                        if (info.mPhones != null) {
                            Iterator<String> iter = info.mPhones.iterator();
                            while (iter.hasNext()) {
                                String infoNum = iter.next();
                                boolean foundNum = false;
                                infoNum = SMUtils.extractDigits(infoNum);

                                if (infoNum != null && infoNum.length() != 0)
                                {
                                    Iterator<String> iter2 = mPhones.iterator();
                                    while (iter2.hasNext()) {
                                        String num = iter2.next();
                                        num = SMUtils.extractDigits(num);
                                        if (num != null && num.length() != 0)
                                        {                                                                                   
                                            if (infoNum.equals(num)) {
                                                foundNum = true;
                                                break;
                                            }
                                        } else {
                                            continue;
                                        }
                                    }
                                    if (!foundNum) {
                                        return result;
                                    }
                                }
                            }
                        }

                        if (info.mEmails != null) {
                            Iterator<String> iter = info.mEmails.iterator();
                            while (iter.hasNext()) {
                                String infoEmail = iter.next();
                                boolean foundEmail = false;                                
                                if (infoEmail != null && infoEmail.length() != 0)
                                {
                                    Iterator<String> iter2 = mEmails.iterator();
                                    while (iter2.hasNext()) {
                                        String email = iter2.next();
                                        if (email != null && email.length() != 0)
                                        {                                                
                                            if (infoEmail.equals(email)) {
                                                foundEmail = true;
                                                break;
                                            }
                                        } else {
                                            return result;
                                        }
                                    }
                                    if (!foundEmail) {
                                        return result;
                                    }
                                }
                            }
                        }                    
                        result = true;
                    }
                }
            }

            return result;
        }
    }
    
    /**
     * Works on a copy, so the caller's list is not changed. Only leading null or empty entries are
     * removed: for example, {"", null, "123", ""} becomes {"123", ""}. A null list gives a new
     * empty list.
     */
    private static ArrayList<String> trimLeadingEmptyString(ArrayList<String> src) {
        ArrayList<String> newList = null;
        if (src == null)
            return new ArrayList<String>();
        else
            newList = (ArrayList<String>)src.clone();

        while (newList.size() > 0 && (TextUtils.isEmpty(newList.get(0))))
            newList.remove(0);
        return newList;
    }
    
    /**
     * Returns false without inserting when the name is null or empty. Otherwise it inserts one row
     * and returns whether insert returned a non-null URI.
     */
    public static boolean createContactInSim(ContentResolver resolver, SimPeopleInfo info) {
        boolean ret = false;
        // Leading blanks are removed first so the first real number fills the number column. For
        // example, {"", "5551"} puts 5551 in number rather than number2.
        ArrayList<String> numbers = trimLeadingEmptyString(info.mPhones);
        ArrayList<String> emails = trimLeadingEmptyString(info.mEmails);
        if (TextUtils.isEmpty(info.mName))
            return ret;
        
        ContentValues cv = new ContentValues();
        cv.put("tag", info.mName);       

        int i;
    	// Every configured column is written, with a blank value when there is no entry for it.
    	// Extra numbers or emails beyond the counts are dropped.
    	for (i = 0; i < PHONE_NUMBER_COUNT; i++) {	
    		if (numbers.size() > i && !TextUtils.isEmpty(numbers.get(i))) {
    			cv.put(COL_NUMBER_EXT[i], SMUtils.extractDigits(numbers.get(i)));
    		} else {
    			cv.put(COL_NUMBER_EXT[i], "");
    		}
    	}
    	
    	// for USIM, we need put emails
    	for (i = 0; i < EMAIL_COUNT; i++) {
    		if (emails.size() > i && !TextUtils.isEmpty(emails.get(i))) {
    			cv.put(COL_EMAIL_EXT[i], emails.get(i));
    		} else {
    			cv.put(COL_EMAIL_EXT[i], "");
    		}
    	}
        
        Uri uri = resolver.insert(URI_ADN, cv);
        ret = uri != null;
        
        return ret;
    }
}
