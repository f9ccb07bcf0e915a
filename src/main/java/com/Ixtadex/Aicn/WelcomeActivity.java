package com.Ixtadex.Aicn;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.Ixtadex.Aicn.Buttons.ButtonMaker;
import com.Ixtadex.Aicn.GCM.GCM;
import com.Ixtadex.Aicn.WebService.WebService;
import com.Ixtadex.aicnlib.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

/**
 * Language selection screen built entirely in code. It fetches the app languages and colours,
 * shows the welcome text and a scrolling banner, and starts Welcome2Activity once a language is
 * chosen and its buttons are fetched.
 */
public class WelcomeActivity extends Activity {
	// View ids
	private static int idHeaderImage = 102;
	/**
	 * These ids are used with findViewById and as RelativeLayout anchors, so they must stay
	 * distinct within this layout.
	 */
	private static int idTop = 103;
	private static int idBottom = 104;
	private static int idBanner = 105;
	private static int idCenter = 106;
	private static int idText = 107;
	private static int idList = 108;
	private static int idTextPanel = 109;
	private RelativeLayout global_panel;
	private DisplayMetrics dm = null;
	
	/**
	 * Written on the background thread in AppLangsTask and read on the UI thread after it
	 * finishes; null means the fetch failed and UpdateScreen shows the network error.
	 */
	public WebService.AppLangs applangs = null;
	public WebService.AppButtons appbuttons = null;
	private LanguageListAdapter newAdpt = null;
	private Bitmap headerBitmap;
	private RotateAnimation loadinganimation;
	private ImageView loadingimage;

    @Override
	public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		GCM.doGCM(getApplicationContext(), this);
		dm = getResources().getDisplayMetrics();
		// Initialise the loading indicator animation
		loadinganimation = new RotateAnimation(0,360,16,16);
		// The pivot 16,16 is the centre of the 32x32 px loading image, so a change to that size
		// needs a matching change here.
		loadinganimation.setInterpolator(new LinearInterpolator());
		loadinganimation.setRepeatCount(Animation.INFINITE);
		loadinganimation.setDuration(700);
		// Get preferences
		SharedPreferences sp = getSharedPreferences("aicn_global", MODE_PRIVATE);
		// Global container
		global_panel = new RelativeLayout(this);
		global_panel.setLayoutParams(new WindowManager.LayoutParams(WindowManager.LayoutParams.FILL_PARENT, WindowManager.LayoutParams.FILL_PARENT));
		// Stored colours come from the last successful fetch; until one succeeds, these defaults
		// apply.
		global_panel.setBackgroundColor(sp.getInt("BackgroundColour", Color.rgb(60, 60, 60))); // Set main bgcolour
		setContentView(global_panel);
		
		// Top layer
		RelativeLayout top_panel = new RelativeLayout(this);
		top_panel.setId(idTop);
		top_panel.setBackgroundResource(R.drawable.header);
		top_panel.getBackground().setDither(true);
		top_panel.setPadding(0, getDP(2), 0, getDP(2));
		RelativeLayout.LayoutParams top_panelLayout = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.FILL_PARENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		// The fixed 56 dp height overrides the WRAP_CONTENT given above.
		top_panelLayout.height = getDP(56);
		top_panelLayout.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		global_panel.addView(top_panel, top_panelLayout);
		// ImageView for header image
		ImageView header_image = new ImageView(this);
		header_image.setId(idHeaderImage);
		LinearLayout.LayoutParams header_imageLayout = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT, 
				LinearLayout.LayoutParams.FILL_PARENT);
		header_image.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		top_panel.addView(header_image, header_imageLayout);

		// Loading indicator image
		loadingimage = new ImageView(this);
		loadingimage.setImageDrawable(getResources().getDrawable(R.drawable.loading));
		RelativeLayout.LayoutParams loadingimageParams = new RelativeLayout.LayoutParams(
				32, 32);
		loadingimageParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		loadingimageParams.addRule(RelativeLayout.CENTER_VERTICAL);
		loadingimageParams.setMargins(0, 0, 20, 0);
		top_panel.addView(loadingimage, loadingimageParams);

		// Bottom layer
		ScrollView bottom_panel = new ScrollView(this);
		bottom_panel.setId(idBottom);
		bottom_panel.setBackgroundResource(R.drawable.footer);
		bottom_panel.getBackground().setDither(true);
		RelativeLayout.LayoutParams bottom_panelLayout = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.FILL_PARENT, 
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		bottom_panelLayout.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		bottom_panelLayout.height = getDP(20);
		global_panel.addView(bottom_panel, bottom_panelLayout);
		// TextView for Banner advert
		TextView banner_text = new TextView(this);
		banner_text.setId(idBanner);
		banner_text.setSingleLine(true);
		banner_text.setTextColor(Color.BLACK); 
		banner_text.setTextSize(14);
		banner_text.setEllipsize(TextUtils.TruncateAt.MARQUEE);
		RelativeLayout.LayoutParams banner_textLayout = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT, 
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		// A fixed 10000 px width lets the single-line banner lay out at full length instead of
		// being cut at screen width; startBannerAnimation slides it across.
		banner_textLayout.width = 10000;
		bottom_panel.addView(banner_text, banner_textLayout);

		// Center layer
		RelativeLayout center_panel = new RelativeLayout(this);
		center_panel.setId(idCenter);
		center_panel.setPadding(5, 5, 5, 5);
		RelativeLayout.LayoutParams center_panelLayout = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.FILL_PARENT, 
				RelativeLayout.LayoutParams.FILL_PARENT);
		// The centre panel fills the gap between the top and bottom panels, so those ids must
		// already be set.
		center_panelLayout.addRule(RelativeLayout.ABOVE, idBottom);
		center_panelLayout.addRule(RelativeLayout.BELOW, idTop);
		center_panelLayout.setMargins(5, 5, 5, 5);
		global_panel.addView(center_panel, center_panelLayout);
		
		// Text view in center panel in scrollview
		ScrollView text_panel = new ScrollView(this);
		text_panel.setId(idTextPanel);
		RelativeLayout.LayoutParams text_panelLayout = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.FILL_PARENT, 
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		// No more than half the remaining space:
		text_panelLayout.height = (dm.heightPixels-110)/2;
		// On an 800 px tall screen this is (800-110)/2 = 345 px. The value is in raw pixels, not
		// dp.
		center_panel.addView(text_panel, text_panelLayout);
		TextView tv = new TextView(this);
		tv.setId(idText);
		LinearLayout.LayoutParams tvLayout = new LinearLayout.LayoutParams(
											LinearLayout.LayoutParams.FILL_PARENT, 
											LinearLayout.LayoutParams.WRAP_CONTENT);
		tv.setTextColor(sp.getInt("TextColour", Color.WHITE));
		tv.setTextSize(16);
		tv.setSingleLine(false);
		text_panel.addView(tv, tvLayout);

		// ListView for languages
		ListView lv = new ListView(this);
		RelativeLayout.LayoutParams lvLayout = new RelativeLayout.LayoutParams(
											RelativeLayout.LayoutParams.FILL_PARENT, 
											RelativeLayout.LayoutParams.WRAP_CONTENT);
		lv.setId(idList);
		lv.setCacheColorHint(Color.TRANSPARENT);
		// With no divider drawable, the divider height acts as a 5 px gap between rows.
		lv.setDivider(null);
		lv.setDividerHeight(5);
		// The list takes whatever space is left below the text panel, down to the bottom of the
		// centre panel.
		lvLayout.addRule(RelativeLayout.BELOW, idTextPanel);
		lvLayout.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		lvLayout.setMargins(0, 20, 0, 0);
		center_panel.addView(lv, lvLayout);
		// Set a listener for the list
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
		    @Override
		    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		    	// The item view id is 100000 plus the language id
		    	int languageId = view.getId()-100000;
		    	// Welcome2Activity reads this static, so it is set before that activity is
		    	// started. The click position is not used, only the row id.
		    	Welcome2Activity.languageid = languageId;	// Set this here too
		    	// Update the text of the buttons, and start the Welcome2Activity
		    	setLocale(languageId);
		    	// setLocale has already run, so resources loaded from here on use the chosen
		    	// language. The list takes no taps until WelcomeTask is done.
		    	parent.setEnabled(false);
		    	new WelcomeTask().execute(languageId);
		    }
		});

		// Preset button colours
		ButtonMaker.InitWithColours(sp.getInt("ButtonTextColour", Color.WHITE), sp.getInt("ButtonBackgroundColour", Color.GRAY));
		
		// Create an async task to obtain the application languages
		new AppLangsTask().execute();
    }

	// Change locale such that the button text, and the app languages text, is returned in the desired language.
	// Warning note that these values are hard-coded in the switch statement below.
	private void setLocale(int languageId) {
		// Ids other than 2, 3 and 4, including 1, keep Dutch.
		Locale myLocale = new Locale("nl"); // Default is Dutch
		switch(languageId) {
			case 2: myLocale = Locale.ENGLISH;
					break;
			case 3: myLocale = Locale.GERMAN;
					break;
			case 4: myLocale = Locale.FRENCH;
					break;
		}
		Resources res = getResources();
        // Change locale settings in the app.
        DisplayMetrics dm = res.getDisplayMetrics();
        Configuration conf = res.getConfiguration();
        conf.locale = myLocale;
        // This changes the app's resources configuration, so it affects strings loaded afterwards,
        // not views that already show text.
        res.updateConfiguration(conf, dm);
    }

	// Update the screen contents, or report a network error if applangs could not be retrieved
	private void UpdateScreen() {
		// Null means GetLanguages failed.
		if (applangs != null) {
			// Header image
			ImageView header_image = (ImageView)findViewById(idHeaderImage);
			// Handed over through a static field so the second activity can reuse the bitmap
			// without fetching it again.
			FacilitiesActivity.headerImage = headerBitmap;	// save to set as headerimage in 2nd activity
			header_image.setImageBitmap(headerBitmap);
			
			SharedPreferences sp = getSharedPreferences("aicn_global", MODE_PRIVATE);
			String t = "";
			String b = "";
			// Only entries with LanguageId 1 to 4 add text, in array order. Texts are joined by a
			// blank line and banners by five spaces, so two languages give "A\r\n\r\nB" and "X
			// Y". Every entry still appears in the list below.
			for(int onlang = 0; onlang < applangs.Languages.length; onlang++) {
				if(applangs.Languages[onlang].LanguageId == 1) {
					t = t + (t.length() > 0 ? "\r\n\r\n" : "") + applangs.Languages[onlang].WelcomeText;
					b = b + (b.length() > 0 ? "     " : "") + applangs.Languages[onlang].WelcomeBanner;
				}
				if(applangs.Languages[onlang].LanguageId == 2) {
					t = t + (t.length() > 0 ? "\r\n\r\n" : "") + applangs.Languages[onlang].WelcomeText;
					b = b + (b.length() > 0 ? "     " : "") + applangs.Languages[onlang].WelcomeBanner;
				}
				if(applangs.Languages[onlang].LanguageId == 3) {
					t = t + (t.length() > 0 ? "\r\n\r\n" : "") + applangs.Languages[onlang].WelcomeText;
					b = b + (b.length() > 0 ? "     " : "") + applangs.Languages[onlang].WelcomeBanner;
				}
				if(applangs.Languages[onlang].LanguageId == 4) {
					t = t + (t.length() > 0 ? "\r\n\r\n" : "") + applangs.Languages[onlang].WelcomeText;
					b = b + (b.length() > 0 ? "     " : "") + applangs.Languages[onlang].WelcomeBanner;
				}
			}
			TextView text_view = (TextView)findViewById(idText);
			text_view.setTextColor(sp.getInt("TextColour", Color.WHITE));
			text_view.setText(t);
			// Advert banner
			TextView banner_text = (TextView)findViewById(idBanner);
			if(banner_text != null) {
				banner_text.setText(b, TextView.BufferType.SPANNABLE);
				startBannerAnimation(WelcomeActivity.this, b);
			}
			
			// Fill listview with array data
			ListView list_view = (ListView)findViewById(idList);
			// The adapter gets its own ArrayList, built from the array.
			newAdpt = new LanguageListAdapter(this, R.layout.languagelist, new ArrayList<WebService.AppLangDetails>(Arrays.asList(applangs.Languages)));
			list_view.setAdapter(newAdpt);

			// If only one language then go straight on with it
			if (applangs.Languages.length == 1) {
				// With a single language, selection is skipped and the same steps as the click
				// handler run at once.
				int languageId = applangs.Languages[0].LanguageId;
		    	Welcome2Activity.languageid = languageId;	// Set this here too
		    	setLocale(languageId);
		    	new WelcomeTask().execute(languageId);
			}
		} else {
			// The OK button only dismisses the dialog; nothing retries the fetch.
			AlertDialog.Builder bld = new AlertDialog.Builder(this);
			bld.setTitle(R.string.title_networkerror);
			bld.setMessage(R.string.text_networkerror);
			bld.setIcon(android.R.drawable.ic_dialog_alert);
			bld.setPositiveButton(android.R.string.ok,  null);	// No action
			AlertDialog dlg = bld.create();
			dlg.show();
		}
	}

	private void startLoadingIndicator() {
		loadingimage.startAnimation(loadinganimation);
		loadingimage.setVisibility(View.VISIBLE);
	}

	private void stopLoadingIndicator() {
		loadingimage.setVisibility(View.INVISIBLE);
		// Clearing the animation stops the endlessly repeating rotation on the hidden view.
		loadingimage.setAnimation(null);
	}

	// Start animation from right edge of screen to off the left.
	private void startBannerAnimation(Context ctx, String txt) {
		// Text width is measured at 14 scaled like sp, to match the banner's text size.
		Paint p = new Paint ();
		p.setTextSize(14 * ctx.getResources().getDisplayMetrics().scaledDensity);
		float mt = p.measureText(txt);
		TextView banner_text = (TextView)findViewById(idBanner);
		// The text starts 100 px past the right edge and ends 100 px past its own width off the
		// left. For a 480 px screen and 600 px of text it moves from 580 to -700. The duration is
		// fixed, so longer banners move faster.
		TranslateAnimation m_ta = new TranslateAnimation(dm.widthPixels+100, -mt-100, 0, 0);
		m_ta.setDuration(10000); // time in msec to traverse text
		m_ta.setInterpolator(new LinearInterpolator());
		m_ta.setRepeatCount(Animation.INFINITE);
        // Associate a slide animation with banner
        banner_text.startAnimation(m_ta);
	}

	/**
	 * Loads languages, colours and the header image off the UI thread, and stores the colours and
	 * flags in preferences for this and later screens.
	 */
	private class AppLangsTask extends AsyncTask<Void, Void, Void> {
		private WebService ws;
		
		@Override
	    protected void onPreExecute() {
	    	startLoadingIndicator();
	    	ws = new WebService();
	    }

		@Override
		protected Void doInBackground(Void... params) {
			// Connect and get languages, button text, and popup text, store in 'applangs'
			applangs = ws.GetLanguages(WelcomeActivity.this);
			if (applangs != null) {
				// The header bitmap is fetched here on the background thread, cached under the
				// "WHeaderImage" key.
				headerBitmap = WebService.WebImgCache(WelcomeActivity.this, applangs.HeaderImage, "WHeaderImage");
				// Populate colour variables
				int BackgroundColour = Color.parseColor("#"+applangs.BackgroundColour);
				int TextColour = Color.parseColor("#"+applangs.TextColour);
				int ButtonBackgroundColour = Color.parseColor("#"+applangs.ButtonBackgroundColour);
				int ButtonTextColour = Color.parseColor("#"+applangs.ButtonTextColour);
				// Store these in shared preference settings
				SharedPreferences sp = getSharedPreferences("aicn_global", MODE_PRIVATE);
				SharedPreferences.Editor ed = sp.edit();
				ed.putInt("BackgroundColour", BackgroundColour);
				ed.putInt("TextColour", TextColour);
				ed.putInt("ButtonBackgroundColour", ButtonBackgroundColour);
				ed.putInt("ButtonTextColour", ButtonTextColour);
				ed.putString("AppName", applangs.AppName);
				ed.putBoolean("showPlanButton", applangs.showPlanButton);
				ed.putBoolean("showPlanSearch", applangs.showPlanSearch);
				// commit writes synchronously, so onPostExecute reads the new values back.
				ed.commit();
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			// Restore preferences and update colours that might have changed
			SharedPreferences sp = getSharedPreferences("aicn_global", MODE_PRIVATE);
			// Colours are read back from preferences, so stored or default colours apply even when
			// the fetch failed.
			global_panel.setBackgroundColor(sp.getInt("BackgroundColour", Color.rgb(60, 60, 60)));
			ButtonMaker.InitWithColours(sp.getInt("ButtonTextColour", Color.WHITE), sp.getInt("ButtonBackgroundColour", Color.GRAY));
			stopLoadingIndicator();
			UpdateScreen();
			ws = null;
		}
	}

	/**
	 * Fetches the button set for the chosen language, then opens Welcome2Activity.
	 */
	private class WelcomeTask extends AsyncTask<Integer, Void, Void> {
		private WebService ws;
		
		@Override
	    protected void onPreExecute() {
	    	startLoadingIndicator();
	    	ws = new WebService();
	    }
		
		@Override
		protected Void doInBackground(Integer... params) {
			int langid = params[0];
			// Connect and get the buttons for the chosen language, store in 'appbuttons'
			appbuttons = ws.GetButtons(langid);
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			stopLoadingIndicator();
			ws = null;
			findViewById(idList).setEnabled(true);
			// Change intent to Welcome2Activity
	    	Welcome2Activity.appbuttons = appbuttons;	// Pass this to static variable
	    	startActivity(new Intent(WelcomeActivity.this, Welcome2Activity.class));
		}
	}
	
    // Convert dp to pixels for current screen
	private int getDP(int sz) {
		// The added 0.5 rounds to the nearest pixel: 3 dp at density 1.5 is 4.5 px and becomes 5.
		return (int) (sz * dm.density + 0.5f);
	}

}
