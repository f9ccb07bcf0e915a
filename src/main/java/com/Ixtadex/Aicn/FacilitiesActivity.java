/*
 * Builds a facilities screen entirely in code: a header bar with image and spinner, a footer with
 * a scrolling banner, a centre area of entries, and a button that finishes with RESULT_OK. All
 * inputs arrive through the static fields appsettings, appbuttons, headerImage, facilityBitmaps
 * and languageid, which must be assigned before the activity starts, since onCreate dereferences
 * appsettings and appbuttons unchecked. FacilitiesListType 3 lays entries out as a grid of four
 * image cells per row; any other value uses a ListView with FacilityListAdapter. Choosing an entry
 * copies languageid, headerImage, appbuttons and an id into static fields of FacilityActivity,
 * RecreationActivity or OrderFacilityStart and then starts that activity.
 */
package com.Ixtadex.Aicn;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.text.TextUtils.TruncateAt;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.Ixtadex.Aicn.Buttons.ButtonMaker;
import com.Ixtadex.Aicn.Buttons.Buttons;
import com.Ixtadex.Aicn.Order.OrderFacilityStart;
import com.Ixtadex.Aicn.WebService.WebService;
import com.Ixtadex.Aicn.WebService.WebService.AppFacilityHeader;
import com.Ixtadex.aicnlib.R;

import java.util.ArrayList;
import java.util.Arrays;

public class FacilitiesActivity extends Activity {
	/**
	 * Fixed view ids that the RelativeLayout rules below refer to; idButtons is used in ABOVE
	 * rules before the button panel exists, which works because rules are resolved by id at layout
	 * time.
	 */
	private static int idTop=102;
	private static int idHeaderImage=103;
	private static int idBottom=104;
	private static int idBanner=105;
	private static int idList=106;
	private static int idButtons=107;
	/**
	 * Not read here except to pass it on, with headerImage and appbuttons, to whichever activity
	 * an entry opens.
	 */
	public static int languageid;
	public static Bitmap headerImage;
	public static WebService.AppSettings appsettings;
	public static WebService.AppButtons appbuttons;
	/**
	 * Parallel to appsettings.Facilities by index, so it must be non-null and at least as long in
	 * the grid layout; an entry whose bitmap is null gets no cell there.
	 */
	public static Bitmap[] facilityBitmaps;
	private DisplayMetrics dm;
	private ImageView loadingimage;
	private RotateAnimation loadinganimation;
	/**
	 * Assigned only for list layouts that have facilities; stays null otherwise.
	 */
	private FacilityListAdapter newAdpt = null;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView below, or Android rejects the window feature request.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		dm = getResources().getDisplayMetrics();
		
		// Pivot 16,16 is the centre of the 32 by 32 pixel loading image created below, so it spins
		// in place.
		loadinganimation = new RotateAnimation(
          		0, 360,
                16, 16);
    	loadinganimation.setInterpolator(new LinearInterpolator());
    	loadinganimation.setRepeatCount(Animation.INFINITE);                             
    	loadinganimation.setDuration(700);
		
    	RelativeLayout global_panel = new RelativeLayout(this);
        global_panel.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
        // The shared preferences file supplies BackgroundColour here and TextColour for grid
        // captions, falling back to dark grey and white.
        SharedPreferences sp=this.getSharedPreferences ("aicn_global", Context.MODE_PRIVATE);
        global_panel.setBackgroundColor(sp.getInt("BackgroundColour",Color.rgb(60,60,60)));
        setContentView(global_panel);
        
        RelativeLayout top_panel = new RelativeLayout(this);
        top_panel.setId(idTop);
        top_panel.setBackgroundResource(R.drawable.header);
        top_panel.getBackground().setDither(true);
        top_panel.setPadding(0, getDP(2), 0, getDP(2));
        RelativeLayout.LayoutParams top_panelLayout = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
        // Overrides WRAP_CONTENT with a fixed 56 dp bar height, padded 2 dp top and bottom.
        top_panelLayout.height=getDP(56);
        top_panelLayout.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        global_panel.addView(top_panel,top_panelLayout);
        
        ImageView header_image=new ImageView(this);
        header_image.setId(idHeaderImage);
        LinearLayout.LayoutParams header_imageLayout = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
        header_image.setScaleType(ScaleType.CENTER_INSIDE);
        top_panel.addView(header_image,header_imageLayout);
        
        loadingimage = new ImageView(this);
        loadingimage.setImageDrawable(getResources().getDrawable(R.drawable.loading));
        RelativeLayout.LayoutParams loadingimageParams=new RelativeLayout.LayoutParams(32,32);
        loadingimageParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        loadingimageParams.addRule(RelativeLayout.CENTER_VERTICAL);
        loadingimageParams.setMargins(0, 0, getDP(20), 0);
        top_panel.addView(loadingimage,loadingimageParams);
        
        ScrollView bottom_panel = new ScrollView(this);
		bottom_panel.setId(idBottom);
        bottom_panel.setBackgroundResource(R.drawable.footer);
        bottom_panel.getBackground().setDither(true);
        RelativeLayout.LayoutParams bottom_panelLayout = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
        bottom_panelLayout.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        // The footer holding the banner is fixed at 20 dp tall.
        bottom_panelLayout.height=getDP(20);
        global_panel.addView(bottom_panel,bottom_panelLayout);
        
        TextView banner_text=new TextView(this);
        banner_text.setId(idBanner);
        banner_text.setSingleLine(true);
        banner_text.setTextColor(Color.BLACK);
        banner_text.setTextSize(14);
        banner_text.setEllipsize(TruncateAt.MARQUEE);
        RelativeLayout.LayoutParams banner_textLayout = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		// A very wide fixed width keeps the single-line text laid out in full, so the translate
		// animation can slide the whole string across.
		banner_textLayout.width=10000;
        bottom_panel.addView(banner_text,banner_textLayout);
        ListView lv=null;
        LinearLayout list=null;
        
        // Type 3 selects the image grid in a ScrollView; any other type gets a ListView; the same
        // test is repeated below to fill the chosen container.
        if (appsettings.FacilitiesListType!=3) { // List
        	RelativeLayout center_panel = new RelativeLayout(this);
	        RelativeLayout.LayoutParams center_panelLayout = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
	        center_panelLayout.addRule(RelativeLayout.BELOW,top_panel.getId());
	        center_panelLayout.addRule(RelativeLayout.ABOVE,idButtons);
	        global_panel.addView(center_panel,center_panelLayout);
	        center_panel.setPadding(5, 5, 5, 5);
	        center_panelLayout.setMargins(5,5,5,5);
	        lv=new ListView(this);
	        lv.setId(idList);
	        lv.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.FILL_PARENT));
	        lv.setCacheColorHint(Color.TRANSPARENT);
	        lv.setDivider(null);
	        lv.setDividerHeight(5);
	        center_panel.addView(lv);
        } else {
        	ScrollView center_panel = new ScrollView(this);
	        RelativeLayout.LayoutParams center_panelLayout = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
	        center_panelLayout.addRule(RelativeLayout.BELOW,top_panel.getId());
	        center_panelLayout.addRule(RelativeLayout.ABOVE,idButtons);
	        global_panel.addView(center_panel,center_panelLayout);
	        
	        list = new LinearLayout(this);
	        LinearLayout.LayoutParams listl=new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
	        list.setId(idList);
	        list.setOrientation(LinearLayout.VERTICAL);
	        center_panel.addView(list,listl);
        }
        
        RelativeLayout button_panel = new RelativeLayout(this);
        button_panel.setId(idButtons);
        button_panel.setPadding(5, 5, 5, 5);
        RelativeLayout.LayoutParams button_panelLayout = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
        button_panelLayout.addRule(RelativeLayout.ABOVE,idBottom);
        global_panel.addView(button_panel,button_panelLayout);
        Button welcome_button=ButtonMaker.createColouredButton(this);
        welcome_button.setText(appbuttons.BackToWelcome);
        welcome_button.setTextSize(Buttons.textsize);
        welcome_button.setCompoundDrawablesWithIntrinsicBounds(Buttons.left_large, null, null, null);
        // Height comes from Buttons.height, set in pixels by the application at startup.
        RelativeLayout.LayoutParams welcome_buttonParams=new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
        welcome_buttonParams.height=Buttons.height;
        button_panel.addView(welcome_button,welcome_buttonParams);
        welcome_button.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				CloseFacilitiesActivity();
			}
        });
        
        // Both this call and stopLoadingIndicator run before onCreate returns.
        startLoadingIndicator();
        
        if (appsettings.FacilitiesListType!=3) { // list
	        lv.setOnItemClickListener(new OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
					// The row view's id encodes the target: 100001 to 199999 a facility, 200001 to
					// 299999 a recreation, 300001 to 399999 an order facility, with the id taken
					// as the offset; view id 200042 opens recreation 42. Ids outside these ranges,
					// including exact multiples like 200000, do nothing.
					int viewId=v.getId();
					if ((viewId-100000)>0 && (viewId-100000)<100000) {
						int facilityId=viewId-100000;
						// The target activity reads these static fields, so they are set before
						// startActivity.
						FacilityActivity.FacilityId=facilityId;
						FacilityActivity.languageid=languageid;
						FacilityActivity.headerImage=headerImage;
						FacilityActivity.appbuttons=appbuttons;
						Intent intent = new Intent(FacilitiesActivity.this, FacilityActivity.class);
						startActivity(intent);
					} else
						if ((viewId-200000)>0 && (viewId-200000)<100000) {
						int recreationId=viewId-200000;
						RecreationActivity.RecreationId=recreationId;
						RecreationActivity.languageid=languageid;
						RecreationActivity.headerImage=headerImage;
						RecreationActivity.appbuttons=appbuttons;
						Intent intent = new Intent(FacilitiesActivity.this, RecreationActivity.class);
						startActivity(intent);
					} else
						if ((viewId-300000)>0 && (viewId-300000)<100000) {
						int orderFacilityId=viewId-300000;
						OrderFacilityStart.OrderFacilityId=orderFacilityId;
						OrderFacilityStart.languageid=languageid;
						OrderFacilityStart.headerImage=headerImage;
						OrderFacilityStart.appbuttons=appbuttons;
						Intent intent = new Intent(FacilitiesActivity.this, OrderFacilityStart.class);
						startActivity(intent);
					}
				}
	        });
	        if (appsettings.Facilities!=null)
	        {
	        	// Type 1 uses the plain row layout; every other non-grid type uses the row layout
	        	// with an image.
	        	int facilitylistlayoutid=appsettings.FacilitiesListType==1?R.layout.facilitylist:R.layout.facilitylistimage;
	        	// Arrays.asList gives a fixed-size view of the array; wrapping it in a new
	        	// ArrayList hands the adapter its own resizable list.
	        	newAdpt = new FacilityListAdapter(this, facilitylistlayoutid, new ArrayList<AppFacilityHeader>(Arrays.asList(appsettings.Facilities)), appsettings.FacilitiesListType,facilityBitmaps);
	        	lv.setAdapter(newAdpt);
	        }    
        } else { // image
        	// With no facilities the grid container stays empty.
        	if (appsettings.Facilities!=null)
	        {
	        	LinearLayout list2 = new LinearLayout(this);
	        	list2.setOrientation(LinearLayout.HORIZONTAL);
	        	list2.setPadding(0, 10, 0, 0);
	        	int imgc=0;
	        	// One listener shared by all cells overlays translucent white while pressed and
	        	// clears it on release or cancel; returning false lets the click listener still
	        	// fire.
	        	OnTouchListener otl=new OnTouchListener() {
					public boolean onTouch(View v, MotionEvent event) {
						ImageView iv=(ImageView) v;
						switch (event.getAction()) {
						case MotionEvent.ACTION_DOWN:
							iv.setColorFilter(0x44FFFFFF,PorterDuff.Mode.SRC_ATOP);
							iv.invalidate();
							break;
						case MotionEvent.ACTION_UP:
						case MotionEvent.ACTION_CANCEL:
							iv.clearColorFilter();
							iv.invalidate();
							break;
						}
						return false;
					}
				};
	        	for (int i=0;i<appsettings.Facilities.length;++i) {
	        		// Declared final so the click listener below captures this particular header.
	        		final AppFacilityHeader fh=appsettings.Facilities[i];
	        		if (facilityBitmaps[i]!=null) {
	        			LinearLayout bw = new LinearLayout(this);
	        			bw.setOrientation(LinearLayout.VERTICAL);
	        			// Each cell is a quarter of the screen width in pixels and its image is
	        			// square; on a 720 pixel wide screen that is 180 by 180.
	        			int l=dm.widthPixels/4;
	        			LinearLayout.LayoutParams bwl=new LinearLayout.LayoutParams(l ,LayoutParams.WRAP_CONTENT);
	        			ImageView im = new ImageView(this);
	        			RelativeLayout.LayoutParams iml=new RelativeLayout.LayoutParams(l,l);
	        			im.setPadding(getDP(5), 0, getDP(5), 0);
	        			im.setImageBitmap(facilityBitmaps[i]);
	        			im.setScaleType(ScaleType.FIT_CENTER);
	        			im.setOnTouchListener(otl);
	        			im.setOnClickListener(new OnClickListener()
	        			{
	        				public void onClick(View v) {
    							// Type 1, 2 or 3 chooses FacilityActivity, RecreationActivity or
    							// OrderFacilityStart; any other type makes the tap do nothing.
    							if (fh.Type==1) {
									FacilityActivity.FacilityId=fh.Id;
									FacilityActivity.languageid=languageid;
									FacilityActivity.headerImage=headerImage;
									FacilityActivity.appbuttons=appbuttons;
        							Intent intent = new Intent(FacilitiesActivity.this, FacilityActivity.class);
        							startActivity(intent);
								} else
								if (fh.Type==2) {
									RecreationActivity.RecreationId=fh.Id;
									RecreationActivity.languageid=languageid;
									RecreationActivity.headerImage=headerImage;
									RecreationActivity.appbuttons=appbuttons;
        							Intent intent = new Intent(FacilitiesActivity.this, RecreationActivity.class);
        							startActivity(intent);
								} else
								if (fh.Type==3) {
									OrderFacilityStart.OrderFacilityId=fh.Id;
									OrderFacilityStart.languageid=languageid;
									OrderFacilityStart.headerImage=headerImage;
									OrderFacilityStart.appbuttons=appbuttons;
        							Intent intent = new Intent(FacilitiesActivity.this, OrderFacilityStart.class);
        							startActivity(intent);
	        					}
		        			}});
	        			bw.addView(im,iml);
	        			TextView tv=new TextView(this);
	        			tv.setText(fh.Name);
	        			tv.setTextSize(10);
	        			tv.setTextColor(sp.getInt("TextColour",Color.WHITE));
	        			tv.setGravity(Gravity.CENTER_HORIZONTAL);
	        			bw.addView(tv);
	        			list2.addView(bw,bwl);
	        			// imgc counts only cells actually shown, so skipped null bitmaps do not
	        			// leave gaps; every fourth cell closes the row, adds it to the list and
	        			// starts a fresh one.
	        			imgc++;
	        			if ((imgc%4)==0) {
		    				list.addView(list2);
		    				list2 = new LinearLayout(this);
		    	        	list2.setOrientation(LinearLayout.HORIZONTAL);
		    	        	list2.setPadding(0, 10, 0, 0);
		    			}
	        		}
	        	}
	        	// Pads the last row with invisible buttons weighted 0.25 each: 5 cells give 4 - (9
	        	// % 4) = 3 fillers, while a multiple of 4, including 0, gives 4 fillers in the
	        	// fresh empty row.
	        	for (int ii=1;ii<=(4-((imgc+4)%4));++ii) {
	        		LinearLayout bw = new LinearLayout(this);
	        		LinearLayout.LayoutParams bwl=new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT ,LayoutParams.WRAP_CONTENT);
	        		bwl.weight=0.25f;
	        		Button lb = new Button(this);
	        		lb.setVisibility(View.INVISIBLE);
	        		bw.addView(lb);
	        		list2.addView(bw,bwl);
	        	}
    			// Adds the final row, whether partly filled or only fillers.
    			list.addView(list2);
	        }
        }
        
        header_image.setImageBitmap(headerImage);
        banner_text.setText(appsettings.BannerText);
      	// The banner text is set first so the view has it when the scroll animation starts.
      	startBannerAnimation(this, appsettings.BannerText);
      	stopLoadingIndicator();
	}
	
	private void startLoadingIndicator() {
		// Starts the infinite spin and shows the spinner; stopLoadingIndicator reverses both by
		// hiding it and detaching the animation.
		loadingimage.startAnimation(loadinganimation);
		loadingimage.setVisibility(View.VISIBLE);
	}
	
	private void stopLoadingIndicator() {
		loadingimage.setVisibility(View.INVISIBLE);
		loadingimage.setAnimation(null);
	}

	/**
	 * Slides the banner horizontally from 100 pixels past the right screen edge to 100 pixels
	 * beyond its own measured width on the left, over 10 seconds, repeating forever. With a 720
	 * pixel screen and text measuring 400 pixels, it runs from x = 820 to x = -500.
	 */
	private void startBannerAnimation(Context ctx, String txt)
    {
        Paint p = new Paint();

        // The text size is scaled like sp to pixels, matching the size 14 set on the banner.
        p.setTextSize(14 *
            ctx.getResources().getDisplayMetrics().scaledDensity);

        // No banner text measures 0.
        float mt = txt == null ? 0 : p.measureText(txt);

        // Looked up by id because onCreate keeps the banner view only as a local.
        TextView banner_text=(TextView)findViewById(idBanner);
        
        TranslateAnimation m_ta = new TranslateAnimation(

                dm.widthPixels + 100,-mt - 100, 0, 0);
        m_ta.setDuration(10000);
        m_ta.setInterpolator(new LinearInterpolator());
        m_ta.setRepeatCount(Animation.INFINITE);
        banner_text.startAnimation(m_ta);
    }
	
	private void CloseFacilitiesActivity()
	{
		// Reports RESULT_OK to the caller before closing, with no data attached.
		setResult(RESULT_OK);
        finish();
	}

	private int getDP(int sz)
	{
		// Converts dp to whole pixels, rounded to nearest; at density 2.0, getDP(5) returns
		// (int)(10 + 0.5) = 10.
		return (int)((sz*dm.density)+0.5f);
	}
}
