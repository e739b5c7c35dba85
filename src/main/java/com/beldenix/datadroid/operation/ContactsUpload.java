/*
 * Uploads a list of phone contacts: process keys them by phone number, serializes that map to
 * JSON, and sends it Base64 encoded together with the default locale's three-letter country code.
 * BeldenixContact holds one contact, and BeldenixContactCommit adds a state string to a copy of
 * one.
 */
package com.beldenix.datadroid.operation;

import android.content.Context;
import android.util.Base64;

import com.foxykeep.datadroid.exception.ConnectionException;
import com.foxykeep.datadroid.exception.CustomRequestException;
import com.foxykeep.datadroid.exception.DataException;
import com.beldenix.logging.L;
import com.google.inject.Inject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class ContactsUpload extends BeldenixOperation {

	public static final String URL_TELECOMAX_METHOD = "ContactsUpload";

	public static class BeldenixContact {
		String label;
		String contact;
		private Long id;
		String number;

		/**
		 * Leaves the phone number null until setPhoneNumber fills it in.
		 */
		public BeldenixContact(Long id, String label, String contact) {
			this.id = id;
			this.contact = contact;
			this.label = label;
		}

		/**
		 * Copies all four fields, including the phone number, so a commit built from a contact
		 * keeps its number.
		 */
		public BeldenixContact(BeldenixContact contact) {
			this.id = contact.id;
			this.contact = contact.contact;
			this.label = contact.label;
			this.number = contact.number;
		}

		public String getLabel() {
			return label;
		}

		public String getName() {
			return contact;
		}

		public Long getAndroidContactId() {
			return id;
		}

		public void setPhoneNumber(String number) {
			this.number = number;
		}

		public String getPhoneNumber() {
			return number;
		}
	}

	public static class BeldenixContactCommit extends BeldenixContact {
		private final String state;

		public BeldenixContactCommit(BeldenixContact contact, String state) {
			super(contact);
			this.state = state;
		}

		public String getState() {
			return state;
		}
	}

	@Inject
	Context context;

	class Response extends GenericService2Response {

		ArrayList<BeldenixContact> numbers = null;

		@Override
		protected boolean isSuccessResponse() {
			// A reply counts as successful only when it carries a numbers list, even an empty one.
			return numbers != null;
		}

		@Override
		protected String prepareParseBody(String body) {
			return body;
		}

	}

	public Long process(ArrayList<BeldenixContact> phoneNumbers)
			throws ConnectionException, CustomRequestException, DataException {

		// Keyed by phone number, so contacts that share a number collapse to the last one in the
		// list.
		Map<String, BeldenixContact> lastVersionData = new HashMap<String, BeldenixContact>();

		for (BeldenixContact contact : phoneNumbers) {
				lastVersionData.put(contact.getPhoneNumber(), contact);
		}

		String json = jsonMarshaller().toJson(lastVersionData);
		L.d(json);
		// Flags 3 combine NO_PADDING and NO_WRAP, so the JSON is sent as one line with no trailing
		// '=' characters.
		Response response = requestBeldenixCABAPI(
				context,
				Response.class,
				URL_TELECOMAX_METHOD,
				new Object[] {
						Locale.getDefault().getISO3Country(),
						Base64.encodeToString(json.getBytes(), 3)

				});

		response.isSuccessResponse();
		L.d(response.getResponseBody());

		return 0l;
	}
}
