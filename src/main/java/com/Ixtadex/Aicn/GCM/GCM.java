/*
 * Registers the device for Google Cloud Messaging and caches the registration id in the
 * "aicn_global" preferences, tied to the app's version code. doGCM checks for Play Services and
 * reads any cached id. Only when no valid id exists does it start a background task, which
 * registers and reports the id to the web service. The static gcm and regid fields are shared
 * between doGCM and that task. Notify reads NotificationIconDrawable to show incoming messages.
 */
package com.Ixtadex.Aicn.GCM;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.util.Log;

import com.Ixtadex.Aicn.WebService.WebService;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

public class GCM
{
    // Google project id
    private static String SENDER_ID = "YOUR_GCM_SENDER_ID"; 
 
    /**
     * Drawable resource id used by Notify as both the small icon and the layout image. It holds -1
     * until the app assigns a real resource.
     */
    public static int NotificationIconDrawable = -1;
    private static GoogleCloudMessaging gcm;
    private static String regid;
    private static final String PROPERTY_REG_ID = "gcm_registration_id";
    private static final String PROPERTY_APP_VERSION = "app_version";
    
    public static void doGCM(Context ctx, Activity act)
    {
        if (checkPlayServices(ctx, act)) {
            gcm = GoogleCloudMessaging.getInstance(ctx);
            regid = getRegistrationId(ctx);
            if (regid.isEmpty()) registerInBackground(ctx);
        }
    	else Log.i("GCM", "No valid Google Play Services APK found.");
    }
    
    private static SharedPreferences getSP(Context ctx)
    {
        return ctx.getSharedPreferences("aicn_global", Context.MODE_PRIVATE);
    }
    
    private static boolean checkPlayServices(Context ctx, Activity act)
    {
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(ctx);
        // Any code other than SUCCESS counts as unavailable, including codes the user could
        // resolve.
        if (resultCode != ConnectionResult.SUCCESS) return false;
        return true;
    }
    
    private static void storeRegistrationId(Context ctx, String regId)
    {
        SharedPreferences prefs = getSP(ctx);
        int appVersion = getAppVersion(ctx);

        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PROPERTY_REG_ID, regId);
        editor.putInt(PROPERTY_APP_VERSION, appVersion);
        // commit writes synchronously. Here it runs on the AsyncTask's background thread.
        editor.commit();
    }
    
    private static String getRegistrationId(Context ctx)
    {
        SharedPreferences prefs = getSP(ctx);
        String registrationId = prefs.getString(PROPERTY_REG_ID, "");
        // An empty result tells doGCM to start a new registration.
        if (registrationId.isEmpty())
            return "";

        // With the Integer.MIN_VALUE default, an id saved without a version never matches. After
        // an app update the versionCode differs, so an empty string is returned and the device
        // registers again.
        int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
        int currentVersion = getAppVersion(ctx);
        if (registeredVersion != currentVersion)
            return "";
        return registrationId;
    }
    
    private static int getAppVersion(Context context)
    {
        try
        {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        }
		catch (PackageManager.NameNotFoundException e)
		{
            // The app queries its own package name, so the checked exception is rethrown unchecked
            // rather than passed to callers.
            throw new RuntimeException("Could not get package name: " + e);
        }
    }
    
    private static void registerInBackground(final Context ctx)
    {
        new AsyncTask<Void, Void, Void>()
		{
            @Override
            protected Void doInBackground(Void... params)
            {
            	try
            	{
	                // doGCM sets gcm before starting this task; the check covers the case where it
	                // is still null.
	                if (gcm == null) gcm = GoogleCloudMessaging.getInstance(ctx);
	                regid = gcm.register(SENDER_ID);
	
	                // Persist the regID once the backoffice has it - no need to register again.
	                // When the call fails nothing is stored, so the next doGCM registers again.
	                if (WebService.registerGCMAndroidDevice(regid)) storeRegistrationId(ctx, regid);
            	}
            	catch (Exception ex)
            	{
            		// Errors are ignored
            	}
                return null;
            }
        }.execute(null, null, null);
    }
}
