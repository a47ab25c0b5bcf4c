// Stand-in for ZXing's Android result handler (not served by any registry): builds the Android
// intent that adds a contact parsed from a vCard or MECARD barcode.
package com.google.zxing.client.android.result;

import android.content.Intent;
import android.provider.ContactsContract;

import com.google.zxing.client.result.AddressBookParsedResult;

/**
 * Builds an insert-contact intent from a parsed address-book result. ZXing's own
 * AddressBookResultHandler is an instance built from an Activity and a parsed result, and it
 * starts the intent itself; this one only has a static method that returns the intent.
 */
public final class AddressBookResultHandler {

	private static final String[] PHONE_KEYS = { ContactsContract.Intents.Insert.PHONE,
			ContactsContract.Intents.Insert.SECONDARY_PHONE, ContactsContract.Intents.Insert.TERTIARY_PHONE };
	private static final String[] EMAIL_KEYS = { ContactsContract.Intents.Insert.EMAIL,
			ContactsContract.Intents.Insert.SECONDARY_EMAIL, ContactsContract.Intents.Insert.TERTIARY_EMAIL };

	private AddressBookResultHandler() {
	}

	/** Returns an insert-contact intent holding the parsed fields that are present. */
	public static Intent getAddContactIntent(AddressBookParsedResult result) {
		Intent intent = new Intent(ContactsContract.Intents.Insert.ACTION);
		intent.setType(ContactsContract.Contacts.CONTENT_TYPE);
		putFirst(intent, ContactsContract.Intents.Insert.NAME, result.getNames());
		putExtra(intent, ContactsContract.Intents.Insert.PHONETIC_NAME, result.getPronunciation());
		putAll(intent, PHONE_KEYS, result.getPhoneNumbers());
		putAll(intent, EMAIL_KEYS, result.getEmails());
		putFirst(intent, ContactsContract.Intents.Insert.POSTAL, result.getAddresses());
		putExtra(intent, ContactsContract.Intents.Insert.COMPANY, result.getOrg());
		putExtra(intent, ContactsContract.Intents.Insert.JOB_TITLE, result.getTitle());
		StringBuilder notes = new StringBuilder();
		if (result.getNote() != null) {
			notes.append(result.getNote());
		}
		if (result.getURLs() != null) {
			for (String url : result.getURLs()) {
				notes.append(notes.length() > 0 ? "\n" : "").append(url);
			}
		}
		putExtra(intent, ContactsContract.Intents.Insert.NOTES, notes.toString());
		return intent;
	}

	private static void putAll(Intent intent, String[] keys, String[] values) {
		if (values != null) {
			for (int i = 0; i < keys.length && i < values.length; i++) {
				putExtra(intent, keys[i], values[i]);
			}
		}
	}

	private static void putFirst(Intent intent, String key, String[] values) {
		if (values != null && values.length > 0) {
			putExtra(intent, key, values[0]);
		}
	}

	private static void putExtra(Intent intent, String key, String value) {
		if (value != null && !value.isEmpty()) {
			intent.putExtra(key, value);
		}
	}
}
