/*
 * Builds and shows one facility's detail screen entirely in code: a header bar with a spinning
 * loading icon, a scrolling banner footer, a content column, an image strip and a back button. The
 * caller must set the static fields first, since onCreate reads appbuttons and headerImage
 * directly. If FacilityId is not 0, FacilityTask fetches the facility and its images off the UI
 * thread into instance fields. Its onPostExecute then calls ShowFacility on the UI thread, which
 * fills the title, HTML body and either a slideshow or an image pair, and then stops the spinner.
 */
package com.Ixtadex.Aicn;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.text.TextUtils.TruncateAt;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.TranslateAnimation;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.Ixtadex.Aicn.Buttons.ButtonMaker;
import com.Ixtadex.Aicn.Buttons.Buttons;
import com.Ixtadex.Aicn.WebService.WebService;
import com.Ixtadex.aicnlib.R;
import com.viewpagerindicator.CirclePageIndicator;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class FacilityActivity extends Activity {
	/**
	 * Shared through static fields rather than intent extras, so they must be assigned before the
	 * activity starts; a null appbuttons fails at the back button's setText in onCreate.
	 */
	public static Bitmap headerImage = null;
	public static int FacilityId;
	public static int languageid;
	public static WebService.AppButtons appbuttons;
		
	/**
	 * Written on the background thread in doInBackground and read on the UI thread in
	 * ShowFacility; stays null if the service returned nothing, in which case ShowFacility does
	 * nothing.
	 */
	private WebService.AppFacility appfacility;
	private DisplayMetrics dm;
	private ImageView loadingimage;
	private RotateAnimation loadinganimation;
	/**
	 * Parallel to slideshowIds and to appfacility.SlideshowImages: index i of each refers to the
	 * same slide, and the id is the cache name "FacilitySlideshowImage_" plus the slide's Id.
	 */
	private Bitmap[] slideshowImages;
	private String[] slideshowIds;
	/**
	 * Filled only when the facility has no slideshow; a null bitmap makes ShowFacility hide the
	 * matching ImageView.
	 */
	private Bitmap imageBitmap1 = null;
	private Bitmap imageBitmap2 = null;
	/**
	 * Fixed view ids let the RelativeLayout BELOW/ABOVE rules refer to panels and let ShowFacility
	 * find the banner and content column again with findViewById.
	 */
	private static int idTop = 102;
	private static int idHeaderImage = 103;
	private static int idBottom = 104;
	private static int idBanner = 105;
	private static int idFacilityLayout = 106;
	private static int idBottomImages = 107;
	private static int idImage1 = 108;
	private static int idImage2 = 109;
	private static int idButtons = 110;
	private static int idSlideshow = 111;
	private RelativeLayout bottomimages_panel;
	/**
	 * Kept as a field so ShowFacility can change the strip's height and margins after the panel is
	 * already attached.
	 */
	private RelativeLayout.LayoutParams bottomimages_panelLayout;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Android requires window features to be requested before setContentView, which is called
        // a few lines below.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        dm = getResources().getDisplayMetrics();
        
        // Pivot 16,16 is in absolute pixels, the centre of the 32x32 px loading image created
        // below, so the icon spins in place.
        loadinganimation = new RotateAnimation(0, 360, 16, 16);
    	loadinganimation.setInterpolator(new LinearInterpolator());
        loadinganimation.setRepeatCount(Animation.INFINITE);
    	loadinganimation.setDuration(700);
        
        RelativeLayout global_panel = new RelativeLayout(this);
        global_panel.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        SharedPreferences sp = getSharedPreferences("aicn_global", MODE_PRIVATE);
        global_panel.setBackgroundColor(sp.getInt("BackgroundColour", Color.rgb(60, 60, 60)));
        this.setContentView(global_panel);
                                                
        RelativeLayout top_panel = new RelativeLayout(this);
        top_panel.setId(idTop);
        top_panel.setBackgroundResource(R.drawable.header);
        top_panel.getBackground().setDither(true);
        top_panel.setPadding(0, getDP(2), 0, getDP(2));
        RelativeLayout.LayoutParams top_panelLayout = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        top_panelLayout.height = getDP(56);
        top_panelLayout.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        global_panel.addView(top_panel, top_panelLayout);
                    
        ImageView header_image = new ImageView(this);
        header_image.setId(idHeaderImage);
        LinearLayout.LayoutParams header_imageLayout = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        header_image.setScaleType(ScaleType.CENTER_INSIDE);
        top_panel.addView(header_image, header_imageLayout);
        
        loadingimage = new ImageView(this);
        loadingimage.setImageDrawable(getResources().getDrawable(R.drawable.loading));
        RelativeLayout.LayoutParams loadingimageParams = new RelativeLayout.LayoutParams(32, 32);
        loadingimageParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        loadingimageParams.addRule(RelativeLayout.CENTER_VERTICAL);
        loadingimageParams.setMargins(0, 0, 20, 0);
        top_panel.addView(loadingimage, loadingimageParams);
        
        ScrollView bottom_panel = new ScrollView(this);
        bottom_panel.setId(idBottom);
        bottom_panel.setBackgroundResource(R.drawable.footer);
        bottom_panel.getBackground().setDither(true);
        RelativeLayout.LayoutParams bottom_panelLayout = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        bottom_panelLayout.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        bottom_panelLayout.height = getDP(20);
        global_panel.addView(bottom_panel, bottom_panelLayout);
       
        TextView banner_text = new TextView(this);
        banner_text.setId(idBanner);
        banner_text.setSingleLine(true);
        banner_text.setTextColor(Color.BLACK);
        banner_text.setTextSize(14.0f);
        banner_text.setEllipsize(TruncateAt.MARQUEE);
        RelativeLayout.LayoutParams banner_textLayout = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // Gives the single-line text a very wide box so a long banner is laid out in full rather
        // than cut at the screen edge; the scrolling itself comes from startBannerAnimation.
        banner_textLayout.width = 10000;
        bottom_panel.addView(banner_text, banner_textLayout);
        
    	RelativeLayout rel_view = new RelativeLayout(this);
        RelativeLayout.LayoutParams rel_viewLayout = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    	rel_viewLayout.addRule(RelativeLayout.BELOW, top_panel.getId());
    	// These rules point at ids of views added further down; RelativeLayout resolves them at
    	// layout time. The stack, from bottom to top, is footer, buttons, image strip, content.
    	rel_viewLayout.addRule(RelativeLayout.ABOVE, idBottomImages);
    	rel_view.setPadding(5, 5, 5, 5);
    	global_panel.addView(rel_view, rel_viewLayout);
        
        LinearLayout facility_layout = new LinearLayout(this);
        facility_layout.setId(idFacilityLayout);
        facility_layout.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
        facility_layout.setOrientation(LinearLayout.VERTICAL);
        rel_view.addView(facility_layout);
                
        bottomimages_panel = new RelativeLayout(this);
        bottomimages_panel.setId(idBottomImages);
        bottomimages_panelLayout = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        bottomimages_panelLayout.addRule(RelativeLayout.ABOVE, idButtons);
        global_panel.addView(bottomimages_panel, bottomimages_panelLayout);
        
        RelativeLayout button_panel = new RelativeLayout(this);
        button_panel.setId(idButtons);
        button_panel.setPadding(5, 5, 5, 5);
        RelativeLayout.LayoutParams button_panelLayout = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        button_panelLayout.addRule(RelativeLayout.ABOVE, idBottom);
        global_panel.addView(button_panel, button_panelLayout);
    	
        Button facilities_button = ButtonMaker.createColouredButton(this);
        // Texts come from the static appbuttons, so it must already be loaded.
        facilities_button.setText(appbuttons.BackToFacilitiesFromFacility);
        facilities_button.setTextSize(Buttons.textsize);
        facilities_button.setCompoundDrawablesWithIntrinsicBounds(Buttons.left_large, null, null, null);
        RelativeLayout.LayoutParams facilities_buttonParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        facilities_buttonParams.height = Buttons.height;
    	button_panel.addView(facilities_button, facilities_buttonParams);
    	facilities_button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CloseFacilityActivity();		
			}
		});
    	
    	header_image.setImageBitmap(headerImage);
    	
    	// With FacilityId 0 no task runs, so the content area, banner and image strip stay empty.
    	if (FacilityId != 0) {
    		new FacilityTask().execute();
    	}
	}
	
	/**
	 * Treats null, "" and "   " alike as blank; used to skip creating a WebView for an empty
	 * description.
	 */
	private boolean isNullOrWhitespace(String s) {
	    return s == null || s.trim().length() == 0;
	}
	
	/**
	 * Must run on the UI thread after FacilityTask's background step, because it reads
	 * appfacility, the slideshow arrays and the two image bitmaps that step filled.
	 */
	private void ShowFacility() {
		if (appfacility != null) {
			TextView banner_text = (TextView)FacilityActivity.this.findViewById(idBanner);
			banner_text.setText(appfacility.BannerText);
			startBannerAnimation(FacilityActivity.this, appfacility.BannerText);
			LinearLayout facility_layout = (LinearLayout)FacilityActivity.this.findViewById(idFacilityLayout);
			if (facility_layout != null) {
				SharedPreferences sp = getSharedPreferences("aicn_global", MODE_PRIVATE);
				int textcolour = sp.getInt("TextColour", Color.WHITE);
				
				TextView titleField = new TextView(FacilityActivity.this);
				titleField.setText(appfacility.Name);
				titleField.setTextColor(textcolour);
				titleField.setTextSize(20);
				titleField.setTypeface(null, Typeface.BOLD);
				titleField.setPadding(0, 0, 0, 10);
				facility_layout.addView(titleField);
				
				// The WebView is added only for non-blank HTML, so a facility with no text shows
				// just its title.
				if (!isNullOrWhitespace(appfacility.TextHTML)) {
					WebView wv = new WebView(FacilityActivity.this);
					LinearLayout.LayoutParams wvLayout = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
					wv.getSettings();
					wv.setBackgroundColor(sp.getInt("BackgroundColour", Color.rgb(60, 60, 60)));
					wv.setScrollBarStyle(4);
					facility_layout.addView(wv, wvLayout);
					try {
						// URLEncoder turns spaces into '+', which loadData would display
						// literally, so they are put back as spaces. For example, "a b" becomes
						// "a+b" and then "a b", while a real '+' was already encoded as %2B and
						// survives.
						wv.loadData(URLEncoder.encode(appfacility.TextHTML, "utf-8").replaceAll("\\+", " "), "text/html", "utf-8");
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
				}
				
				// Same condition doInBackground used when filling slideshowImages and
				// slideshowIds, so both arrays are set here.
				if (appfacility.SlideshowImages != null && appfacility.SlideshowImages.length > 0) {
					LinearLayout slideshow_layout = new LinearLayout(FacilityActivity.this);
	                slideshow_layout.setOrientation(LinearLayout.VERTICAL);
	                LinearLayout.LayoutParams slideshow_layout_params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
	                bottomimages_panel.addView(slideshow_layout, slideshow_layout_params);
	                
	                ViewPager view_pager = new ViewPager(FacilityActivity.this);
	                view_pager.setId(idSlideshow);
	                LinearLayout.LayoutParams view_pagerLayout = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
	                view_pagerLayout.setMargins(0, 0, 0, getDP(2));
	                view_pagerLayout.height = getDP(160);
	                slideshow_layout.addView(view_pager, view_pagerLayout);
	                
	                CirclePageIndicator view_pager_indicator = new CirclePageIndicator(FacilityActivity.this);
	                view_pager_indicator.setPadding(0, 2, 0, 3);
	                LinearLayout.LayoutParams view_pager_indicatorLayout = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
	                slideshow_layout.addView(view_pager_indicator, view_pager_indicatorLayout);
	                
	                // The adapter gets the bitmaps together with their cache ids, matched by
	                // index.
	                SlideshowImageAdapter adapter = new SlideshowImageAdapter(FacilityActivity.this, slideshowImages, slideshowIds);
	                
	                view_pager.setAdapter(adapter);
	                view_pager_indicator.setViewPager(view_pager);
				}
				else {
					// Changes the layout params object that bottomimages_panel already holds,
					// giving the two-image strip a 160 dp height and 6 dp side and bottom margins;
					// the slideshow branch leaves them unset.
					bottomimages_panelLayout.setMargins(getDP(6), 0, getDP(6), getDP(6));
					bottomimages_panelLayout.height = getDP(160);
					LinearLayout images_panel = new LinearLayout(FacilityActivity.this);
					images_panel.setOrientation(LinearLayout.HORIZONTAL);
					LinearLayout.LayoutParams images_panelLayout = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
					images_panelLayout.weight = 1;
					bottomimages_panel.addView(images_panel, images_panelLayout);
					
					ImageView image1 = new ImageView(FacilityActivity.this);
					image1.setId(idImage1);
					image1.setScaleType(ScaleType.FIT_CENTER);
					LinearLayout.LayoutParams image1Layout = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
					// Equal weights split the row in half when both images are shown.
					image1Layout.weight = 0.5f;
					images_panel.addView(image1, image1Layout);
					
					ImageView image2 = new ImageView(FacilityActivity.this);
					image2.setId(idImage2);
					image2.setScaleType(ScaleType.FIT_CENTER);
					LinearLayout.LayoutParams image2Layout = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
					image2Layout.weight = 0.5f;
					images_panel.addView(image2, image2Layout);
					
					image1.setImageBitmap(imageBitmap1);
					// A missing image is removed from layout (GONE) and made unclickable.
					if (imageBitmap1 == null) {
						image1.setVisibility(View.GONE);
						image1.setOnClickListener(null);
					}
					else {
						image1.setOnClickListener(new View.OnClickListener() {
		                    @Override
		                    public void onClick(View v){
								Intent imgviewintent = new Intent(FacilityActivity.this, ImageViewActivity.class);
		                        // Passes the same name under which doInBackground cached the
		                        // image, so ImageViewActivity can open that file.
		                        imgviewintent.putExtra(ImageViewActivity.FILENAME, appfacility.Name + "_Image1"); 
		                        startActivity(imgviewintent);
		                    }
		                });
					}
					image2.setImageBitmap(imageBitmap2);
					if (imageBitmap2 == null) {
						image2.setVisibility(View.GONE);
						image2.setOnClickListener(null);
					}
					else {
						image2.setOnClickListener(new View.OnClickListener() {
		                    @Override
		                    public void onClick(View v){
								Intent imgviewintent = new Intent(FacilityActivity.this, ImageViewActivity.class);
		                        imgviewintent.putExtra(ImageViewActivity.FILENAME, appfacility.Name+ "_Image2"); 
		                        startActivity(imgviewintent);
		                    }
		                });
					}
					// With neither image the whole strip disappears. With only one image, its
					// partner is GONE and the remaining image switches to CENTER_CROP to fill the
					// row.
					if (imageBitmap1 == null && imageBitmap2 == null)
						bottomimages_panel.setVisibility(View.GONE);
					if (imageBitmap1 != null && imageBitmap2 == null)
						image1.setScaleType(ScaleType.CENTER_CROP);
					if (imageBitmap1 == null && imageBitmap2 != null)
						image2.setScaleType(ScaleType.CENTER_CROP);
				}
			}
		}
	}

	/**
	 * onPreExecute and onPostExecute run on the UI thread and doInBackground runs on a worker
	 * thread, so the network and image fetches never block the screen. The results reach the UI
	 * only through the activity's fields.
	 */
	private class FacilityTask extends AsyncTask<Void, Void, Void> {
		@Override
		  protected void onPreExecute() 
		  {
		    startLoadingIndicator();
		  }
		@Override
		protected Void doInBackground(Void... params) {
			WebService ws = new WebService();
			// May return null; the later branches and ShowFacility then skip all content.
			appfacility = ws.GetFacility(FacilityId, languageid);
			if (appfacility != null) {
				if (appfacility.SlideshowImages != null && appfacility.SlideshowImages.length > 0) {
					slideshowImages = new Bitmap[appfacility.SlideshowImages.length];
					slideshowIds = new String[appfacility.SlideshowImages.length];
					for (int i=0; i<appfacility.SlideshowImages.length; i++) {
						// Slideshow URLs are prefixed with the service base URL, while
						// Image1/Image2 below are passed as given. For example, a slide with Id 7
						// is cached as "FacilitySlideshowImage_7".
						slideshowImages[i] = WebService.WebImgCache(FacilityActivity.this, WebService.GetSvcBaseUrl() + appfacility.SlideshowImages[i].ImageUrl, "FacilitySlideshowImage_" + appfacility.SlideshowImages[i].Id);
						slideshowIds[i] = "FacilitySlideshowImage_" + appfacility.SlideshowImages[i].Id;
					}
				}
				else {
					imageBitmap1 = WebService.WebImgCache(FacilityActivity.this, appfacility.Image1, appfacility.Name + "_Image1");
					imageBitmap2 = WebService.WebImgCache(FacilityActivity.this, appfacility.Image2, appfacility.Name + "_Image2");
				}
			}
			return null;
		}
		@Override
		protected void onPostExecute(Void result) {
		    // Content is built before the spinner is hidden, so the indicator stays until the
		    // views exist.
		    ShowFacility();
		    stopLoadingIndicator();
		}
	}
	
	private void startLoadingIndicator()
	{
		loadingimage.startAnimation(loadinganimation);
		loadingimage.setVisibility(View.VISIBLE); 
	}
	
	private void stopLoadingIndicator()
	{
		// Hidden with INVISIBLE rather than GONE, so the header layout does not shift; clearing
		// the animation stops the rotation.
		loadingimage.setVisibility(View.INVISIBLE);
		loadingimage.setAnimation(null);
	}
	
	private void startBannerAnimation(Context ctx, String txt)
	{
		Paint p = new Paint();
		// Estimates the banner width in px at 14 sp, e.g. 14 x 2.0 = 28 px text. No banner text
		// measures 0.
		p.setTextSize(14*ctx.getResources().getDisplayMetrics().scaledDensity); 
		float mt = txt == null ? 0 : p.measureText(txt);
		TextView banner_text = (TextView)FacilityActivity.this.findViewById(idBanner);
		// Starts 100 px past the right edge and ends 100 px past where the text fully leaves the
		// left edge. For example, a 1080 px screen and 400 px text gives 1180 to -500, or 1680 px
		// in 10 s. A fixed duration means longer text moves faster.
		TranslateAnimation m_ta = new TranslateAnimation(dm.widthPixels+100, -mt-100, 0, 0);
		m_ta.setDuration(10000);
		m_ta.setInterpolator(new LinearInterpolator());
		m_ta.setRepeatCount(Animation.INFINITE);
		banner_text.startAnimation(m_ta);
	}
	
	private void CloseFacilityActivity() {
		// Reports RESULT_OK to the activity that started this one, if it asked for a result.
		setResult(RESULT_OK);
		finish();
	}
	
	/**
	 * Converts dp to pixels, rounded to the nearest pixel. For example, 20 dp at density 2.625
	 * gives 52.5 + 0.5, truncated to 53 px.
	 */
	private int getDP(int sz) {
		return (int) (sz * dm.density + 0.5f);
	}
}
