/*
 * Builds an expandable list of scanner settings, one group per setting group, from the scanner
 * held by ScannerSettings. Each group header is either an ENABLE switch or a plain label, and its
 * children are editor rows built according to each setting's type. SettingsAndViews takes a
 * snapshot of the groups, headers and rows, and the adapter is built from that snapshot. update()
 * picks one of three paths: rebuild everything when the scanner object changed, refresh switches
 * in place for the changed settings, or build a new snapshot that reuses old views and swap
 * adapters only if it differs. Row listeners write edits back with scanner.setValue and restore
 * the stored value when the scanner refuses.
 */
package com.fenrozo.epx.scanning.settings;

import android.content.Context;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import com.fenrozo.epx.scanning.api.Constants;
import com.fenrozo.epx.scanning.api.ScanException;
import com.fenrozo.epx.scanning.api.ScanManager;
import com.fenrozo.epx.scanning.api.Setting;
import com.fenrozo.epx.scanning.api.SettingGroup;
import com.fenrozo.epx.scanning.api.SettingInfo;
import com.fenrozo.epx.scanning.api.Symbology;
import com.fenrozo.epx.scanning.internal.Debug;
import com.fenrozo.epx.scanning.internal.Utilities;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

public class SettingList extends ExpandableListView {
	private final static String TAG = ScannerSettings.class.getSimpleName();
	/**
	 * Non-symbology groups sort before symbology groups: for a plain group a and a Symbology b the
	 * result is 0 - 1 = -1, so a comes first. Within the same kind, SCANNER leads and the rest
	 * sort by description.
	 */
	private static Comparator<SettingGroup> sorter = new Comparator<SettingGroup>() {

		@Override
		public int compare(SettingGroup a, SettingGroup b) {
			boolean ax = isSymbology(a);
			boolean bx = isSymbology(b);
			if (ax != bx)
				return (ax ? 1 : 0) - (bx ? 1 : 0);
			// now both are the same, either symbologies or not
			// do SCANNER first
			if (a.equals(Constants.SettingGroups.SCANNER))
				return -1;
			if (b.equals(Constants.SettingGroups.SCANNER))
				return +1;
			
			return a.getDescription().compareTo(b.getDescription());
		}
	};
	
	/**
	 * The snapshot that backs the current adapter. It is replaced whenever update() installs a new
	 * adapter.
	 */
	private SettingsAndViews settingsAndViews;
	/**
	 * A cached copy of scannerSettings.scanner. update() compares the two to detect that the
	 * scanner was swapped.
	 */
	private ScanManager.Scanner scanner;
	private ScannerSettings scannerSettings;
	private LayoutInflater inflater;
	
	/**
	 * When there is no scanner, the constructor returns before any snapshot or adapter is created.
	 * setGroupIndicator(null) removes the default expand arrow from group rows.
	 */
	public SettingList(ScannerSettings scannerSettings) {
		super(scannerSettings);
		this.scannerSettings = scannerSettings;
		scanner = scannerSettings.scanner;
		inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		if (scanner == null)
			return;
		settingsAndViews = new SettingsAndViews(null);
		setGroupIndicator(null);
		setAdapter(settingsAndViews.getAdapter());
	}

	/**
	 * True when the group has a visible, supported ENABLE setting. getMainView uses this to decide
	 * whether the header becomes a switch or a label.
	 */
	boolean enableSupported(SettingGroup sg) {
		SettingInfo si = scanner.getSettingInfo(sg, Constants.Settings.ENABLE);
		// A hidden ENABLE, or one without a value, has no switch to show.
		if (ignoreSetting(si))
			return false;
		if (!si.hasFlag(SettingInfo.FLAG_SUPPORTED))
			return false;
		return true;
	}
	
	/**
	 * Updates run in order: a changed scanner gives a full rebuild with no view reuse, a non-null
	 * change list tries an in-place refresh, and anything else builds a new snapshot from the old
	 * one.
	 */
	public void update(List<SettingInfo> changedSettings) {
		Debug.verbose(TAG, "update(" + changedSettings + ")");
		if (scanner != scannerSettings.scanner) {
			// the scanner changed
			scanner = scannerSettings.scanner;
			settingsAndViews = new SettingsAndViews(null);
			setAdapter(settingsAndViews.getAdapter());
			setGroupIndicator(null);
			return;
		}
		if ((changedSettings != null) && settingsAndViews.update(changedSettings)) {
			Debug.verbose(TAG, "incremental view update succeeded");
			return;
		}
		// Passing the old snapshot lets unchanged switch rows and headers be reused. When every
		// view is reused and the groups match, equals holds and the adapter stays as it is.
		SettingsAndViews tmp = new SettingsAndViews(settingsAndViews);
		if (!tmp.equals(settingsAndViews)) {
			Debug.verbose(TAG, "New views differ from old");
			settingsAndViews = tmp;
			setAdapter(settingsAndViews.getAdapter());
			setGroupIndicator(null);
		} else {
			Debug.verbose(TAG, "New views are same as old");
		}
	}

	private static boolean isSymbology(SettingGroup sg) {
		if (sg instanceof Symbology)
			return true;
		return false;
	}
	
	/**
	 * Every newly built child row is placed inside the FrameLayout from sub_item, and the wrapper
	 * is what the group stores.
	 */
	View subItem(View subView) {
		FrameLayout container = (FrameLayout) inflater.inflate(R.layout.sub_item, null, false);
		container.addView(subView);
		return container;
	}

	/**
	 * Integer values are accepted and logged: 0 gives false and any other value gives true, so 2
	 * reads as true. Any other non-Boolean value throws ClassCastException, and a ScanException
	 * from getValue passes to the caller.
	 */
	private boolean getBoolean(SettingGroup sf, Setting setting) throws ScanException,
			ClassCastException {
		Object o = scanner.getValue(sf, setting);
		if (o instanceof Integer) {
			Log.e(TAG, String.format("Converting %s/%s's Integer value %s to Boolean!", sf, setting, o));
			int v = ((Integer) o).intValue();
			if (v == 0)
				return false;
			return true;
		}
		if (!(o instanceof Boolean))
			throw new ClassCastException(String.format("Cannot cast %s/%s value %s to Boolean", sf, setting, o));
		return ((Boolean) o).booleanValue();
	}
	
	/**
	 * Mirrors getBoolean: a Boolean true reads as 1 and false as 0. Any other non-Integer value
	 * throws ClassCastException.
	 */
	private int getInteger(SettingGroup sg, Setting setting) throws ScanException,
			ClassCastException {
		Object o = scanner.getValue(sg, setting);
		if (o instanceof Boolean) {
			Log.e(TAG, String.format("Converting %s/%s's Boolean value %s to Integer!", sg, setting, o));
			if (((Boolean) o).booleanValue())
				return 1;
			return 0;
		}
		if (!(o instanceof Integer))
			throw new ClassCastException(String.format("Cannot cast %s/%s value %s to Integer", sg, setting, o));
		return ((Integer) o).intValue();
	}
	
	/**
	 * Returns null for an ignored setting or on any exception, and callers then drop the row.
	 */
	View getBooleanView(String name, final SettingInfo si) {
		Debug.verbose(TAG, "getBooleanView(" + name + ", " + si);
		if (ignoreSetting(si))
			return null;
		try {
			boolean v = getBoolean(si.getSettingGroup(), si.getSetting());
			// A read-only switch gets no listener and is disabled, so the user cannot change it.
			final boolean ro = si.hasFlag(SettingInfo.FLAG_READONLY);
			CompoundButton.OnCheckedChangeListener cl = null;
			if (!ro)
				cl = new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(
							CompoundButton buttonView,
							boolean isChecked) {
						try {
							scanner.setValue(si.getSettingGroup(), si.getSetting(), isChecked);
						} catch (ScanException e) {
							Log.e(TAG, "onCheckedChanged(checked=" + isChecked + ") exception:", e);
							// Flipping the switch back fires the still-attached listener again,
							// which writes the previous state to the scanner.
							buttonView.setChecked(!isChecked);
						}
					}
				};
			View rc = null;
			// A name containing "..." comes from getMainView's suffix, so it marks a group header
			// and selects the header layout. Plain names get the child-row layout.
			if (name.contains("...")) {
				rc = inflater.inflate(R.layout.main_preference, null, false);
				((TextView) rc.findViewById(R.id.si_symb_name)).setText(name);
			} else {
				rc = inflater.inflate(R.layout.boolean_preference, null, false);
				((TextView) rc.findViewById(R.id.si_boolean)).setText(name);
			}
			Switch view = (Switch) rc.findViewById(R.id.si_boolean);
			// A focusable child inside a list row would take the touches that let the row itself
			// be clicked to expand.
			view.setFocusable(false);
			view.setChecked(v);
			if (!ro)
				view.setOnCheckedChangeListener(cl);
			view.setEnabled(!ro);
			return rc;
		} catch (Exception e) {
			Log.e(TAG, "getBooleanView", e);
			return null;
		}
	}
	
	/**
	 * Pairs a view with the setting it shows. The setting is null for a plain-label group header.
	 */
	static class SettingAndView {
		Setting setting;
		View view;
		public SettingAndView(Setting setting, View view) {
			this.setting = setting;
			this.view = view;
		}
	}
	
	/**
	 * Builds the group header. For example, a group described as "Code 39" with three child rows
	 * becomes "Code 39 ...", and that suffix makes getBooleanView pick the header layout. Returns
	 * null on any exception.
	 */
	SettingAndView getMainView(SettingGroup sf, int numSettings, boolean isSupported) {
		Debug.verbose(TAG, "getMainView(" + sf + ", " + numSettings + ", " + isSupported);
		try {
			String s = sf.getDescription();
			boolean haveSubSettings = (numSettings > 0);
			if (haveSubSettings)
				s += " ...";
			if (isSupported) {
				SettingInfo si = scanner.getSettingInfo(sf, Constants.Settings.ENABLE);
				return new SettingAndView(Constants.Settings.ENABLE, getBooleanView(s, si));
			}
			// Without a supported ENABLE setting the header is a label tied to no setting, so
			// updateView can never refresh it in place.
			return new SettingAndView(null, getTextView(s));
		} catch (Exception e) {
			Log.e(TAG, "getMainView", e);
			return null;
		}
	}

	private String getDescription(Setting setting) {
		return setting.getShortDescription();
	}

	/**
	 * Read-only settings sort first, then by short description ignoring case. Assumes
	 * every setting in the list has non-null info.
	 */
	private void sortSettings(final SettingGroup sf, List<Setting> settingList) {
		// The comparator looks up the setting info on every comparison instead of caching it.
		Collections.sort(settingList, new Comparator<Setting>() {

			@Override
			public int compare(Setting a, Setting b) {
				SettingInfo sfiA = scanner.getSettingInfo(sf, a);
				SettingInfo sfiB = scanner.getSettingInfo(sf, b);
				// read-only settings first
				boolean ra = sfiA.hasFlag(SettingInfo.FLAG_READONLY);
				boolean rb = sfiB.hasFlag(SettingInfo.FLAG_READONLY);
				if (ra != rb) {
					if (ra)
						return -1;
					else
						return 1;
				}
				String sa = getDescription(a);
				String sb = getDescription(b);
				return sa.compareToIgnoreCase(sb);
			}
		});
		
	}
	
	/**
	 * Builds the child rows for one group in sorted order. ENABLE is skipped because the header
	 * already shows it, and ignored settings are skipped too. An existing view is reused only when
	 * updateView refreshes it, which happens only for Boolean values. All other rows are rebuilt
	 * and wrapped by subItem.
	 */
	List<SettingAndView> getChildren(Context context, SettingGroup sf, SettingsAndViews.Group existing) {
		List<Setting> settingList = scanner.getSettings(sf);
		sortSettings(sf, settingList);
		ArrayList<SettingAndView> rc = new ArrayList<>();
		for (Setting setting : settingList) {
			final SettingInfo si = scanner.getSettingInfo(sf, setting);
			if (ignoreSetting(si)) {
				continue;
			}
			View v = null;
			if (setting.equals(Constants.Settings.ENABLE))
				continue;
			if (existing != null) {
				v = existing.settingMap.get(setting);
				// updateView searches with findViewById, so it finds the switch inside the stored
				// FrameLayout wrapper.
				if ((v != null) && updateView(sf, setting, v)) {
					Debug.verbose(TAG, "Reusing view for setting " + setting);
					rc.add(new SettingAndView(setting, v));
					continue;
				}
			}
			if (setting.getType().equals(Constants.Types.BOOLEAN)) {
				v = getBooleanView(getDescription(setting), si);
			} else if (setting.getType().equals(Constants.Types.CHOICE)) {
				v = getChoiceView(context, si);
			} else if (setting.getType().equals(Constants.Types.RANGE)) {
				v = getRangeView(context, si);
			} else if (setting.getType().equals(Constants.Types.INTEGER)) {
				v = getIntegerView(context, si);
			} else if (setting.getType().equals(Constants.Types.STRING)) {
				v = getStringView(context, si);
			} else if (setting.getType().myClass().equals(Boolean.class)) {
				v = getBooleanView(getDescription(setting), si);
			} else if (setting.getType().myClass().equals(Integer.class)) {
				v = getIntegerView(context, si);
			} else {
				Log.e(TAG, "unknown type, could not build view for " + si);
				continue;
			}
			if (v == null) {
				Log.e(TAG, "could not build view for " + si);
				continue;
			}
			View sub_view = subItem(v);
			rc.add(new SettingAndView(setting, sub_view));
		}
		return rc;
	}
	
	/**
	 * Selects the spinner position whose value equals the stored integer. For example, with values
	 * [0, 2, 5] and a stored value of 2, position 1 is selected. If nothing matches, the selection
	 * is left as it was. Values that are not Integers throw, and the exception is caught and
	 * logged.
	 */
	private void updateChoiceValue(final SettingInfo si, Spinner spinner) {
		try {
			Setting.Choice choice = (Setting.Choice) si.getSetting();
			SettingGroup sf = si.getSettingGroup();
			int index = getInteger(sf, si.getSetting());
			for (int i = 0; i < choice.getValues().size(); i++) {
				if (index == ((Integer) choice.getValues().get(i)).intValue()) {
					spinner.setSelection(i);
				}
			}
		} catch (Exception e) {
			Log.e(TAG, "updateChoiceValue", e);
		}
	}
	
	/**
	 * The names list feeds the adapter and the values list supplies what is written. Both are read
	 * by position, so they must line up index for index.
	 */
	View getChoiceView(Context context, final SettingInfo si) {
		Debug.verbose(TAG, "getChoiceView(" + context + ", " + si);
		try {
			Setting.Choice choice = (Setting.Choice) si.getSetting();
			if (choice == null)
				return null;
			if (ignoreSetting(si))
				return null;
			String n = si.getSetting().getShortDescription();
			
			View v = inflater.inflate(R.layout.choice, null, false);
			final Spinner spinner = (Spinner) v.findViewById(R.id.spinner);  
			TextView tv = (TextView) v.findViewById(R.id.choice_name);
			tv.setText(n);
			final List<Object> values = choice.getValues();
			AdapterView.OnItemSelectedListener adapterListener = new AdapterView.OnItemSelectedListener() {

				@Override
				public void onItemSelected(AdapterView<?> parent, View view,
						int position, long id) {
					try {
						scanner.setValue(si.getSettingGroup(), si.getSetting(), values.get(position));
					} catch (ScanException e) {
						// If the scanner refuses the choice, the message is reported and the
						// spinner goes back to the stored value.
						scannerSettings.nonFatalError(e.getMessage());
						Log.e(TAG, "onItemSelected: " + e);
						updateChoiceValue(si, spinner);
					}
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {
					// nothing
				}
				
			};
			spinner.setOnItemSelectedListener(adapterListener);
			
			ArrayAdapter<String> adapter = new ArrayAdapter<>(context,
					R.layout.choice_textview, choice.getNames());
			spinner.setAdapter(adapter);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			updateChoiceValue(si, spinner);
			return v;
		} catch (Throwable t) {
			Log.e(TAG, "getChoiceView", t);
			return null;
		}
	}

	/**
	 * Shows a row of the form "min ≤ value ≤ max". The bounds are only displayed; the entered
	 * number is passed straight to the scanner, which accepts or refuses it.
	 */
	View getRangeView(Context context, final SettingInfo si) {
		Debug.verbose(TAG, "getRangeView(" + context + ", " + si);
		try {
			Setting.Range range = (Setting.Range) si.getSetting();
			if (range == null)
				return null;
			if (ignoreSetting(si))
				return null;
			int v = getInteger(si.getSettingGroup(), si.getSetting());
			String n = getDescription(si.getSetting());
			View view = inflater.inflate(R.layout.range, null, false);
			TextView tv = (TextView) view.findViewById(R.id.name);
			tv.setText(n);
			int min = range.getMin();
			int max = range.getMax();
			TextView tmin = (TextView) view.findViewById(R.id.min);
			TextView tmax = (TextView) view.findViewById(R.id.max);
			final EditText value = (EditText) view.findViewById(R.id.value);
			value.setText(Integer.toString(v));
			tmin.setText(min + " \u2264 ");
			tmax.setText(" \u2264 " + max);
			value.setOnEditorActionListener(new TextView.OnEditorActionListener() {

				@Override
				public boolean onEditorAction(TextView v, int actionId,
						KeyEvent event) {
					try {
						// Text that is not an int, or a value the scanner refuses, is reported and the
						// field goes back to the stored value; returning true consumes the editor
						// action either way.
						int newValue = Integer.parseInt(value.getText().toString());
						try {
							scanner.setValue(si.getSettingGroup(), si.getSetting(), newValue);
						} catch (ScanException e) {
							Log.e(TAG, "onEditorAction", e);
							scannerSettings.nonFatalError(e.getMessage());
							// Rereads the scanner's current value so the field shows what is
							// actually stored.
							value.setText(String.valueOf(scanner.getValue(si.getSettingGroup(), si.getSetting(), "")));
						}
					} catch (NumberFormatException e) {
						scannerSettings.nonFatalError(e.getMessage());
						value.setText(String.valueOf(scanner.getValue(si.getSettingGroup(), si.getSetting(), "")));
					}
					return true;
				}});
			return view;
		} catch (Throwable t) {
			Log.e(TAG, "getRangeView", t);
			return null;
		}
	}
	
	/**
	 * Uses the range layout but never fills its min and max labels. Editing behaves the same as in
	 * getRangeView.
	 */
	View getIntegerView(Context context, final SettingInfo si) {
		Debug.verbose(TAG, "getIntegerView(" + context + ", " + si);
		try {
			if (ignoreSetting(si))
				return null;
			int v = getInteger(si.getSettingGroup(), si.getSetting());
			String n = getDescription(si.getSetting());
			View view = inflater.inflate(R.layout.range, null, false);
			TextView tv = (TextView) view.findViewById(R.id.name);
			tv.setText(n);
			final EditText value = (EditText) view.findViewById(R.id.value);
			value.setText(Integer.toString(v));
			value.setOnEditorActionListener(new TextView.OnEditorActionListener() {

				@Override
				public boolean onEditorAction(TextView v, int actionId,
						KeyEvent event) {
					try {
						int newValue = Integer.parseInt(value.getText().toString());
						try {
							scanner.setValue(si.getSettingGroup(), si.getSetting(), newValue);
						} catch (ScanException e) {
							Log.e(TAG, "onEditorAction", e);
							scannerSettings.nonFatalError(e.getMessage());
							value.setText(String.valueOf(scanner.getValue(si.getSettingGroup(), si.getSetting(), "")));
						}
					} catch (NumberFormatException e) {
						scannerSettings.nonFatalError(e.getMessage());
						value.setText(String.valueOf(scanner.getValue(si.getSettingGroup(), si.getSetting(), "")));
					}
					return true;
				}});
			return view;
		} catch (Exception e) {
			Log.e(TAG, "getIntegerView", e);
			return null;
		}
	}
	
	/**
	 * Displays the value's toString() passed through Utilities.encodeString. A value that is not
	 * Serializable fails the cast, and the method then logs and returns null.
	 */
	View getReadOnlyView(Context context, final SettingInfo si) {
		Debug.verbose(TAG, "getReadOnlyView(" + context + ", " + si);
		try {
			if (ignoreSetting(si))
				return null;
			Serializable oval = (Serializable) scanner.getValue(si.getSettingGroup(), si.getSetting());
			String n = getDescription(si.getSetting());
			View view = inflater.inflate(R.layout.read_only, null, false);
			TextView tv = (TextView) view.findViewById(R.id.name);
			tv.setText(n);
			TextView vv = (TextView) view.findViewById(R.id.value);
			vv.setText(Utilities.encodeString(oval.toString()));
			return view;
		} catch (Exception e) {
			Log.e(TAG, "getReadOnlyView", e);
			return null;
		}
		
	}
	
	/**
	 * The stored text is shown encoded, and text the user enters is decoded before it is written.
	 * encodeString and decodeString therefore need to round-trip for an unedited value to be
	 * written back unchanged.
	 */
	View getStringView(Context context, final SettingInfo si) {
		Debug.verbose(TAG, "getStringView(" + context + ", " + si);
		try {
			if (ignoreSetting(si))
				return null;
			// Read-only strings get a plain label instead of an editor.
			if (si.hasFlag(SettingInfo.FLAG_READONLY))
				return getReadOnlyView(context, si);
			String v = (String) scanner.getValue(si.getSettingGroup(), si.getSetting());
			String n = getDescription(si.getSetting());
			View view = inflater.inflate(R.layout.string, null, false);
			TextView tv = (TextView) view.findViewById(R.id.name);
			tv.setText(n);
			final EditText value = (EditText) view.findViewById(R.id.value);
			value.setText(Utilities.encodeString(v));
			value.setOnEditorActionListener(new TextView.OnEditorActionListener() {

				@Override
				public boolean onEditorAction(TextView tv, int actionId,
						KeyEvent event) {
					String v = value.getText().toString();
					// Text the user typed in encoded form is converted back before it reaches the
					// scanner.
					v = Utilities.decodeString(v);
					try {
						scanner.setValue(si.getSettingGroup(), si.getSetting(), v);
					} catch (ScanException e) {
						Log.e(TAG, "onEditorAction", e);
						scannerSettings.nonFatalError(e.getMessage());
						value.setText(Utilities.encodeString((String) scanner.getValue(si.getSettingGroup(), si.getSetting(), "")));
					}
					return true;
				}});
			return view;
		} catch (Exception e) {
			Log.e(TAG, "getStringView", e);
			return null;
		}
	}

	/**
	 * Builds the label header for a group whose ENABLE setting is missing or unsupported. Returns
	 * null if inflation fails.
	 */
	View getTextView(String string) {
		try {
			View v = inflater.inflate(R.layout.text, null, false);
			TextView text = (TextView) v.findViewById(R.id.si_symb_name);
			text.setText(string);
			return v;
		} catch (Exception e) {
			Log.e(TAG, "getTextView", e);
			return null;
		}
	}
	
	/**
	 * A setting is shown only if its info exists, FLAG_HIDDEN is clear, FLAG_SUPPORTED is set, some
	 * flag is set at all, and it has a non-null value.
	 */
	static boolean ignoreSetting(SettingInfo si) {
		if (si == null)
			return true;
		// FLAG_HIDDEN hides the setting even when it is supported.
		if (si.hasFlag(SettingInfo.FLAG_HIDDEN))
			return true;
		if (!si.hasFlag(SettingInfo.FLAG_SUPPORTED))
			return true;
		if (si.getFlags() == 0)
			return true;
		// A setting with no current value has nothing to display, so it is hidden.
		if (si.getValue() == null)
			return true;
		return false;
	}
	
	/**
	 * Refreshes a view in place and reports whether it managed to. Only Boolean values containing
	 * an si_boolean switch succeed. Every other type, a null setting, or a failed read returns
	 * false, and callers then rebuild the row.
	 */
	boolean updateView(SettingGroup group, Setting setting, View view) {
		Debug.verbose(TAG, "updateView(" + group + ", " + setting + ", " + view);
		if (setting ==  null) {
			Log.e(TAG, "updateView: setting is null");
			return false;
		}
		Object v = null;
        try {
            v = scanner.getValue(group, setting);
        } catch (ScanException e) {
            Log.e(TAG, "updateView(" + group + ", " + setting + "):", e);
            return false;
        }
		if (v == null) {
		    Log.e(TAG, "updateView(" + group + ", " + setting + "): value is null");
		    return false;
		}
		if (v instanceof Boolean) {
			Switch sw = (Switch) view.findViewById(R.id.si_boolean);
			if (sw == null) {
				Log.e(TAG, "updateView(" + group + ", " + setting + "): no si_boolean found");
				return false;
			}
			sw.setChecked(((Boolean)v).booleanValue());
			return true;
		}
		return false;
	}

	/**
	 * A snapshot of the list. groupViews and childViews are parallel lists, indexed the same way
	 * as the adapter's groups. groupList keeps every sorted group, including empty ones that were
	 * skipped. groupMap holds only the groups that were added.
	 */
	class SettingsAndViews {

	    ArrayList<SettingGroup> groupList = new ArrayList<>();
        HashMap<SettingGroup, Group> groupMap = new HashMap<>();

	    ArrayList<View> groupViews = new ArrayList<>();
        ArrayList<List<View>> childViews = new ArrayList<>();
        
        /**
         * existing, when not null, supplies views that can be reused. Because the children are
         * built first, the header can be chosen from how many rows the group has.
         */
        public SettingsAndViews(SettingsAndViews existing) {
            Debug.verbose(TAG, "SettingsAndViews(" + existing + ")");
            if (scanner == null)
                return;
            groupList.addAll(scanner.getSettingGroups());
	        Collections.sort(groupList, sorter);
            for (SettingGroup sf : groupList) {
                Debug.verbose(TAG, "Doing group " + sf);
                SettingList.SettingsAndViews.Group old = null;
                if (existing != null)
                    old = existing.groupMap.get(sf);
                List<SettingAndView> children = getChildren(scannerSettings, sf, old);
                Debug.verbose(TAG, "Group " + sf + " has " + children.size() + " children");
                boolean enableSupported = enableSupported(sf);
                // A group with no ENABLE switch and no child rows would show an empty header, so
                // it is left out.
                if (!enableSupported && (children.size() == 0)) {
                    Debug.verbose(TAG, "Group " + sf + " is empty");
                    continue;
                }
                if (old != null) {
                    // The old header is kept only if its switch can be refreshed; otherwise a new
                    // header is built.
                    if (updateView(sf, old.setting, old.view)) {
                        add(sf, new SettingAndView(old.setting, old.view), children);
                        continue;
                    }
                }
                Debug.verbose(TAG, "New group " + sf);
                add(sf, getMainView(sf, children.size(), enableSupported), children);
            }
        }
        
        /**
         * Adds the group to the map and to both view lists at once, so the group at index i of
         * groupViews always has its children at index i of childViews.
         */
        public Group add(SettingGroup group, SettingAndView svParent, List<SettingAndView> svChildren) {
            Group newGroup = new Group(group, svParent, svChildren);
            groupMap.put(group, newGroup);
            groupViews.add(svParent.view);
            childViews.add(newGroup.childViews);
            return newGroup;
        }
        
        public GenericExpandableListAdapter getAdapter() {
            return new GenericExpandableListAdapter(groupViews, childViews);
        }

        /**
         * Views are compared by the default identity equality of View. Two snapshots are equal
         * only when the same groups hold the very same view objects, which happens when every view
         * was reused.
         */
        @Override
        public boolean equals(Object obj) {
            if (!(obj instanceof SettingsAndViews))
                return false;
            SettingsAndViews x = (SettingsAndViews) obj;
            if (!x.groupList.equals(groupList))
                return false;
            if (!x.groupMap.equals(groupMap))
                return false;
            if (!x.groupViews.equals(groupViews))
                return false;
            if (!x.childViews.equals(childViews))
                return false;
            return true;
        }
        
        /**
         * Works in two passes. The first pass gives up if any change would add or remove a visible
         * row: a visible row whose setting is now ignored, or an unignored setting with no row.
         * The second pass refreshes the existing views. A false result tells the caller to rebuild
         * the snapshot.
         */
        public boolean update(List<SettingInfo> changedSettings) {
            Debug.verbose(TAG, "update(" + changedSettings + ")");
            if (changedSettings == null)
                return false;
            // verify that we can update the keys
            for (SettingInfo info : changedSettings) {
                View oldView = settingsAndViews.find(info.getSettingGroup(), info.getSetting());
                if ((oldView != null) && ignoreSetting(info)) {
                    // a setting was deleted. Just recompute instead.
                    Debug.verbose(TAG, "Deleted setting: " + info);
                    return false;
                }
                if ((oldView == null) && (!ignoreSetting(info))) {
                    Debug.verbose(TAG, "New setting: " + info);
                    return false;
                }
            }
            // update the values in the same views.
            for (SettingInfo info : changedSettings) {
                if (ignoreSetting(info))
                    continue;
                View oldView = settingsAndViews.find(info.getSettingGroup(), info.getSetting());
                // Only switches are refreshed in place; any other row is rebuilt by the caller.
                if (!updateView(info.getSettingGroup(), info.getSetting(), oldView))
                    return false;
            }
            return true;
        }

        /**
         * Checks the header setting first, which is ENABLE for a switch header, and then the child
         * rows. Returns null for an unknown group or setting.
         */
        public View find(SettingGroup sg, Setting setting) {
            Debug.verbose(TAG, "find(" + sg + ", " + setting + ")");
            Group g = groupMap.get(sg);
            if (g == null)
                return null;
            if (Utilities.eq(g.setting, setting))
                return g.view;
            return g.settingMap.get(setting);
        }
        
        /**
         * One group's header and rows. childViews keeps their display order, and settingMap finds
         * a row by its setting when reusing or refreshing.
         */
        class Group {
            SettingGroup group;
            
            HashMap<Setting,View> settingMap = new HashMap<>();
            Setting setting;
            View view;
            
            List<View> childViews = new ArrayList<>();

            /**
             * Each child is added to childViews and to settingMap. If a setting appeared twice,
             * the map would keep only its last view.
             */
            public Group(SettingGroup group, SettingAndView svParent, List<SettingAndView> svChildren) {
                Debug.verbose(TAG, "new Group: " + group + " children " + svChildren);
                this.group = group;
                this.setting = svParent.setting;
                this.view = svParent.view;
                for (SettingAndView sv : svChildren) {
                    childViews.add(sv.view);
                    settingMap.put(sv.setting, sv.view);
                }
            }

            /**
             * Compares the group, the header view and the child views, with views matched by
             * identity. The header setting is not compared.
             */
            @Override
            public boolean equals(Object obj) {
                if (!(obj instanceof Group))
                    return false;
                Group x = (Group) obj;
                if (!x.group.equals(group))
                    return false;
                if (!x.view.equals(view))
                    return false;
                if (!x.settingMap.equals(settingMap))
                    return false;
                if (!x.childViews.equals(childViews))
                    return false;
                return true;
            }            
        }
	}
	
}
