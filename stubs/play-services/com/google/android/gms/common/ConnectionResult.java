// Stand-in for Google Play services' ConnectionResult (play-services-gcm is not served): only the
// member the app calls.
package com.google.android.gms.common;

public class ConnectionResult {
    public static final int SUCCESS = 0;
}
