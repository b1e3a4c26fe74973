/*
 * Static helpers for the SIM manager: logging under one tag, cursor column lookups that vary with
 * a phoneType argument, normalizing and comparing contact names and phone numbers, trimming a
 * two-character suffix from SIM names, and loading contact photos from the BlurContacts package by
 * reflection. The photo path keeps process-wide state. Each invokeLoadContactPhoto overload lazily
 * calls initBlurContactsIdentityMethods. That call either caches the found method or records a
 * failure, and the outcome is kept for the life of the process. The one mutable flag is written
 * through setFeature35420On and read from the field directly.
 */
package com.motorola.simmanager;

import android.content.ContentUris;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.telephony.PhoneNumberUtils;
import android.util.Log;

import java.lang.reflect.Method;

/**
 * Class that contains static utility methods.
 */
class SMUtils {

	static final String TAG = "SimManager";
	
	/**
	 * With DBG true, logi always writes; setting it false silences only info logs, since loge and
	 * logw never check it.
	 */
	private static final boolean DBG = true;

	/**
	 * Package-private and not final, so setFeature35420On or other code in the package can flip it
	 * at run time.
	 */
	static boolean FTR_35420_USIM_IMPORT_EXPORT = false;

	static void setFeature35420On(boolean on) {
		FTR_35420_USIM_IMPORT_EXPORT = on;
	}

	static void logi(String log) {
		if (!DBG)
			return;
		Log.i(TAG, log);
	}

	static void loge(String log) {
		Log.e(TAG, log);
	}

	static void logw(String log) {
		Log.w(TAG, log);
	}

	/**
	 * Both branches resolve "_id", so phoneType does not change the result; Cursor.getColumnIndex
	 * yields -1 when the cursor lacks the column.
	 */
	static int getIdColumnIndex(Cursor cur, int phoneType) {
		int idColumnIndex = 0;

		if (phoneType == 1) { // create a new one
			idColumnIndex = cur.getColumnIndex("_id");
		} else { // update an existing one
			idColumnIndex = cur.getColumnIndex("_id");
		}
		return idColumnIndex;
	}

	/**
	 * phoneType 1 reads the "display_name" column and any other value reads "name"; the 0
	 * initializer is always overwritten.
	 */
	static int getNameColumnIndex(Cursor cur, int phoneType) {

		int nameColumnIndex = 0;

		if (phoneType == 1) { // create a new one
			nameColumnIndex = cur.getColumnIndex("display_name");
		} else { // update an existing one
			nameColumnIndex = cur.getColumnIndex("name");
		}
		return nameColumnIndex;

	}

	/**
	 * For phoneType 1 this returns -1 without touching the cursor, the same value getColumnIndex
	 * gives for a missing column, so callers need only one check.
	 */
	static int getPhoneColumnIndex(Cursor cur, int phoneType) {

		int phoneColumnIndex = -1;
		
		if (phoneType != 1) { // update an existing one (USIM)
			phoneColumnIndex = cur.getColumnIndex("number");
		}
		return phoneColumnIndex;
	}

	/**
	 * Mirror of getPhoneColumnIndex: "identity" is looked up only for phoneType 1, otherwise -1.
	 */
	static int getIdentityColumnIndex(Cursor cur, int phoneType) {
		int identityColumnIndex = -1;

		if (phoneType == 1) {
			identityColumnIndex = cur.getColumnIndex("identity");
		}
		return identityColumnIndex;
	}

	/**
	 * Same column as getNameColumnIndex for phoneType 1; other types get -1 instead of "name".
	 */
	static int getDisplayNameColumnIndex(Cursor cur, int phoneType) {

		int displayNameColumnIndex = -1;

		if (phoneType == 1) { // create a new one
			displayNameColumnIndex = cur.getColumnIndex("display_name");
		}
		return displayNameColumnIndex;
	}

	/**
	 * Keeps only characters PhoneNumberUtils treats as non-separators (digits and dialable symbols
	 * such as '+', '*', '#'), so "+1 (555) 123-4567" becomes "+15551234567"; null yields null, and
	 * a string of only separators yields "".
	 */
	static String extractDigits(String number) {
		String phoneNumber;

		if (number == null) {
			phoneNumber = null;
		} else {
			int len = number.length();
			StringBuilder ret = new StringBuilder(len);

			for (int i = 0; i < len; i++) {
				char c = number.charAt(i);
				if (PhoneNumberUtils.isNonSeparator(c)) {
					ret.append(c);
				}
			}

			phoneNumber = ret.toString();
		}

		return phoneNumber;
	}

	/**
	 * Compare two names, ignoring case and whitespace differences
	 * 
	 * @param name1
	 * @param name2
	 * @return true if name1 == name2
	 */
	static boolean compareNames(String name1, String name2) {
		boolean result = true;

		// A SIM record may have no name; it equals only another missing name.
		if (name1 == null || name2 == null) {
			return name1 == name2;
		}
		// Upper-casing both makes the token comparison case-insensitive, and splitting on runs of
		// whitespace turns "ann   lee" and "ANN LEE" into the same ["ANN", "LEE"].
		name1 = name1.toUpperCase();
		name2 = name2.toUpperCase();

		String []splitted1 = name1.split("\\s+");
		String []splitted2 = name2.split("\\s+");
		
		// Different token counts can never match, so tokens are compared only when the lengths
		// agree, stopping at the first mismatch.
		if (splitted1.length != splitted2.length) {
			result = false;
		} else {
			for (int i = 0; i < splitted1.length; i++) {
				if (splitted1[i].equals(splitted2[i]) == false) {
					result = false;
					break;
				}
			}
		}
		
		// Logs the upper-cased forms, not the caller's originals.
		logi("compareNames(" + name1 + ", " + name2 + ")=" + result);

		return result;
	}

	/**
	 * Strips separators with extractDigits, then drops one leading "+1" or, failing that, one
	 * leading "1" from each side before an exact compare. So "+1 555-1234" and "15551234" both
	 * become "5551234" and match, while "+44..." keeps its prefix. Both arguments must be
	 * non-null, since extractDigits passes null through and startsWith is then called on it.
	 */
	static boolean compareNumbers(String number1, String number2) {
		String digits1 = extractDigits(number1);
		String digits2 = extractDigits(number2);

		// Remove 1 or +1
		if (digits1.startsWith("+1")) {
			digits1 = digits1.substring(2);
		} else if (digits1.startsWith("1")) {
			digits1 = digits1.substring(1);
		} 
		// Remove 1 or +1
		if (digits2.startsWith("+1")) {
			digits2 = digits2.substring(2);
		} else if (digits2.startsWith("1")) {
			digits2 = digits2.substring(1);
		} 

		return digits1.equals(digits2);
	}

	/**
	 * When the text after the last ':' is exactly two characters, cuts the final three characters
	 * (colon plus suffix): "Ann:01" becomes "Ann" and "a:b:cd" becomes "a:b". "Ann", "Ann:1" and
	 * null come back unchanged.
	 */
	static String removeSimNameColon(String str) {

		if (str == null) {
			return null;
		}

		String[] temp = str.split(":");

		if (temp.length < 2) {
			return str;
		} else {
			if (temp[temp.length - 1].length() == 2) {
				// only remove the last colon
				return str.substring(0, str.length() - 3);
			}
			return str;
		}
	}
	
    /**
     * Loads a contact photo through the BlurContacts Identity class, which is
     * looked up by reflection when the BlurContacts package is installed.
     * Returns null when no photo can be loaded.
     **/

	private static final String BLUR_CONTACTS_PACKAGE_NAME = "com.motorola.blur.contacts";
	/**
	 * Uses the '$' binary name because Identity is nested in BlurContacts, which is the form
	 * ClassLoader.loadClass expects.
	 */
	private static final String BLUR_CONTACTS_IDENITY_CLASS_NAME = "android.provider.BlurContacts$Identity";
	private static final String BLUR_CONTACTS_LOAD_PHOTO_METHOD_NAME = "loadContactPhoto";

    public static final Uri BLUR_IDENTITY_URI = Uri.parse("content://all_contacts/identity");
    public static final String IDENTITY = "identity";
    public static final String DISPLAY_NAME = "display_name";
    public static final String IDENTITY_NAME = "identity_name";
    public static final String PHONE = "primary_phone";
    public static final String CONTENT_DIR_MEMBERS = "identity_members";
    
    // Only init once. If failed, do not re-init.
    private static Method sLoadContactPhotoMethod = null;
    private static boolean sInitLoadContactPhotoMethodFailed = false;

    /**
     * Every early exit sets the failure flag, so after one failed attempt no retry happens and
     * each invokeLoadContactPhoto call returns null at once.
     */
    private static void initBlurContactsIdentityMethods(Context context) {
        if (sInitLoadContactPhotoMethodFailed) {
            return;
        }
        
        // Already resolved by an earlier call, so the reflection work is skipped.
        if (sLoadContactPhotoMethod != null) {
            return;
        }

        try {
            Class<?> cls;
            String clsName = BLUR_CONTACTS_IDENITY_CLASS_NAME;
            Context blurContext;
            ClassLoader loader;
            Method[] methods;
            // That package's code runs in this process, so it is loaded only when the package is
            // signed with this app's certificate.
            if (context.getPackageManager().checkSignatures(context.getPackageName(),
                    BLUR_CONTACTS_PACKAGE_NAME) != PackageManager.SIGNATURE_MATCH) {
                sInitLoadContactPhotoMethodFailed = true;
                return;
            }
            // CONTEXT_INCLUDE_CODE lets the returned context's class loader load that package's
            // classes; a missing package throws, and the catch below records that as a failure.
            blurContext = context.createPackageContext(BLUR_CONTACTS_PACKAGE_NAME,
                    Context.CONTEXT_IGNORE_SECURITY|Context.CONTEXT_INCLUDE_CODE
            );
            if (blurContext == null) {
                sInitLoadContactPhotoMethodFailed = true;
                return;
            }
            loader = blurContext.getClassLoader();
            if (loader == null) {
                sInitLoadContactPhotoMethodFailed = true;
                return;
            }
            cls = loader.loadClass(clsName);
            if (cls == null) {
                sInitLoadContactPhotoMethodFailed = true;
                return;
            }

            // Takes the first declared method with the expected name whatever its parameters; the
            // parameter count is checked only when it is invoked.
            methods = cls.getDeclaredMethods();
            for (int i=0; i < methods.length; i++) {
                if (sLoadContactPhotoMethod == null
                        && methods[i].getName().equals(BLUR_CONTACTS_LOAD_PHOTO_METHOD_NAME)) {
                    sLoadContactPhotoMethod = methods[i];
                    break;
                }
            }
            if (sLoadContactPhotoMethod == null) {
                sInitLoadContactPhotoMethodFailed = true;
                return;
            }

        } catch (Exception ex) {
            // Any lookup or reflection exception also marks the failure permanently.
            Log.e(TAG, "initBlurContactsIdentityMethods(): Exception " + ex.toString());
            sInitLoadContactPhotoMethodFailed = true;
            return;
        }
    }

    /**
     * Calls the cached method statically (null receiver) with the context, the identity URI, 0 and
     * null placeholders sized to its arity. 4 and 6 parameters get matching lists, and 5 or any
     * other count gets the five-argument list. Any invocation error, including a mismatched arity,
     * is logged and yields null.
     */
    public static Bitmap invokeLoadContactPhoto(Context context, long currIdentity) {
        Bitmap bmp = null;
        int params_count = 0;
        
        if (sLoadContactPhotoMethod == null) {
            initBlurContactsIdentityMethods(context);
            if (sLoadContactPhotoMethod == null) {
                return null;
            }
        }

        Uri identityUri = ContentUris.withAppendedId(BLUR_IDENTITY_URI, currIdentity);

        try {
            params_count = sLoadContactPhotoMethod.getParameterTypes().length;
            // The method signature differs between BlurContacts versions
            switch (params_count) {
            case 4:
                bmp = (Bitmap) sLoadContactPhotoMethod.invoke(null, context, identityUri, 0, null);
                break;
            case 6:
                bmp = (Bitmap) sLoadContactPhotoMethod.invoke(null, context, identityUri, 0, null, null, false);
                break;
            case 5:
            default:
                bmp = (Bitmap) sLoadContactPhotoMethod.invoke(null, context, identityUri, 0, null, null);
                break;
            }
        } catch (Exception ex) {
            Log.e(TAG, "[invokeLoadContactPhoto] Exception " + ex.toString());
            bmp = null;
        }

        return bmp;
    }

    /**
     * Same lazy init and arity dispatch as the long overload, but the caller supplies the complete
     * identity URI instead of an id.
     */
    public static Bitmap invokeLoadContactPhoto(Context context, Uri identityUri) {
        Bitmap bmp = null;
        int params_count = 0;
        
        if (sLoadContactPhotoMethod == null) {
            initBlurContactsIdentityMethods(context);
            if (sLoadContactPhotoMethod == null) {
                return null;
            }
        }

        try {
            params_count = sLoadContactPhotoMethod.getParameterTypes().length;
            // The method signature differs between BlurContacts versions
            switch (params_count) {
            case 4:
                bmp = (Bitmap) sLoadContactPhotoMethod.invoke(null, context, identityUri, 0, null);
                break;
            case 6:
                bmp = (Bitmap) sLoadContactPhotoMethod.invoke(null, context, identityUri, 0, null, null, false);
                break;
            case 5:
            default:
                bmp = (Bitmap) sLoadContactPhotoMethod.invoke(null, context, identityUri, 0, null, null);
                break;
            }
        } catch (Exception ex) {
            Log.e(TAG, "[invokeLoadContactPhoto] Exception " + ex.toString());
            bmp = null;
        }

        return bmp;
    }
}
