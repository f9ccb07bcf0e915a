/*
 * Builds an order facility's opening screen entirely in code inside one `RelativeLayout`. The
 * screen has a header with an image and a spinning loading icon, a scrolling text area, back and
 * next buttons, and a footer with a moving banner. The static fields act as inputs: `appbuttons`
 * supplies the back label and `headerImage` the header picture. When `OrderFacilityId` is nonzero,
 * `onCreate` starts `OrderFacilityTask`, which fetches the facility from `WebService` off the main
 * thread and then fills the banner and start text. The next button copies these statics and the
 * fetched facility into `OrderFacilityActivity`'s statics before starting it.
 */
package com.Ixtadex.Aicn.Order;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.Ixtadex.Aicn.Buttons.ButtonMaker;
import com.Ixtadex.Aicn.Buttons.Buttons;
import com.Ixtadex.Aicn.WebService.WebService;
import com.Ixtadex.aicnlib.R;

public class OrderFacilityStart extends Activity  
{
	private ImageView loadingimage;
	private RotateAnimation loadinganimation;

	/**
	 * These fixed ids let `RelativeLayout` rules such as BELOW and ABOVE, and later `findViewById`
	 * calls, refer to views built in code. They only need to differ from each other within this
	 * layout.
	 */
	private static int   		idTop   	 = 102;
	private static int   		idHeaderImage= 103;
	private static int   		idBottom	 = 104;
	private static int   		idBanner	 = 105;
	private static int   		idText		 = 106;
	private static int   		idButtons	 = 110;
	
	private DisplayMetrics dm;

	/**
	 * Holds the most recently created instance, assigned at the very start of `onCreate`.
	 */
	public static OrderFacilityStart ac= null;
	static public int languageid;
		
	static public int OrderFacilityId = 0;
	/**
	 * Filled by the background task, this stays null until the fetch completes, and it is never
	 * filled when `OrderFacilityId` is 0.
	 */
	public WebService.AppOrderFacility apporderfacility = null;
	static public WebService.AppButtons appbuttons = null;
	static public Bitmap headerImage = null;

	@Override
	public void onCreate(Bundle icicle) 
	{
		ac = this;
		super.onCreate(icicle);

		// Window features must be requested before `setContentView` below, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE); 
		// Colours come from the "aicn_global" preferences, defaulting to a dark grey background
		// and white text.
		SharedPreferences sp = getSharedPreferences("aicn_global", MODE_PRIVATE);

		Order.Clear(this);

		dm = getResources().getDisplayMetrics();
        
		// *** loading animation
		
		loadinganimation = new RotateAnimation(
				0f, 360f,
				16,16);
		// The pivot (16,16) passed above is in absolute pixels, the centre of the 32×32 loading
		// image, so the icon spins in place. It turns at a linear speed, endlessly, one full turn
		// per 700 ms.
		loadinganimation.setInterpolator(new LinearInterpolator());
		loadinganimation.setRepeatCount(Animation.INFINITE);
		loadinganimation.setDuration(700);

		// main panel
		RelativeLayout global_panel = new RelativeLayout(this);
		global_panel.setLayoutParams(new  WindowManager.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		global_panel.setBackgroundColor(sp.getInt("BackgroundColour", Color.rgb(60,  60,  60)));
		setContentView(global_panel);
        
		// top panel
		RelativeLayout top_panel = new RelativeLayout(this);
		top_panel.setId(idTop);
		top_panel.setBackgroundResource(R.drawable.header);
		top_panel.getBackground().setDither(true);
		top_panel.setPadding(0, getDP(2), 0, getDP(2));
	    RelativeLayout.LayoutParams top_panelLayout = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		// The height is fixed at 56 dp, overriding the WRAP_CONTENT given at construction.
		top_panelLayout.height=getDP(56);
		top_panelLayout.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		global_panel.addView(top_panel,top_panelLayout);

    	ImageView header_image = new ImageView(this);
    	header_image.setId(idHeaderImage);
	    LinearLayout.LayoutParams header_imageLayout = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    	header_image.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
    	top_panel.addView(header_image, header_imageLayout);

    	loadingimage = new ImageView(this);
	    loadingimage.setImageDrawable(getResources().getDrawable(R.drawable.loading));
        // Size and margin here are raw pixels, not dp, unlike the header height.
        RelativeLayout.LayoutParams loadingimageParams = new RelativeLayout.LayoutParams(32, 32);
        loadingimageParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
    	loadingimageParams.addRule(RelativeLayout.CENTER_VERTICAL);
    	loadingimageParams.setMargins(0, 0, 20, 0);
    	top_panel.addView(loadingimage, loadingimageParams);

        // bottom panel
		ScrollView bottom_panel = new ScrollView(this);
		bottom_panel.setId(idBottom);
		bottom_panel.setBackgroundResource(R.drawable.footer);
		bottom_panel.getBackground().setDither(true);
	    RelativeLayout.LayoutParams bottom_panelLayout = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
	    bottom_panelLayout.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
	    // The footer is a fixed 20 dp strip holding only the banner.
	    bottom_panelLayout.height = getDP(20);
	    global_panel.addView(bottom_panel, bottom_panelLayout);

	    // banner
        TextView banner_text = new TextView(this);
        banner_text.setId(idBanner);
        banner_text.setSingleLine(true);
        banner_text.setTextColor(Color.BLACK);
        banner_text.setTextSize(14);
        banner_text.setEllipsize(TextUtils.TruncateAt.MARQUEE);   
        RelativeLayout.LayoutParams banner_textLayout = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // A very large width keeps long banner text on one unclipped line. The motion comes from
        // the `TranslateAnimation` in `startBannerAnimation`.
        banner_textLayout.width=10000;
        bottom_panel.addView(banner_text, banner_textLayout);
		
        // scrollview
		ScrollView scrlview = new ScrollView(this);
	    RelativeLayout.LayoutParams scrlviewLayout = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
	    scrlviewLayout.addRule(RelativeLayout.BELOW, top_panel.getId());
	    // `idButtons` is referenced before the button panel is added, which works because
	    // `RelativeLayout` resolves sibling ids at layout time. The scroll view thus fills the
	    // space between the header and the buttons.
	    scrlviewLayout.addRule(RelativeLayout.ABOVE, idButtons);
		scrlview.setPadding(5, 5, 5, 5);
	    global_panel.addView(scrlview, scrlviewLayout);
		
		int textcolour = sp.getInt("TextColour", Color.WHITE);
        
        // text
        TextView textLabel = new TextView(this);
        textLabel.setId(idText);
        textLabel.setTextColor(textcolour);
        textLabel.setTextSize(14);
        textLabel.setPadding(getDP(5), getDP(5), getDP(5), getDP(5));
        scrlview.addView(textLabel);

        // buttons
		RelativeLayout button_panel = new RelativeLayout(this);
		button_panel.setId(idButtons);
		button_panel.setPadding(5, 5, 5, 5);
		RelativeLayout.LayoutParams button_panelLayout = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		// The button panel sits directly above the footer, and the scroll view above sits between
		// the header and this panel.
		button_panelLayout.addRule(RelativeLayout.ABOVE, idBottom);
		global_panel.addView(button_panel, button_panelLayout);

	    final Button facilities_button = ButtonMaker.createColouredButton(this);
	    facilities_button.setText(appbuttons.BackToFacilitiesFromFacility);
	    facilities_button.setTextSize(Buttons.textsize);
	    // Each button takes 48% of the screen width, aligned to opposite sides. On a 1080 px
	    // screen each is 518 px wide, leaving a 44 px gap before the panel's 10 px of padding.
	    facilities_button.setWidth((int)(dm.widthPixels*0.48f));
		facilities_button.setCompoundDrawablesWithIntrinsicBounds(Buttons.left_large, null, null, null);
	    RelativeLayout.LayoutParams facilities_buttonParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	    facilities_buttonParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		facilities_buttonParams.height = Buttons.height;
	    button_panel.addView(facilities_button,facilities_buttonParams);
        facilities_button.setOnClickListener(new View.OnClickListener() {
        	@Override 
			public void onClick(View v) {
   				// Returns RESULT_OK to the screen that started this one and closes this activity.
   				setResult(RESULT_OK);
   				finish();
            }
        });
        
	    final Button next_button = ButtonMaker.createColouredButton(this);
	    next_button.setText(R.string.order_article_nextbutton);
	    next_button.setTextSize(Buttons.textsize);
	    next_button.setWidth((int)(dm.widthPixels*0.48f));
		next_button.setCompoundDrawablesWithIntrinsicBounds(null, null, Buttons.right_large, null);
	    RelativeLayout.LayoutParams next_buttonParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	    next_buttonParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		next_buttonParams.height = Buttons.height;
	    button_panel.addView(next_button,next_buttonParams);
        next_button.setOnClickListener(new View.OnClickListener() {
        	@Override 
			public void onClick(View v) {
        		
            	// Hands state over through `OrderFacilityActivity`'s static fields.
            	// `apporderfacility` is still null if the fetch has not finished or never ran.
            	OrderFacilityActivity.OrderFacilityId = OrderFacilityId;
            	OrderFacilityActivity.languageid = languageid;
				OrderFacilityActivity.appbuttons = appbuttons;
				OrderFacilityActivity.headerImage   = headerImage;

        		OrderFacilityActivity.apporderfacility = apporderfacility;
    		    startActivity(new Intent(OrderFacilityStart.this, OrderFacilityActivity.class));
            }
        });
	    
        // `headerImage` is static and is read as given, so a null value leaves the header image
        // empty.
        header_image.setImageBitmap(headerImage);

		// update
		if (OrderFacilityId != 0)
			new OrderFacilityTask().execute();
	}

	private int getDP(int sz) {
		// Converts dp to pixels, rounding to nearest by adding 0.5 before truncation. For example,
		// 5 dp at density 1.5 gives 7.5 + 0.5 = 8 px.
		return (int)(sz * dm.density + 0.5f);
	}

	private void startLoadingIndicator() {
	    loadingimage.startAnimation(loadinganimation);
	    loadingimage.setVisibility(View.VISIBLE);
	}
	
	private void stopLoadingIndicator() {
	    // Reverses `startLoadingIndicator`: the icon is hidden and its rotation animation is
	    // detached.
	    loadingimage.setVisibility(View.INVISIBLE);
	    loadingimage.setAnimation(null);
	}

	
	/**
	 * `onPreExecute` and `onPostExecute` run on the UI thread and `doInBackground` on a worker.
	 * `apporderfacility` is therefore written off the UI thread but only read after the work is
	 * done.
	 */
	private class OrderFacilityTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected void onPreExecute() {
			startLoadingIndicator();
		}

		@Override
		protected Void doInBackground(Void... params) {
			WebService ws = new WebService();
			// A null result leaves the banner and text unchanged, because `ShowOrderFacility`
			// checks for null.
			apporderfacility = ws.GetOrderFacility(OrderFacilityId, languageid);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// Content is shown before the spinner is hidden, so the indicator stays up until the
			// screen is filled.
			ShowOrderFacility();
			stopLoadingIndicator();
		}
	};

	private void startBannerAnimation(Context ctx, String txt) {

		float density = ctx.getResources().getDisplayMetrics().scaledDensity;
		Paint p = new Paint();
		// Measures with 14 times the sp scale, which matches the banner's 14 sp size. No banner
		// text measures 0.
		p.setTextSize(14*density);
		float mt = txt == null ? 0 : p.measureText(txt);
		TextView banner_text = (TextView) findViewById(idBanner);
		// Slides the banner from 100 px past the right edge to 100 px beyond its own width to the
		// left, over 10 s and repeating. For a 1080 px screen and 500 px of text, it moves from x
		// = 1180 to x = -600.
		TranslateAnimation m_ta = new TranslateAnimation(dm.widthPixels + 100, -mt-100, 0, 0);
		m_ta.setDuration(10000);
		m_ta.setInterpolator(new LinearInterpolator());
		m_ta.setRepeatCount(Animation.INFINITE);
		banner_text.startAnimation(m_ta); 
	}
		
	private void ShowOrderFacility() {
		if (apporderfacility != null) {

	        TextView banner_text = (TextView) findViewById(idBanner);
	        banner_text.setText(apporderfacility.BannerText);
	        startBannerAnimation(this,apporderfacility.BannerText);
	        
			// The text colour is read again from the same preferences with the same white default
			// used in `onCreate`.
			int textcolour = getSharedPreferences("aicn_global", MODE_PRIVATE).getInt("TextColour", Color.WHITE);
			
		    TextView textlabel = (TextView)findViewById(idText);
		    // The start text fills the scrolling label between the header and the buttons.
		    textlabel.setText(apporderfacility.StartText);
		    textlabel.setTextColor(textcolour);
		}
	}
}
