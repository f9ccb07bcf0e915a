/*
 * Fills process-wide static settings once, when the application process starts: the web service
 * app id and link, the notification icon, and the button height, text size, corner radii and arrow
 * drawables that screens read when they build their buttons.
 */
package com.Ixtadex.Aicn;

import android.app.Application;

import com.Ixtadex.Aicn.Buttons.Buttons;
import com.Ixtadex.Aicn.GCM.GCM;
import com.Ixtadex.Aicn.WebService.WebService;
import com.Ixtadex.DrentsLandschap.R;

public class AicnApplication extends Application {
	@Override
	public void onCreate() {
		super.onCreate();
		WebService.BackofficeAppId=75;
		WebService.FacebookLink="http://www.naturetrust.example/";
		GCM.NotificationIconDrawable=R.drawable.icon;
		// Button sizes follow the screen's density. ButtonMaker reads the radii when it builds its
		// drawables, which happens after this.
		float density=getResources().getDisplayMetrics().density;
		// Converts 48 dp to pixels, rounded to nearest; at density 1.5 this gives (int)(72 + 0.5)
		// = 72 pixels.
		Buttons.height=(int)(48*density+0.5f);
		Buttons.textsize=16;
		Buttons.normal_border_radius=6*density;
		Buttons.pressed_border_radius=6*density;
		Buttons.left_large=getResources().getDrawable(R.drawable.arrow_left_large);
		Buttons.right_large=getResources().getDrawable(R.drawable.arrow_right_large);
		Buttons.left_small=getResources().getDrawable(R.drawable.arrow_left_small);
		Buttons.right_small=getResources().getDrawable(R.drawable.arrow_right_small);
	} 
}
