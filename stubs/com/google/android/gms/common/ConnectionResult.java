// Stand-in for Google Play Services: its client library answers only through the Play Services
// app on the device, which the Robolectric device does not have. Here: the availability result codes.
package com.google.android.gms.common;

public class ConnectionResult {
    public static final int SUCCESS = 0;
    public static final int SERVICE_MISSING = 1;
}
