package com.Ixtadex.Aicn;

import android.app.Application;

import com.Ixtadex.Aicn.GCM.GCM;
import com.Ixtadex.Aicn.WebService.WebService;
import com.Ixtadex.DrentsLandschap.R;

public class AicnApplication extends Application {
	@Override
	public void onCreate() {
		super.onCreate();
		// Set in the application's onCreate, so these values are in place before any activity of
		// the process starts.
		WebService.BackofficeAppId=75;
		WebService.FacebookLink="http://www.naturetrust.example/";
		GCM.NotificationIconDrawable=R.drawable.icon;
	} 
}
