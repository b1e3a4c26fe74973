/*
 * Moves contact data between the Android contacts provider and SIM-shaped records.
 * getAllContactsForIdentity and getAllContactsByContactId walk every raw contact of one aggregate
 * contact id and collect its phone numbers, and the second also collects emails. Each result
 * carries the aggregate display name from queryContactDisplayName, optionally truncated for the
 * SIM. The first returns one cursor row per number, and the second packs values into SimPeopleInfo
 * records sized by the SIM's per-entry phone and email capacity. The saveContactToPB overloads
 * work the other way: they insert a raw contact first, then apply one batch of name, phone and
 * email data rows that reference its new id.
 */
package com.motorola.simmanager;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.util.Log;

import com.motorola.simmanager.SIMCommunication.SimPeopleInfo;

import java.util.ArrayList;

public class PBUtils {

	private static boolean DBG = false;
	private static String TAG = "PBUtils";
	
	/**
	 * Returns null when the contact has no raw contacts. If raw contacts exist but hold no
	 * numbers, it returns an empty cursor. The display name is looked up again for each raw
	 * contact that has data rows.
	 */
	public static Cursor getAllContactsForIdentity(ContentResolver c, int id, Context ctx, boolean truncated, int maxNameLength ) {
				
        Cursor person = c.query(Utils.getUnRestrictedUri(RawContacts.CONTENT_URI),new String[] {  Contacts._ID },
                RawContacts.CONTACT_ID+ " LIKE '" +id+ "'",null, null);

        MatrixCursor cur = new MatrixCursor (new String[] { Contacts.DISPLAY_NAME,
                                                        "phone_number"});
        
        if ((null != person) && (0 != person.getCount())){

            // RawContacts._ID and the projected Contacts._ID are both the "_id" column, so this
            // index finds the projected column.
            int columnRawIdIndex = person.getColumnIndex(RawContacts._ID);

        	person.moveToFirst();
        	
        	do{
        		Long rawContactId = person.getLong(columnRawIdIndex);
        		Uri rawContactUri = ContentUris.withAppendedId(RawContacts.CONTENT_URI, rawContactId);
        		Uri entityUri = Uri.withAppendedPath(rawContactUri, RawContacts.Entity.CONTENT_DIRECTORY);

        		// Structured name rows are requested along with phone rows, but only phone rows
        		// are kept below.
        		Cursor entityCursor = c.query(entityUri,
        		        new String[] { RawContacts.Entity.DATA_ID, RawContacts.Entity.MIMETYPE, RawContacts.Entity.DATA1},
        		        RawContacts.Entity.MIMETYPE + "=\"" + StructuredName.CONTENT_ITEM_TYPE+"\"" + " OR " + RawContacts.Entity.MIMETYPE + "=\"" + Phone.CONTENT_ITEM_TYPE+"\"",
        		        null, null);
                //get all data for this row
                if((null != entityCursor)&&(0 != entityCursor.getCount())) {
              
                    entityCursor.moveToFirst();
        			
        			int mimeTypeIndex = entityCursor.getColumnIndex(RawContacts.Entity.MIMETYPE);
        		    int dataIndex = entityCursor.getColumnIndex(RawContacts.Entity.DATA1);


                    ArrayList <String> numberlist = new ArrayList<String>();

                    do{
           				// A null DATA_ID marks the placeholder row the entity view gives for a raw
           				// contact with no data rows.
           				if (!entityCursor.isNull(0)) {
           					String mimeType = entityCursor.getString(mimeTypeIndex);
           					if (mimeType.equals(Phone.CONTENT_ITEM_TYPE)) {
           						String data1 = entityCursor.getString(dataIndex);
                                    numberlist.add(data1);   
           						}	
                            }
           			}while (entityCursor.moveToNext());
                    //get the user's name
                    String displayname = queryContactDisplayName(c, id);
					if(true == truncated) {
						displayname = SIMCommunication.truncateSIMName(displayname, maxNameLength);
					}
					 
                    //add pairs(user's name and number) to cursor
                    for (int i=0;i<numberlist.size();i++){
                        cur.addRow(new Object[]{displayname, numberlist.get(i)});
                    }
                    numberlist.clear();
                    entityCursor.close();
                }  else if (entityCursor != null) {
                  	entityCursor.close();
                   }
               
        	}while (person.moveToNext());
        	person.close();
            
        }else {
        	if (person != null) {
        		person.close();
        	}
        	// No raw contacts gives a null result rather than an empty cursor.
        	cur = null;
        }


        return cur;
    }
    
    /**
     * Returns null when the contact id has no raw contacts. Otherwise it returns SimPeopleInfo
     * records holding numbers and emails gathered across all raw contacts of the contact.
     */
    public static ArrayList<SimPeopleInfo> getAllContactsByContactId(ContentResolver c, int contactId, boolean truncated,int maxNameLength ) {
			
		Cursor person = c.query(Utils.getUnRestrictedUri(RawContacts.CONTENT_URI), new String[] {RawContacts._ID},
				RawContacts.CONTACT_ID+ " LIKE '" +contactId+ "'",null, null);

		if(null == person || 0 == person.getCount() ) {
			if (person != null) {
				person.close();
			}
			return null;
		}

		// These lists accumulate over every raw contact before being split, so one SIM record may
		// mix values from different raw contacts.
		ArrayList <String> numberlist = new ArrayList<String>();
		ArrayList <String> emaillist = new ArrayList<String>();

		int columnRawIdIndex = person.getColumnIndex(RawContacts._ID);

		person.moveToFirst();

		do{
			Long rawContactId = person.getLong(columnRawIdIndex);
			Uri rawContactUri = ContentUris.withAppendedId(RawContacts.CONTENT_URI, rawContactId);
			Uri entityUri = Uri.withAppendedPath(rawContactUri, RawContacts.Entity.CONTENT_DIRECTORY);

			Cursor entityCursor = c.query(entityUri,
					new String[] { RawContacts.Entity.DATA_ID, RawContacts.Entity.MIMETYPE, RawContacts.Entity.DATA1},
					RawContacts.Entity.MIMETYPE + "=\"" + StructuredName.CONTENT_ITEM_TYPE+"\"" + " OR " + RawContacts.Entity.MIMETYPE + "=\"" + Phone.CONTENT_ITEM_TYPE+"\"" + " OR " + RawContacts.Entity.MIMETYPE + "=\"" + Email.CONTENT_ITEM_TYPE+"\"",
					null, null);
			//get all data for this row
			if((null != entityCursor)&&(0 != entityCursor.getCount())) {

				entityCursor.moveToFirst();

				int mimeTypeIndex = entityCursor.getColumnIndex(RawContacts.Entity.MIMETYPE);
				int dataIndex = entityCursor.getColumnIndex(RawContacts.Entity.DATA1);

				do{
					if (!entityCursor.isNull(0)) {
						String mimeType = entityCursor.getString(mimeTypeIndex);
						if (mimeType.equals(Phone.CONTENT_ITEM_TYPE)) {
							String data1 = entityCursor.getString(dataIndex);
							numberlist.add(data1);
							SMUtils.logi("number = " + data1);
						}else if(mimeType.equals(Email.CONTENT_ITEM_TYPE)){
							String data1 = entityCursor.getString(dataIndex);
							emaillist.add(data1);
							SMUtils.logi("email = " + data1);
						}
					}
				}while (entityCursor.moveToNext());
				entityCursor.close();
			}	else if (entityCursor != null) {
				entityCursor.close();
			}

		}while (person.moveToNext());
		person.close();

		//get the user's name
		String displayname = queryContactDisplayName(c, contactId);
		if(true == truncated) {
			displayname = SIMCommunication.truncateSIMName(displayname, maxNameLength);
		}

		int nIndex = 0, eIndex = 0;
		ArrayList <SimPeopleInfo> simList = new ArrayList<SimPeopleInfo>();
		// Keeps making records while values remain. It stops when the only values left are of a
		// kind the SIM cannot hold. For example, with 3 numbers, 1 email, phone capacity 2 and
		// email capacity 1, the first record takes two numbers and the email. The second record
		// takes the last number with no email, and then both lists are exhausted.
		while ((nIndex < numberlist.size() || eIndex < emaillist.size()) && 
			( (nIndex < numberlist.size() || SIMCommunication.getEmailCount() > 0 ) && (eIndex < emaillist.size() || SIMCommunication.getPhoneNumberCount() > 0))) {
			SimPeopleInfo simInfo = new SimPeopleInfo();
			ArrayList <String> numbers = new ArrayList<String>();
			ArrayList <String> emails = new ArrayList<String>();

			simInfo.mName = displayname;

			// Each record takes up to the SIM's phone capacity in numbers, in provider order,
			// advancing nIndex across records.
			for (int i = 0; i < SIMCommunication.getPhoneNumberCount(); ++i)
        	{
				if(nIndex < numberlist.size())
					numbers.add(numberlist.get(nIndex++));
        	}
			simInfo.mPhones = numbers;

			for (int i = 0; i < SIMCommunication.getEmailCount(); ++i)
			{
				if(eIndex < emaillist.size())
					emails.add(emaillist.get(eIndex++));
			}
			simInfo.mEmails = emails;
			simList.add(simInfo);
		}

		return simList;
	}

		/**
		 * Returns false if the raw contact insert yields no uri or the data batch throws.
		 * Otherwise it returns true after adding one structured name row and one mobile phone row.
		 */
		public static boolean saveContactToPB(Context ctx, String name, String number, String accountName, String accountType) {
				if(DBG) { Log.i(TAG,"Contact Name: "+name+"Contact Number: "+number); }
				ContentValues values;
				 
				// When either account field is blank, the raw contact is inserted without account
				// columns and the name is stored even if null. Otherwise the name is stored only
				// when non-null, and the account name and type are set.
				if(isEmpty(accountName) || isEmpty(accountType)) {
					 values = new ContentValues();
					 //SEND_TO_VOICEMAIL
					 values.put(RawContacts.SEND_TO_VOICEMAIL, 0);
					 //STARRED
					 values.put(RawContacts.STARRED, 0);
					 //VERSION
					 values.put(RawContacts.VERSION , 1);
					 //DELETED 
					 values.put(RawContacts.DELETED, 0);

					 values.put(RawContacts.DISPLAY_NAME_PRIMARY, name);

					 //TIMES_CONTACTED
					 values.put(RawContacts.TIMES_CONTACTED,0);
				} else {
					 values= new ContentValues();
					 //SEND_TO_VOICEMAIL
					 values.put(RawContacts.SEND_TO_VOICEMAIL,0);
					 //STARRED
					 values.put(RawContacts.STARRED,0);
					 //VERSION
					 values.put(RawContacts.VERSION ,1);
					 //DELETED
					 values.put(RawContacts.DELETED,0);
					 if (name != null) {
					 values.put(RawContacts.DISPLAY_NAME_PRIMARY, name);
					 } 
					 //TIMES_CONTACTED
					 values.put(RawContacts.TIMES_CONTACTED,0);
					 values.put(RawContacts.ACCOUNT_NAME,accountName);
					 values.put(RawContacts.ACCOUNT_TYPE,accountType);
				}

				//Insert an empty contact.
				Uri newContactUri = ctx.getContentResolver().insert(RawContacts.CONTENT_URI,values);

				if (newContactUri == null) {
					return false;
				}
	  
				//Retrieve the id for the newly added contact
				long raw_id = ContentUris.parseId(newContactUri);

				Cursor c = null;
				ArrayList <ContentProviderOperation> ops = new ArrayList <ContentProviderOperation> ();
				String[] emailWhereParams = new String[]{accountType, "_id"};

				//Add the name
				try {

					ContentProviderOperation.Builder builder = 
					ContentProviderOperation.newInsert(Data.CONTENT_URI);        
					builder.withValue(StructuredName.RAW_CONTACT_ID, raw_id);
					builder.withValue(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
					// The whole name is stored as the given name, so the provider builds the
					// display name from that one field.
					builder.withValue(StructuredName.GIVEN_NAME, name);
					ops.add(builder.build());
					
					 //Add the phone number //
					builder =
					ContentProviderOperation.newInsert(Data.CONTENT_URI);
					builder.withValue(Data.MIMETYPE,Phone.CONTENT_ITEM_TYPE);
					builder.withValue(Phone.RAW_CONTACT_ID, raw_id);
					builder.withValue(Phone.NUMBER,number);
					builder.withValue(Phone.TYPE,Phone.TYPE_MOBILE);  
					ops.add(builder.build());
					// All data rows go to the contacts authority in one applyBatch call, and any
					// exception from it makes the method return false.
					ctx.getContentResolver().applyBatch(
					ContactsContract.AUTHORITY, ops);

				} catch (Exception e) {
					Log.e(TAG,e.toString());
					return false;
				} finally {
                    if (c != null) {
						c.close();
                    }
				}

				return true; 
		}  

		/**
		 * Returns false for a null entry. mPhones must not be null, since its size is read without
		 * a check. Null or empty numbers are skipped, but emails are added as given.
		 */
		public static boolean saveContactToPB(Context ctx, SimPeopleInfo simPeople, String accountName, String accountType) {
				if(null == simPeople) {
					return false;		
				}

				String name = simPeople.mName;

				if(DBG) { Log.i(TAG,"Contact Name: "+name);}
				ContentValues values;
				 
				if(isEmpty(accountName) || isEmpty(accountType)) {
					 values = new ContentValues();
					 //SEND_TO_VOICEMAIL
					 values.put(RawContacts.SEND_TO_VOICEMAIL, 0);
					 //STARRED
					 values.put(RawContacts.STARRED, 0);
					 //VERSION
					 values.put(RawContacts.VERSION , 1);
					 //DELETED 
					 values.put(RawContacts.DELETED, 0);

					 values.put(RawContacts.DISPLAY_NAME_PRIMARY, name);

					 //TIMES_CONTACTED
					 values.put(RawContacts.TIMES_CONTACTED,0);
				} else {
					 values= new ContentValues();
					 //SEND_TO_VOICEMAIL
					 values.put(RawContacts.SEND_TO_VOICEMAIL,0);
					 //STARRED
					 values.put(RawContacts.STARRED,0);
					 //VERSION
					 values.put(RawContacts.VERSION ,1);
					 //DELETED
					 values.put(RawContacts.DELETED,0);
					 if (name != null) {
					 values.put(RawContacts.DISPLAY_NAME_PRIMARY, name);
					 } 
					 //TIMES_CONTACTED
					 values.put(RawContacts.TIMES_CONTACTED,0);
					 values.put(RawContacts.ACCOUNT_NAME,accountName);
					 values.put(RawContacts.ACCOUNT_TYPE,accountType);
				}

				//Insert an empty contact.
				Uri newContactUri = ctx.getContentResolver().insert(RawContacts.CONTENT_URI,values);

				if (newContactUri == null) {
					return false;
				}
	  
				//Retrieve the id for the newly added contact
				long raw_id = ContentUris.parseId(newContactUri);

				Cursor c = null;
				ArrayList <ContentProviderOperation> ops = new ArrayList <ContentProviderOperation> ();
				String[] emailWhereParams = new String[]{accountType, "_id"};

				//Add the name
				try {

					ContentProviderOperation.Builder builder = 
					ContentProviderOperation.newInsert(Data.CONTENT_URI);        
					builder.withValue(StructuredName.RAW_CONTACT_ID, raw_id);
					builder.withValue(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
					builder.withValue(StructuredName.GIVEN_NAME, name);
					ops.add(builder.build());
					
					 //Add the phone number //
					ArrayList<String> phones = simPeople.mPhones;
					for(int i=0;i<phones.size();i++){
						if((phones.get(i)!=null)&&(phones.get(i).length()!=0)){
						 builder =
						ContentProviderOperation.newInsert(Data.CONTENT_URI);
						builder.withValue(Data.MIMETYPE,Phone.CONTENT_ITEM_TYPE);
						builder.withValue(Phone.RAW_CONTACT_ID, raw_id);
						builder.withValue(Phone.NUMBER,phones.get(i));
						builder.withValue(Phone.TYPE,Phone.TYPE_MOBILE);  
						ops.add(builder.build());
					 }
					}	
					ArrayList<String> emails = simPeople.mEmails;
					// A null email list adds no email rows, and each non-null list entry becomes a
					// home email row.
					if(emails != null) {
						for( int i = 0; i < emails.size(); ++ i ) {
							 builder =
							ContentProviderOperation.newInsert(Data.CONTENT_URI);
							builder.withValue(Data.MIMETYPE,Email.CONTENT_ITEM_TYPE);
							builder.withValue(Email.RAW_CONTACT_ID, raw_id);
							builder.withValue(Email.DATA, emails.get(i));
							builder.withValue(Email.TYPE, Email.TYPE_HOME);
							ops.add(builder.build());
						}
					}

					ctx.getContentResolver().applyBatch(
					ContactsContract.AUTHORITY, ops);

				} catch (Exception e) {
					Log.e(TAG,e.toString());
					return false;
				} finally {
                    if (c != null) {
						c.close();
                    }
				}

				return true; 
		}  

	/**
	 * Returns the aggregate contact's display name, or "" when the cursor is null, has no row,
	 * holds a null or empty name, or the query throws. Callers can therefore call length() on the
	 * result without a null check.
	 */
	private static String queryContactDisplayName(ContentResolver cr, int contactId) {
		Cursor c = null;
		try {
			Uri uri = ContentUris.withAppendedId(Contacts.CONTENT_URI, contactId);
			c = cr.query(uri, new String[] { Contacts.DISPLAY_NAME }, null, null, null);
			if (c == null || !c.moveToFirst()) {
				return "";
			}
			String name = c.getString(c.getColumnIndexOrThrow(Contacts.DISPLAY_NAME));
			if (name == null || name.length() == 0) {
				return "";
			}
			Log.d(TAG, "displayName is " + name);
			return name;
		} catch (Exception se) {
			Log.d(TAG, "can not query displayName for " + contactId);
			return "";
		} finally {
			if (c != null) {
				c.close();
			}
		}
	}
	
	/**
	 * Whitespace-only strings count as empty, as do null and zero-length strings.
	 */
	public static boolean isEmpty(String str) {
		return (str == null) || (str.length() == 0) || (str.trim().length() == 0); 
	}
    /**
     * Compares the display name's char count with the limit. A missing contact yields "", so the
     * result is false for any non-negative limit.
     */
    public static boolean isNameExceedLimitation(ContentResolver cr, int contactId, int MaxNameLength) {
        String displayName = queryContactDisplayName(cr, contactId);
        return (displayName.length() > MaxNameLength);
    }
}
