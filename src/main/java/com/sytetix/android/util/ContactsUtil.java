/*
 * Provides address-book helpers: canned sample users and device contacts built from shared phone
 * and email constants, an email-chooser launcher, phone normalisation, and a reader for the
 * contacts Data table. getAllDeviceContacts queries every Data row, and getDeviceContacts folds
 * those rows into one DeviceContact per contact ID. addDeviceContactData then fills in the name,
 * phone or email, depending on the row's MIME type. Phone rows pass through formatPhone, which
 * strips non-digits, prefixes 1 to ten-digit numbers and returns null unless the result passes
 * isValidPhoneNumber.
 */
package com.sytetix.android.util;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;

import com.sytetix.android.lib.system.DeviceContact;
import com.sytetix.protocol.util.MockUtil;
import com.sytetix.protocol.vap.datamodel.User;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.logging.Logger;

/**
 * This Util class includes code needed to work with the Address Book, reading
 * Contacts from the unified Data table.
 */
public class ContactsUtil{

	private static Logger log = Logger.getLogger(ContactsUtil.class.getName());

	/**
	 * These constants are shared by getCannedUsers and getCannedDeviceContacts, so each sample
	 * person carries the same values in both sets. Through formatPhone, "111-555-1212" strips to
	 * "1115551212", which has ten digits and so becomes the valid "11115551212".
	 */
	public static final String NED_PHONE = "111-555-1212";
	public static final String TYRION_PHONE = "222-555-1212";
	public static final String JEOR_PHONE = "333-555-1212";
	public static final String ROBERT_PHONE = "444-555-1212";
	public static final String LUWIN_PHONE = "555-555-1212";
	public static final String HGHAR_PHONE = "666-555-1212";

	public static final String NED_EMAIL = "contact1@mail.example";
	public static final String TYRION_EMAIL = "contact2@mail.example";
	public static final String JEOR_EMAIL = "contact3@mail.example";
	public static final String ROBERT_EMAIL = "contact4@mail.example";
	public static final String LUWIN_EMAIL = "contact5@mail.example";
	// NOTE - no email address for Jaqen
	public static final String HGHAR_EMAIL = null;

	/**
	 * Builds five User objects with IDs "1" to "5", each given its matching email and phone
	 * constant and a relationship string. The array order follows the list insertions below, not
	 * the order of the setter calls.
	 */
	public static User[] getCannedUsers(){
		User ned = MockUtil.generateUser("1", "Eddard", "Stark", "Lord of Winterfell", MockUtil.generateDepartment("The North"));
		User tyrion = MockUtil.generateUser("2", "Tyrion", "Lannister", "Hand of the King", MockUtil.generateDepartment("Westerlands"));
		User jeor = MockUtil.generateUser("3", "Jeor", "Mormont", "Lord Commander", MockUtil.generateDepartment("The Wall"));
		User robert = MockUtil.generateUser("4", "Robert", "Baratheon", "King of Westeros", MockUtil.generateDepartment("King's Landing"));
		User luwin = MockUtil.generateUser("5", "Maester", "Luwin", "Maester of Winterfell", MockUtil.generateDepartment("Wintefell"));
		ned.setEmail(NED_EMAIL);
		jeor.setEmail(JEOR_EMAIL);
		robert.setEmail(ROBERT_EMAIL);
		tyrion.setEmail(TYRION_EMAIL);
		luwin.setEmail(LUWIN_EMAIL);
		ned.setPhoneNum(NED_PHONE);
		jeor.setPhoneNum(JEOR_PHONE);
		robert.setPhoneNum(ROBERT_PHONE);
		tyrion.setPhoneNum(TYRION_PHONE);
		luwin.setPhoneNum(LUWIN_PHONE);
		ned.setRelationship("sent");
		jeor.setRelationship("confirmed");
		robert.setRelationship("received");
		tyrion.setRelationship("received");
		luwin.setRelationship("confirmed");
		List<User> userList = new ArrayList<User>();
		userList.add(ned);
		userList.add(tyrion);
		userList.add(jeor);
		userList.add(robert);
		userList.add(luwin);
		// The array passed in has exactly the list's size, so toArray fills and returns that
		// array.
		return userList.toArray(new User[5]);
	}

	/**
	 * Returns six contacts keyed by device contact IDs "1" to "6". The second and sixth use the
	 * four-argument constructor, the fifth passes a null last name, and the sixth gets a null
	 * email.
	 */
	public static LinkedHashMap<String, DeviceContact> getCannedDeviceContacts(){
		DeviceContact ned = new DeviceContact("Eddard", "Stark", "Ned Stark", NED_PHONE, NED_EMAIL);
		DeviceContact tyrion = new DeviceContact("Tyrion", "Lannister", TYRION_PHONE, TYRION_EMAIL);
		DeviceContact jeor = new DeviceContact("Jeor", "Mormont", "Jeor Mormont", JEOR_PHONE, JEOR_EMAIL);
		DeviceContact robert = new DeviceContact("Robert", "Baratheon", "King Robert", ROBERT_PHONE, ROBERT_EMAIL);
		DeviceContact luwin = new DeviceContact("Luwin", null, "Maester Luwin", LUWIN_PHONE, LUWIN_EMAIL);
		DeviceContact jaqen = new DeviceContact("Jaqen", "H'ghar", HGHAR_PHONE, HGHAR_EMAIL);
		ned.setDeviceContactId("1");
		tyrion.setDeviceContactId("2");
		jeor.setDeviceContactId("3");
		robert.setDeviceContactId("4");
		luwin.setDeviceContactId("5");
		jaqen.setDeviceContactId("6");
		// A LinkedHashMap keeps insertion order, so iteration yields IDs 1 to 6 in sequence.
		LinkedHashMap<String, DeviceContact> contacts = new LinkedHashMap<String, DeviceContact>();
		contacts.put(ned.getDeviceContactId(), ned);
		contacts.put(tyrion.getDeviceContactId(), tyrion);
		contacts.put(jeor.getDeviceContactId(), jeor);
		contacts.put(robert.getDeviceContactId(), robert);
		contacts.put(luwin.getDeviceContactId(), luwin);
		contacts.put(jaqen.getDeviceContactId(), jaqen);
		return contacts;
	}

	/**
	 * Convenience overload that sends no attachment.
	 */
	public static void openEmailApp(Activity activity, String emailAddr, String emailSubject, String emailText, int requestCode){
		openEmailApp(activity, emailAddr, emailSubject, emailText, null, requestCode);
	}

	/**
	 * Builds an ACTION_SEND intent with one recipient, a subject and a body, then shows a chooser
	 * titled "Email". The result comes back to the activity's onActivityResult under requestCode.
	 */
	public static void openEmailApp(Activity activity, String emailAddr, String emailSubject, String emailText, File attachmentFile, int requestCode){
		Intent emailIntent = new Intent(Intent.ACTION_SEND);
		emailIntent.setType("plain/text");
		emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{emailAddr});
		emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, emailSubject);
		emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, emailText);
		// Only a non-null file is attached, as a file Uri in EXTRA_STREAM.
		if (attachmentFile != null){
			Uri attachedUri = Uri.fromFile(attachmentFile);
			emailIntent.putExtra(Intent.EXTRA_STREAM, attachedUri);
		}
		activity.startActivityForResult(Intent.createChooser(emailIntent, "Email"), requestCode);
	}

	/**
	 * Normalises a number to 11 digits starting with 1, or returns null. For example, "(333)
	 * 555-1212" strips to "3335551212"; with ten digits it becomes "13335551212", which is valid.
	 * "555-1212" strips to seven digits and returns null.
	 */
	public static String formatPhone(String phoneNumber){
		String strippedPhone = stripNonNumericChars(phoneNumber);
		// Only exactly ten digits get the prefix, so an eleven-digit number must already start
		// with 1 to pass.
		if (strippedPhone.length() == 10){
			strippedPhone = "1" + strippedPhone;
		}
		if (!isValidPhoneNumber(strippedPhone)){
			return null;
		}
		return strippedPhone;
	}

	/**
	 * A valid phone number has exactly 11 digits and starts with 1.
	 */
	public static boolean isValidPhoneNumber(String tempPhoneNumber){
		// Counts digit characters rather than checking the length, then checks the first
		// character; for input already stripped by stripNonNumericChars, the two amount to the
		// same thing.
		char[] chars = tempPhoneNumber.toCharArray();
		int needsValidCharValidPhoneNumberCount = 11;
		int validPhoneNumberCount = 0;
		for (char aChar : chars){
			if (Character.isDigit(aChar)){
				validPhoneNumberCount++;
			}
		}
		if (validPhoneNumberCount != needsValidCharValidPhoneNumberCount){
			return false;
		}
        // The count check above guarantees at least eleven characters, so substring(0,1) never
        // runs on an empty string.
        if (tempPhoneNumber.substring(0,1).equals("1"))// phone number need start with 1
            return true;
        else
            return false;
	}


	/**
	 * Keeps characters in the ASCII range 48 to 57, that is '0' to '9', in their original order.
	 * Returns an empty string when there are none.
	 */
	public static String stripNonNumericChars(String phoneNumber){
		char[] chars = phoneNumber.toCharArray();
		String strippedPhoneNumber = "";
		for (int i = 0; i < chars.length; i++){
			if (chars[i] < 58 && chars[i] > 47){
				// character is numeric, so keep it
				strippedPhoneNumber += chars[i];
			}
		}
		return strippedPhoneNumber;
	}

	/**
	 * Gets all contacts in the device address book.
	 * 
	 * Uses the unified Data table because it is the most complete.
	 * 
	 * @param context Application context to get access to Contacts data
	 * @return Map of DeviceContact objects, keyed by the device Contact ID
	 */
	public static LinkedHashMap<String, DeviceContact> getAllDeviceContacts(Context context){
		// Queries the whole Data table with no selection, so each row is one data item of some
		// contact (a name, phone, email or other kind), sorted by the phone number column.
		ContentResolver contentResolver = context.getContentResolver();
		String[] projection = {ContactsContract.Data.CONTACT_ID, ContactsContract.Data.MIMETYPE, 
				ContactsContract.Data.DATA1, ContactsContract.Data.DATA2, ContactsContract.Data.DATA3,
				ContactsContract.CommonDataKinds.Phone.NUMBER, ContactsContract.CommonDataKinds.Email.DATA};
		String sortOrder = ContactsContract.CommonDataKinds.Phone.NUMBER;
		// query may return null, in which case getDeviceContacts returns an empty map.
		Cursor cur = contentResolver.query(ContactsContract.Data.CONTENT_URI, projection, null, null, sortOrder);
		return getDeviceContacts(cur);
	}

	/**
	 * Folds Data rows into one DeviceContact per CONTACT_ID. For example, a contact with a name
	 * row, two phone rows and an email row yields one entry updated four times. Map order follows
	 * the first row seen for each ID.
	 */
	private static LinkedHashMap<String, DeviceContact> getDeviceContacts(Cursor cursor){

		LinkedHashMap<String, DeviceContact> contactsList = new LinkedHashMap<String, DeviceContact>();
		DeviceContact deviceContact;
		if (cursor != null){
			try{
				while (cursor.moveToNext()){
					String deviceContactId = getStringColumn(cursor, ContactsContract.Data.CONTACT_ID);
					if (contactsList.containsKey(deviceContactId)){
						// the contact is already in our list, just add these details
						deviceContact = contactsList.get(deviceContactId);
					} else{
						deviceContact = new DeviceContact(deviceContactId);
						contactsList.put(deviceContactId, deviceContact);
					}
					addDeviceContactData(cursor, deviceContact);
				}
			} finally{
				// The finally closes the cursor even if reading a row throws, so callers never
				// close it themselves.
				cursor.close();
			}
		}
		return contactsList;
	}

	/**
	 * Adds the data for the current row on the Data table to the DeviceContact object.
	 * 
	 * @param cursor
	 * @param deviceContact
	 */
	public static void addDeviceContactData(Cursor cursor, DeviceContact deviceContact){
		// Dispatches on the row's MIME type and ignores rows of any other kind. Each call
		// overwrites the field it sets, so a contact with several phone or email rows keeps the
		// last one in cursor order.
		String mimeKind = getStringColumn(cursor, ContactsContract.Data.MIMETYPE);
		if (mimeKind.equals(StructuredName.CONTENT_ITEM_TYPE)){
			deviceContact.setDisplayName(getStringColumn(cursor, StructuredName.DISPLAY_NAME));
			deviceContact.setFirstName(getStringColumn(cursor, StructuredName.GIVEN_NAME));
			deviceContact.setLastName(getStringColumn(cursor, StructuredName.FAMILY_NAME));
		} else if (mimeKind.equals(Phone.CONTENT_ITEM_TYPE)){
			// A number that fails formatPhone sets the phone to null, and that null also replaces
			// any valid number set from an earlier row.
			String strippedPhone = formatPhone(getStringColumn(cursor, Phone.NUMBER));
			deviceContact.setPhoneNum(strippedPhone);
		} else if (mimeKind.equals(Email.CONTENT_ITEM_TYPE)){
			deviceContact.setEmail(getStringColumn(cursor, Email.DATA));
		}
	}

	/**
	 * Reads a string from the current row by column name, so the cursor must already be positioned
	 * on a row.
	 */
	public static String getStringColumn(Cursor cursor, String columnName){
		return cursor.getString(cursor.getColumnIndex(columnName));
	}

}
