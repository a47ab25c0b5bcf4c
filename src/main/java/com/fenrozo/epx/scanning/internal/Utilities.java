package com.fenrozo.epx.scanning.internal;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.util.Log;

import com.fenrozo.epx.scanning.api.Customizable;
import com.fenrozo.epx.scanning.api.ScanError;
import com.fenrozo.epx.scanning.api.ScanStatus;
import com.fenrozo.epx.scanning.api.Setting;
import com.fenrozo.epx.scanning.api.SettingGroup;
import com.fenrozo.epx.scanning.api.Symbology;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Utilities {

	private static final String TAG = Utilities.class.getSimpleName();

	// Matches control characters encoded as Unicode escape sequences (\\uXXXX)
	private static Pattern unicodeChar = Pattern.compile( "\\\\u([A-Fa-f0-9]{4})" );
	
	
	public static String encodeString(String text) {

		// First, encode backslashes as a Unicode escape, so a literal backslash followed by n, t,
		// r, b or f is not read back as a control character; then single character escapes
		text = text.replace("\\", "\\u005C");
		text = text.replace("\b", "\\b");
		text = text.replace("\f", "\\f");
		text = text.replace("\n", "\\n");
		text = text.replace("\r", "\\r");
		text = text.replace("\t", "\\t");

		// Then, encode the remaining control characters as Unicode escape sequences
		String encoded = "";
		for (int i=0; i<text.length(); i++) {
			char c = text.charAt(i);
			if (Character.isISOControl(c)) {
				encoded = encoded + String.format("\\u%04X", (int) c);
			} else {
				encoded = encoded + c;
			}
		}
		return encoded;
	}

	public static String decodeString(String text) {

		// Decode single character escape sequences
		text = text.replace("\\b", "\b");
		text = text.replace("\\f", "\f");
		text = text.replace("\\n", "\n");
		text = text.replace("\\r", "\r");
		text = text.replace("\\t", "\t");

		// Decode remaining control characters encoded as Unicode escape sequences
		Matcher m = unicodeChar.matcher(text);
		StringBuffer decoded = new StringBuffer();
		while (m.find()) {
			String unicode = m.group(1);
			Log.d(TAG, "encoding unicode char \\u" + unicode);
			// The pattern allows only four hex digits, so the value is never above 0xFFFF and fits
			// in one char.
			int codePoint = Integer.valueOf(unicode, 16);
			// Each match is replaced once and the search goes on after it, so a decoded backslash
			// never forms a new escape with the text after it.
			m.appendReplacement(decoded, Matcher.quoteReplacement(String.format((Locale)null, "%c", codePoint)));
		}
		m.appendTail(decoded);
		return decoded.toString();
	}
	
	
	/**
	 * Returns null when no service matches. Otherwise the same Intent is changed in place to name
	 * the resolved component and is returned.
	 */
	public static Intent resolveService(Context context, Intent service) {
		ResolveInfo resolved = context.getPackageManager().resolveService(service, 0);
		if (resolved == null) {
			return null;
		}
		service.setComponent(new ComponentName(resolved.serviceInfo.packageName, resolved.serviceInfo.name));
		return service;
	}

	public static Intent getScanServiceIntent() {
		Intent service = new Intent();
		service.setClassName("com.fenrozo.epx.scanning.core", "com.fenrozo.epx.scanning.scanservice.ScanService");
		return service;
	}

	
	/**
	 * Null-safe equality, true when both are null. A null a with a non-null b is false, and b's
	 * equals is never called.
	 */
	public static boolean eq(Object a, Object b) {
		if (a == b) {
			return true;
		}
		if (a == null) {
			return false;
		}
		return a.equals(b);
	}

	
	/**
	 * Convenience method for getting a SettingGroup instance given its ID.
	 */
	public static SettingGroup getSettingGroup(long id) {
		Customizable c = CustomizableImpl.get(id);
		return (c instanceof SettingGroupImpl) ? (SettingGroupImpl)c : null;
	}

	
	public static List<SettingGroup> getAllSettingGroups() {
		List<SettingGroup> settingGroups = new ArrayList<SettingGroup>();
		for (Customizable c : CustomizableImpl.getAll()) {
			if (c instanceof SettingGroupImpl) {
				settingGroups.add((SettingGroupImpl)c);
			}
		}
		return settingGroups;
	}
	
	
	/**
	 * Convenience method for getting a Setting instance given its ID.
	 */
	public static SettingImpl getSetting(long id) {
		Customizable c = CustomizableImpl.get(id);
		return (c instanceof SettingImpl) ? (SettingImpl)c : null;
	}
	
	
	public static List<Setting> getAllSettings() {
		List<Setting> settings = new ArrayList<Setting>();
		for (Customizable c : CustomizableImpl.getAll()) {
			if (c instanceof SettingImpl) {
				settings.add((SettingImpl)c);
			}
		}
		return settings;
	}
	
	
	public static ScanError getScanError(long id) {
		Customizable c = CustomizableImpl.get(id);
		// An unknown id or a non-ScanError falls back to ERROR_GENERIC rather than null, unlike
		// the other lookups here.
		return (c instanceof ScanError) ? (ScanError)c : com.fenrozo.epx.scanning.api.Constants.ScanErrors.ERROR_GENERIC;
	}
	
	
	public static Symbology getSymbology(long id) {
		Customizable c = CustomizableImpl.get(id);
		return (c instanceof Symbology) ? (Symbology)c : null;
	}
	
	
	public static List<Symbology> getAllSymbologies() {
		List<Symbology> symbologies = new ArrayList<Symbology>();
		for (Customizable c : CustomizableImpl.getAll()) {
			if (c instanceof Symbology) {
				symbologies.add((Symbology)c);
			}
		}
		return symbologies;
	}
	
		
	public static StatusImpl getStatus(long id) {
		Customizable c = CustomizableImpl.get(id);
		return (c instanceof StatusImpl) ? (StatusImpl)c : null;
	}

	
	/**
	 * Convenience method for converting a Status object back into its StatusImpl internal
	 * representation.
	 */
	public static StatusImpl getStatusImpl(Status status) {
		// Looks up by id, so a Status whose id is not registered gives null. A null status throws.
		Customizable c = CustomizableImpl.get(status.getId());
		return (c instanceof StatusImpl) ? (StatusImpl)c : null;
	}
	
	
	public static ScanStatus makeScanStatus(Intent statusIntent) {
		return new ScanStatusImpl(statusIntent);
	}

}
