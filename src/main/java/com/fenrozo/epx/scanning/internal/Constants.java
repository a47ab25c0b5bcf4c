package com.fenrozo.epx.scanning.internal;

import com.fenrozo.epx.scanning.api.Constants.Types;
import com.fenrozo.epx.scanning.api.Setting;
import com.fenrozo.epx.scanning.api.SettingGroup;

/**
 * Constants shared by the scan service, its drivers and the client library, but not part of the
 * public API. As in api.Constants, each id is fixed and unique.
 */
public interface Constants {

    /** The status returned by a set() that succeeded. */
    Status SUCCESS = new StatusImpl(-3270167420125494643L, "SUCCESS", "Success");

    /** The scan service's own settings, such as DEFAULT_SCANNER and SCANNERS. */
    SettingGroup SCAN_SERVICE = new SettingGroupImpl(-4841401368774571669L, "SCAN_SERVICE", "Scan Service");

    /** The list of ScannerInfo of the service, or of a driver for scanner id 0. */
    Setting SCANNERS = new SettingImpl(-7201504957762276291L, "SCANNERS", "Scanners", Types.LIST);

    /** The list of Customizables a driver defines, so the service can register them. */
    Setting CUSTOM_OBJECTS = new SettingImpl(8111173547584228585L, "CUSTOM_OBJECTS", "Custom Objects", Types.LIST);

    /** The list of SettingParcels of every setting of a scanner. */
    Setting ALL_SETTINGS = new SettingImpl(3175234197778740720L, "ALL_SETTINGS", "All Settings", Types.LIST);
}
