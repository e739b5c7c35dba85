/*
 * Looks up a phone number in the device contacts and returns it together with the first matching
 * contact's name and id and an international-format version of the number. Formatting and lookup
 * are independent: a number that fails to parse is still looked up, and a number with no contact
 * is still formatted.
 */
package com.beldenix.datadroid.operation;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.PhoneLookup;

import com.foxykeep.datadroid.exception.ConnectionException;
import com.foxykeep.datadroid.exception.CustomRequestException;
import com.foxykeep.datadroid.exception.DataException;
import com.foxykeep.datadroid.requestmanager.Request;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.PhoneNumberUtil.PhoneNumberFormat;
import com.google.i18n.phonenumbers.Phonenumber.PhoneNumber;

public class FindPhonebookEntry extends BeldenixOperation {

	public static final String NUMBER = "NUMBER";
	public static final String NAME = "NAME";
	public static final String ID = "ID";
	public static final String FORMATTED_NUMBER = "FORMATTED_NUMBER";
	public static int OPCODE;

	@Override
	public Bundle execute(Context context, Request request)
			throws ConnectionException, DataException, CustomRequestException {

		String number = request.getString(NUMBER);

		PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
		String formatted = null;
		try {
			// With no default region, only numbers that start with '+' parse. For example,
			// "+14155550123" becomes "+1 415-555-0123", while "4155550123" throws and is returned
			// unchanged.
			PhoneNumber parsed = phoneUtil.parse(number, null);
			formatted = phoneUtil.format(parsed,
					PhoneNumberFormat.INTERNATIONAL);
		} catch (NumberParseException e) {
			formatted = number;
		}

		// PhoneLookup matches by phone number, so the number is URI-encoded into the filter path.
		Uri uri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI,
				Uri.encode(number));
		Cursor cursor = context.getContentResolver().query(uri,
				new String[] { Phone._ID, Phone.DISPLAY_NAME }, null, null,
				null);

		String name = null;

		String id = null;
		try {
			// When several contacts match, only the first row is used; with no match, NAME and ID
			// stay null in the result.
			if (cursor != null && cursor.getCount() > 0) {
				cursor.moveToNext();
				name = cursor.getString(cursor
						.getColumnIndex(Phone.DISPLAY_NAME));
				id = cursor.getString(cursor.getColumnIndex(Phone._ID));
			}
		} finally {
			// The cursor is closed even if reading a column throws.
			if (cursor != null) {
				cursor.close();
			}
		}

		Bundle data = new Bundle();
		data.putString(NUMBER, number);
		data.putString(NAME, name);
		data.putString(ID, id);
		data.putString(FORMATTED_NUMBER, formatted);
		return data;

	}

}
