/*
 * Shows one scanned barcode with its symbology and scan time, and offers only the actions that fit
 * its content. init reads the barcode, list position, symbology id and time from the intent, both
 * at creation and for every new intent. It then chooses the visible buttons by testing for a
 * contact, a calendar event, a web link, e-mail, phone, all digits and plain text, in that order.
 * The public handlers that take a View act on mBarcode and launch intents through
 * startActivitySafely, which reports launch failures as false. Contacts, events and MATMSG e-mail
 * are classified with ZXing's ResultParser; sharing writes the data to a private file and hands it
 * out through a FileProvider URI.
 */
package com.fenrozo.epx.scanning.now;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.google.zxing.client.android.result.AddressBookResultHandler;
import com.google.zxing.client.android.result.CalendarResultHandler;
import com.google.zxing.client.result.AddressBookParsedResult;
import com.google.zxing.client.result.CalendarParsedResult;
import com.google.zxing.client.result.EmailAddressParsedResult;
import com.google.zxing.client.result.ResultParser;
import com.fenrozo.epx.scanning.api.Constants;
import com.fenrozo.epx.scanning.api.Symbology;
import com.fenrozo.epx.scanning.internal.Debug;
import com.fenrozo.epx.scanning.internal.Utilities;

import java.io.File;
import java.io.FileWriter;
import java.text.DateFormat;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HandleBarcodeActivity extends Activity {
	/**
	 * getSimpleName is taken from this class literal, so a subclass logs with the same tag.
	 */
	String TAG = HandleBarcodeActivity.class.getSimpleName();
	private boolean mFromNotification;
	private Symbology mSymbologyObject;
	private long mSymbologyId;
	private String mBarcode;
	/**
	 * Scan time in epoch milliseconds; -1 hides the time view.
	 */
	private long mTime;
	/**
	 * Index into common.mBarcodeList; -1 when the intent gives none, which makes deleteBarcode do
	 * nothing.
	 */
	private int mBarcodePosition;
	private TextView mFullBarcode, mSymbologyView, mTimeView;
	private View mAddContact, mAddCalendarEvent, mShareButton, mSearchBarcode, mShopBarcode, mWebButton, mEmailButton,
			mPhoneButton, mCopy, mDelete;
	private Common common;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Debug.debug(TAG, "onCreate()");
		// Shared state is set up before super.onCreate, so it is ready for everything below.
		common = Common.initCommon(this.getApplication(), this);
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();
		mFromNotification = intent.getBooleanExtra("from_notification", false);

		// Both layouts must contain every id looked up below, because those views are used without
		// null checks; only goto_barcode_list is checked.
		if (mFromNotification) {
			setContentView(R.layout.handle_barcode_from_notification);
		} else {
			setContentView(R.layout.handle_barcode_from_scannow);
		}

		mFullBarcode = (TextView) findViewById(R.id.full_barcode);
		mSymbologyView = (TextView) findViewById(R.id.symbology);
		mTimeView = (TextView) findViewById(R.id.time);

		mAddContact = findViewById(R.id.add_contact);
		mAddCalendarEvent = findViewById(R.id.add_calendar_event);
		mShareButton = findViewById(R.id.share_contact);
		mSearchBarcode = findViewById(R.id.search_barcode);
		mShopBarcode = findViewById(R.id.shop_barcode);
		mWebButton = findViewById(R.id.www_button);
		mEmailButton = findViewById(R.id.email_button);
		mPhoneButton = findViewById(R.id.phone_call);
		mCopy = findViewById(R.id.copy_barcode);
		mDelete = findViewById(R.id.delete_barcode);

		init(getIntent());
	}

	private void init(Intent intent) {
		Debug.debug(TAG, "Intent action " + intent.getAction());

		// A missing barcode becomes "ERROR!", so later string calls never get null and it is
		// classified like any other text.
		mBarcode = intent.getStringExtra("barcode");
		if (mBarcode == null)
			mBarcode = "ERROR!";
		mBarcodePosition = intent.getIntExtra("position", -1);
		mSymbologyId = intent.getLongExtra("symbology", -1);
		// An unknown id falls back to SYMBOLOGY_UNKNOWN, so getDescription always has an object to
		// call.
		mSymbologyObject = Utilities.getSymbology(mSymbologyId);
		if (mSymbologyObject == null)
			mSymbologyObject = Constants.Symbologies.SYMBOLOGY_UNKNOWN;

		mTime = intent.getLongExtra("time", -1);
		mFromNotification = intent.getBooleanExtra("from_notification", false);

		mFullBarcode.setText(mBarcode);
		mSymbologyView.setText(mSymbologyObject.getDescription());
		if (mTime == -1)
			mTimeView.setVisibility(View.GONE);
		else {
			mTimeView.setVisibility(View.VISIBLE);
			mTimeView.setText(DateFormat.getDateTimeInstance().format(new Date(mTime)));
		}

		// Every content-specific button is hidden first, because init runs again for new intents
		// and old visibility would otherwise remain; copy and delete always stay visible.
		mAddContact.setVisibility(View.GONE);
		mShareButton.setVisibility(View.GONE);
		mShopBarcode.setVisibility(View.GONE);
		mSearchBarcode.setVisibility(View.GONE);
		mWebButton.setVisibility(View.GONE);
		mEmailButton.setVisibility(View.GONE);
		mAddCalendarEvent.setVisibility(View.GONE);
		mPhoneButton.setVisibility(View.GONE);

		// The first match wins. "mailto:" and "MATMSG:" are case-sensitive, while "tel:" is
		// checked in lower case, so "TEL:123" gets the phone button.
		if (isContact(mBarcode) == true) {
			mAddContact.setVisibility(View.VISIBLE);
			mShareButton.setVisibility(View.VISIBLE);
		} else if (isCalendarEvent(mBarcode)) {
			mAddCalendarEvent.setVisibility(View.VISIBLE);
			mShareButton.setVisibility(View.VISIBLE);
		} else if (isWebLink(mBarcode)) {
			mWebButton.setVisibility(View.VISIBLE);
		} else if (mBarcode.startsWith("mailto:") || mBarcode.startsWith("MATMSG:")) {
			mEmailButton.setVisibility(View.VISIBLE);
		} else if (mBarcode.toLowerCase().startsWith("tel:")) {
			mPhoneButton.setVisibility(View.VISIBLE);
		} else if (mBarcode.matches("\\d+")) {
			mShopBarcode.setVisibility(View.VISIBLE);
			mSearchBarcode.setVisibility(View.VISIBLE);
		} else {
			mSearchBarcode.setVisibility(View.VISIBLE);
		}

		// Each long click shows a toast naming the button's action and returns true, so the event
		// is consumed.
		mAddContact.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				toast(R.string.add_contact);
				return true;
			}
		});
		mShareButton.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				toast(R.string.share);
				return true;
			}
		});
		mShopBarcode.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				toast(R.string.search_amazon);
				return true;
			}
		});
		mSearchBarcode.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				toast(R.string.search_internet);
				return true;
			}
		});
		mWebButton.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				toast(R.string.follow_link);
				return true;
			}

		});
		mEmailButton.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				toast(R.string.send_email);
				return true;
			}
		});
		mAddCalendarEvent.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				toast(R.string.add_calendar_event);
				return true;
			}
		});
		mPhoneButton.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				toast(R.string.make_phone_call);
				return true;
			}
		});
		mCopy.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				toast(R.string.copy_to_clipboard);
				return true;
			}
		});
		mDelete.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				toast(R.string.now_delete);
				return true;
			}
		});
		// Only one of the layouts has this view, hence the null check.
		View gotoBarcodeList = findViewById(R.id.goto_barcode_list);
		if (gotoBarcodeList != null) {
			gotoBarcodeList.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					toast(R.string.goto_barcode_list);
					return true;
				}
			});
		}
	}

	private void toast(int id) {
		Toast.makeText(this, id, Toast.LENGTH_SHORT).show();
	}

	private boolean isWebLink(String barcode) {
		String lowercase = barcode.toLowerCase().trim();
		return lowercase.startsWith("http://") || lowercase.startsWith("https://");
	}

	@Override
	public void onNewIntent(Intent intent) {
		Debug.debug(TAG, "onNewIntent()");
		// setIntent is not called, so getIntent still returns the first intent; the screen is
		// rebuilt from the new one.
		init(intent);
	}

	@Override
	public void onPause() {
		Debug.debug(TAG, "onPause()");
		super.onPause();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		Debug.debug(TAG, "onSaveInstanceState()");
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onResume() {
		Debug.debug(TAG, "onResume()");
		super.onResume();
	}

	@Override
	protected void onStart() {
		Debug.debug(TAG, "onStart()");
		super.onStart();
	}

	@Override
	protected void onStop() {
		Debug.debug(TAG, "onStop()");
		super.onStop();
	}

	@Override
	public void onDestroy() {
		Debug.debug(TAG, "onDestroy()");
		super.onDestroy();
	}

	public void searchBarcode(View view) {
		Debug.debug(TAG, "searchBarcode(): " + mBarcode);
		// Uri.encode percent-encodes the barcode, so spaces or '&' stay inside the single q value.
		String searchUrl = "https://encrypted.google.com/search?q=" + Uri.encode(mBarcode);
		startActivitySafely(new Intent(Intent.ACTION_VIEW, Uri.parse(searchUrl)));
	}

	public void shopBarcode(View view) {
		Debug.debug(TAG, "shopBarcode(): " + mBarcode);
		String searchUrl = "http://www.amazon.com/s/?field-keywords=" + Uri.encode(mBarcode);
		startActivitySafely(new Intent(Intent.ACTION_VIEW, Uri.parse(searchUrl)));
	}

	public void copyBarcode(View view) {
		Debug.debug(TAG, "copyBarcode()");
		common.copyToClipboard(mBarcode, true);
	}

	public void deleteBarcode(View view) {
		Debug.debug(TAG, "deleteBarcode(" + mBarcodePosition + ")");
		// When the screen was not opened with a list position, nothing is removed and the screen
		// stays open.
		if (mBarcodePosition != -1) {
			common.mBarcodeList.remove(mBarcodePosition);
			finish();
		}
	}

	public void touchBackground(View view) {
		Debug.debug(TAG, "touchBackground()");
		finish();
	}

	public void addToContacts(View view) {
		try {
			// The cast throws when the text is not a contact; the exception is caught and logged
			// below.
			Intent vcardIntent = AddressBookResultHandler.getAddContactIntent((AddressBookParsedResult) ResultParser
					.parseResult(new com.google.zxing.Result(mBarcode, null, null, BarcodeFormat.QR_CODE)));
			startActivitySafely(vcardIntent);
		} catch (Exception e) {
			Log.e(TAG, "Error in addToCalendar():", e);
		}
	}

	public void shareContact(View view) {
		// false selects the ACTION_SEND branch; handleVcardOrVevent still picks .ics or .vcf from
		// the content itself.
		handleVcardOrVevent(mBarcode, false);
	}

	public void followLink(View view) {
		Uri uri = Uri.parse(mBarcode).normalizeScheme();
		startActivitySafely(new Intent(Intent.ACTION_VIEW, uri));
	}

	public void sendEmail(View view) {
		// mailto: URIs open directly as links; MATMSG text is parsed into recipients, subject and
		// body.
		if (mBarcode.startsWith("mailto:")) {
			followLink(view);
		} else if (mBarcode.startsWith("MATMSG:")) {
			try {
				EmailAddressParsedResult email = (EmailAddressParsedResult) ResultParser
						.parseResult(new com.google.zxing.Result(mBarcode, null, null, BarcodeFormat.QR_CODE));
				Intent emailIntent = new Intent("com.android.mail.intent.action.LAUNCH_COMPOSE");
				// Only address arrays that are not empty are added as extras.
				if (email.getTos() != null && email.getTos().length > 0)
					emailIntent.putExtra(Intent.EXTRA_EMAIL, email.getTos());
				if (email.getCCs() != null && email.getCCs().length != 0)
					emailIntent.putExtra(Intent.EXTRA_CC, email.getCCs());
				if (email.getBCCs() != null && email.getBCCs().length != 0)
					emailIntent.putExtra(Intent.EXTRA_BCC, email.getBCCs());
				emailIntent.putExtra(Intent.EXTRA_SUBJECT, email.getSubject());
				emailIntent.putExtra(Intent.EXTRA_TEXT, email.getBody());
				// Asks Android to log how the intent resolves when the debug level is DEBUG or
				// more verbose.
				if (Debug.debugLevel <= Log.DEBUG)
					emailIntent.addFlags(Intent.FLAG_DEBUG_LOG_RESOLUTION);
				// fall back through other mail actions until one resolves
				if (!startActivitySafely(emailIntent)) {
					// Every retry reuses the same intent and extras: compose action, then SENDTO
					// on mailto:, then VIEW, then SEND.
					emailIntent.setData(Uri.parse("mailto:"));
					emailIntent.setAction(Intent.ACTION_SENDTO);
					if (!startActivitySafely(emailIntent)) {
						emailIntent.setAction(Intent.ACTION_VIEW);
						if (!startActivitySafely(emailIntent)) {
							emailIntent.setAction(Intent.ACTION_SEND);
							// setType clears the data URI set earlier, so the last attempt is a
							// plain send of any type.
							emailIntent.setType("*/*");
							if (!startActivitySafely(emailIntent)) {
								return;
							}
						}
					}
				}
			} catch (Exception e) {
				Log.e(TAG, "Error in sendEmail():", e);
			}
		}
	}

	public void addToCalendar(View view) {
		try {
			Intent calendarIntent = CalendarResultHandler.getAddCalendarEventIntent((CalendarParsedResult) ResultParser
					.parseResult(new com.google.zxing.Result(mBarcode, null, null, BarcodeFormat.QR_CODE)));
			startActivitySafely(calendarIntent);
		} catch (Exception e) {
			Log.e(TAG, "Error in addToCalendar():", e);
		}
	}

	/**
	 * The tel: URI goes through followLink as ACTION_VIEW, which opens the dialer rather than
	 * placing the call.
	 */
	public void makePhoneCall(View view) {
		followLink(view);
	}

	private void startMainActivity() {
		Debug.debug(TAG, "startMainActivity()");
		Intent intent = new Intent(this, ScanNow.class);
		finish();
		startActivity(intent);
	}

	public void showScanNow(View view) {
		startMainActivity();
	}

	/**
	 * Catches any launch exception, for example no app handling the intent, and returns false;
	 * sendEmail uses the result to try its next fallback.
	 */
	boolean startActivitySafely(Intent intent) {
		try {
			startActivity(intent);
			return true;
		} catch (Exception e) {
			Log.e(TAG, "Error in startActivitySafely():", e);
			return false;
		}
	}

	boolean isContact(String barcode) {
		Result zxResult;
		com.google.zxing.client.result.ParsedResult parsedResult;
		// Wrapping the text as a QR result lets ResultParser classify it by content alone; raw
		// bytes and points are not needed.
		zxResult = new com.google.zxing.Result(barcode, null, null, BarcodeFormat.QR_CODE);
		parsedResult = ResultParser.parseResult(zxResult);
		if (parsedResult instanceof AddressBookParsedResult) {
			return true;
		}
		return false;
	}

	boolean isCalendarEvent(String barcode) {
		Result zxResult;
		com.google.zxing.client.result.ParsedResult parsedResult;
		zxResult = new com.google.zxing.Result(barcode, null, null, BarcodeFormat.QR_CODE);
		parsedResult = ResultParser.parseResult(zxResult);
		if (parsedResult instanceof CalendarParsedResult) {
			return true;
		}
		return false;
	}

	void handleVcardOrVevent(String data, boolean isCalendar) {
		try {
			// Files go in a "share" subdirectory of the app's private files directory, which
			// FileProvider then exposes.
			File pathFiles = getFilesDir();
			File pathDir = new File(pathFiles, "share");
			if (!pathDir.exists()) {
				pathDir.mkdir();
			}
			pathDir.setReadable(false, false); // set all to unreadable
			pathDir.setReadable(true, true); // set owner readable
			// Old files are cleared, so only the current file exists; if the directory could not
			// be made, listFiles returns null and the exception is caught below.
			for (File f : pathDir.listFiles())
				f.delete();
			String fileName;
			String mimeType;
			boolean addCalendarProlog = false;
			if (isCalendarEvent(data)) {
				fileName = "scandata.ics";
				mimeType = "text/calendar";
				// A bare BEGIN:VEVENT...END:VEVENT block gets a VCALENDAR wrapper; text that
				// already starts with BEGIN:VCALENDAR is written as is.
				if (!data.startsWith("BEGIN:VCALENDAR"))
					addCalendarProlog = true;
			} else {
				fileName = "scandata.vcf";
				mimeType = "text/x-vcard";
			}

			File tempFile = new File(pathDir, fileName);
			if (!tempFile.exists())
				tempFile.createNewFile();
			FileWriter writer = new FileWriter(tempFile);
			String outText = data;
			if (addCalendarProlog) {
				outText = "BEGIN:VCALENDAR\nVERSION:2.0\nPRODID:-//hacksw/handcal//NONSGML v1.0//EN\n" + data;
				// Adds a newline when needed, so END:VCALENDAR always starts its own line.
				if (outText.endsWith("\n")) {
					outText += "END:VCALENDAR\n";
				} else {
					outText += "\nEND:VCALENDAR\n";
				}
			}
			// check for missing UID
			Pattern p = Pattern.compile("(.*)(BEGIN:VEVENT\n)(.*?)(END:VEVENT.*)", Pattern.DOTALL);
			// The greedy first group reaches the last "BEGIN:VEVENT\n", so one match spans the
			// text and only the last event is checked; the lazy body stops at the next END:VEVENT.
			Matcher m = p.matcher(outText);
			while (m.find()) {
				String begin = m.group(1);
				String beginEvent = m.group(2);
				String instanceBody = m.group(3);
				String end = m.group(4);
				if (!instanceBody.contains("UID:")) {
					Debug.debug(TAG, "Adding missing UID to " + instanceBody);
					// The UID is built from the current time in milliseconds and is placed as the
					// first line of the event body.
					instanceBody = "UID:" + System.currentTimeMillis() + "@barcode-scanner.example\n" + instanceBody;
					outText = begin + beginEvent + instanceBody + end;
					m = p.matcher(outText);
					// After one insertion the loop ends, so at most one UID is added per call.
					break;
				}
			}

			writer.write(outText);
			writer.close();

			Runtime.getRuntime().exec(new String[] { "ls", "-l", tempFile.getPath() }).waitFor();

			// The authority must match the FileProvider declared for the app, otherwise
			// getUriForFile throws and the share is only logged.
			Uri fileUri = FileProvider.getUriForFile(this, "com.fenrozo.epx.scanning.now.fileprovider", tempFile);

			Intent intent;
			// For viewing, data and type are set together, because setting only the type would
			// clear the URI.
			if (isCalendar) {
				intent = new Intent(Intent.ACTION_VIEW, fileUri);
				intent.setDataAndType(fileUri, mimeType);
			} else {
				intent = new Intent(android.content.Intent.ACTION_SEND);
				intent.putExtra(android.content.Intent.EXTRA_STREAM, fileUri);
				intent.setType(mimeType);
			}
			// Lets the receiving app read the content URI without any file permissions of its own.
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			startActivitySafely(intent);
		} catch (Exception e) {
			Log.e(TAG, "addToContacts() exception:", e);
		}
	}

}
