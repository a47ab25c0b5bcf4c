/*
 * Stores each scanner setting as a SettingAndValue keyed by a string built from its group id and
 * setting id, so lookups depend only on the ids. A group and setting pair maps to at most one
 * entry.
 */
package com.fenrozo.epx.scanning.zxing_driver2;

import com.fenrozo.epx.scanning.api.Setting;
import com.fenrozo.epx.scanning.api.SettingGroup;
import com.fenrozo.epx.scanning.internal.SettingAndValue;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashMap;

public class ParameterMap {
    private HashMap<String, SettingAndValue> paramHash = new HashMap<>();

    /**
     * For example, group id 5 and setting id 7 give the key "5/7".
     */
    private static String paramKey(SettingGroup sg, Setting sn) {
        return sg.getId() + "/" + sn.getId();
    }

    public SettingAndValue get(SettingGroup sg, Setting sn) {
        String key = paramKey(sg, sn);
        return paramHash.get(key);
    }

    /**
     * Returns null both for a missing entry and for a stored null, so callers cannot tell the two
     * apart.
     */
    public Object getValue(SettingGroup sg, Setting sn) {
        String key = paramKey(sg, sn);
        SettingAndValue value = paramHash.get(key);
        if (value == null) {
            return null;
        }
        return value.getValue();
    }

    /**
     * Does nothing for a missing key; only put creates entries.
     */
    public void setValue(SettingGroup sg, Setting sn, Serializable value) {
        String key = paramKey(sg, sn);
        SettingAndValue sav = paramHash.get(key);
        if (sav != null) {
            sav.setValue(value);
        }
    }

    /**
     * Replaces any earlier entry for the same pair, including its flags.
     */
    public void put(SettingGroup sg, Setting sn, Serializable data, int flags) {
        paramHash.put(paramKey(sg, sn), new SettingAndValue(sg, sn, data, flags));
    }

    /**
     * This is the map's live view, so later puts show up in it.
     */
    public Collection<SettingAndValue> values() {
        return paramHash.values();
    }
}
