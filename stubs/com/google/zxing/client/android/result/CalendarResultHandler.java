// Stand-in for ZXing's Android result handler (not served by any registry): builds the Android
// intent that adds a calendar event parsed from a VEVENT barcode.
package com.google.zxing.client.android.result;

import android.content.Intent;
import android.provider.CalendarContract;

import com.google.zxing.client.result.CalendarParsedResult;

public final class CalendarResultHandler {

	private static final long ONE_DAY_MS = 24L * 60 * 60 * 1000;

	private CalendarResultHandler() {
	}

	/** Returns an insert-event intent with the parsed times, title, place, notes and guests. */
	public static Intent getAddCalendarEventIntent(CalendarParsedResult result) {
		Intent intent = new Intent(Intent.ACTION_INSERT, CalendarContract.Events.CONTENT_URI);
		long start = result.getStartTimestamp();
		long end = result.getEndTimestamp();
		if (end < 0) {
			// No end given: an all-day event lasts its day, any other ends when it starts.
			end = result.isStartAllDay() ? start + ONE_DAY_MS : start;
		}
		intent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, start);
		intent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, end);
		intent.putExtra(CalendarContract.EXTRA_EVENT_ALL_DAY, result.isStartAllDay());
		intent.putExtra(CalendarContract.Events.TITLE, result.getSummary());
		intent.putExtra(CalendarContract.Events.EVENT_LOCATION, result.getLocation());
		intent.putExtra(CalendarContract.Events.DESCRIPTION, result.getDescription());
		if (result.getAttendees() != null) {
			intent.putExtra(Intent.EXTRA_EMAIL, result.getAttendees());
		}
		return intent;
	}
}
