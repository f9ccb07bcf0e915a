// Stand-in for Google Play services' GooglePlayServicesUtil: there is no on-device service to ask,
// so it always answers that the service is available.
package com.google.android.gms.common;

import android.content.Context;

public class GooglePlayServicesUtil {
    public static int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }
}
