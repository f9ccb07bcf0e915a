/*
 * Builds a welcome screen entirely in code: a header bar with an image and a spinning loading
 * icon, a centre WebView for welcome text, a strip for a body image, a button row and a footer
 * with a scrolling banner. After the views exist, AppSettingsTask fetches the settings and every
 * image off the UI thread. UpdateScreen then fills the views by their fixed ids. The static
 * languageid and appbuttons must be assigned before the activity starts. FacilitiesActivity
 * receives its data through its own static fields, which are set just before it is launched.
 */
package com.Ixtadex.Aicn;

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
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.TranslateAnimation;
import android.webkit.WebView;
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

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class Welcome2Activity extends Activity 
{
    /**
     * Sent to GetSettings and forwarded to FacilitiesActivity.
     */
    public static int languageid = 0;
    /**
     * Its GoToFacilities text is read in onCreate, so it has to be non-null before this activity
     * is created.
     */
    public static WebService.AppButtons appbuttons = null;
    
    /**
     * Fixed view ids, used both for RelativeLayout placement rules and for the findViewById
     * lookups in UpdateScreen, so each must stay distinct.
     */
    public static int idHeaderImage = 102;
    public static int idTop = 103;
    public static int idBottom = 104;
    public static int idBottomImages = 105;
    public static int idCenter = 106;
    public static int idText = 107;
    public static int idImage1 = 108;
    public static int idBanner = 109;
    public static int idButtons = 110;

    /**
     * Set at the start of onCreate; getDP and the banner animation both read it.
     */
    DisplayMetrics dm = null;
    /**
     * Created in the task's onPreExecute and cleared in its onPostExecute.
     */
    public WebService ws = null;
    public WebService.AppSettings appsettings = null;

    private Bitmap headerBitmap;
    private Bitmap bodyBitmap;
    /**
     * Parallel to appsettings.Facilities: entry i holds the list image of facility i.
     */
    private Bitmap[] facilityBitmaps;

    private RotateAnimation loadinganimation;
    private ImageView loadingimage;
    
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        dm = getResources().getDisplayMetrics(); 

        // Turns 0 to 360 degrees around pixel (16,16), the centre of the 32x32 loading image, once
        // every 700 ms, forever.
        loadinganimation = new RotateAnimation(0,360,16,16);
        loadinganimation.setInterpolator(new LinearInterpolator());
        loadinganimation.setRepeatCount(Animation.INFINITE);  
        loadinganimation.setDuration(700);

        // Global panel
        RelativeLayout global_panel = new RelativeLayout(this);
        global_panel.setLayoutParams(new WindowManager.LayoutParams(WindowManager.LayoutParams.FILL_PARENT, WindowManager.LayoutParams.FILL_PARENT));
        SharedPreferences sp = getSharedPreferences("aicn_global",MODE_PRIVATE);
        // The same background colour, with the same default, is applied to the WebView so the text
        // area matches the screen.
        global_panel.setBackgroundColor(sp.getInt("BackgroundColour",Color.rgb(60,60,60)));
        setContentView(global_panel);

        // Top panel
        RelativeLayout top_panel = new RelativeLayout(this);
        top_panel.setId(idTop);
        top_panel.setBackgroundResource(R.drawable.header);
        top_panel.getBackground().setDither(true);
        top_panel.setPadding(0, getDP(2), 0, getDP(2));
        RelativeLayout.LayoutParams top_panelLayout = new RelativeLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT, 
                LinearLayout.LayoutParams.WRAP_CONTENT);
        // Header height of 56 dp; at density 2.0 getDP gives 112 px.
        top_panelLayout.height = getDP(56);
        top_panelLayout.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        global_panel.addView(top_panel, top_panelLayout);
        
        // Header image
        ImageView header_image = new ImageView(this);
        header_image.setId(idHeaderImage);
        LinearLayout.LayoutParams header_imageLayout = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT,
                LinearLayout.LayoutParams.FILL_PARENT);
        header_image.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        top_panel.addView(header_image,header_imageLayout);

        // Loading image
        loadingimage = new ImageView(this);
        loadingimage.setImageDrawable(getResources().getDrawable(R.drawable.loading));
        // Fixed at 32x32 px rather than dp, so the rotation pivot at (16,16) stays at its centre
        // on every density.
        RelativeLayout.LayoutParams loadingimageParams = new RelativeLayout.LayoutParams(
                32,32);
        loadingimageParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        loadingimageParams.addRule(RelativeLayout.CENTER_VERTICAL);
        loadingimageParams.setMargins(0, 0, 20, 0);
        top_panel.addView(loadingimage,loadingimageParams);

        // Bottom panel
        ScrollView bottom_panel = new ScrollView(this);
        bottom_panel.setId(idBottom);
        bottom_panel.setBackgroundResource(R.drawable.footer);
        bottom_panel.getBackground().setDither(true);
        RelativeLayout.LayoutParams bottom_panelLayout = new RelativeLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT, 
                LinearLayout.LayoutParams.WRAP_CONTENT);
        bottom_panelLayout.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        // Footer is 20 dp high and only holds the banner line.
        bottom_panelLayout.height = getDP(20);
        global_panel.addView(bottom_panel, bottom_panelLayout);
        
        // Banner text
        TextView banner_text = new TextView(this);
        banner_text.setId(idBanner);
        banner_text.setSingleLine(true);
        banner_text.setTextColor(Color.BLACK);
        banner_text.setTextSize(14);
        banner_text.setEllipsize(TextUtils.TruncateAt.MARQUEE);
        RelativeLayout.LayoutParams banner_textLayout = new RelativeLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        banner_textLayout.width = 10000; // Make it really long
        bottom_panel.addView(banner_text,banner_textLayout);
        
        // Center panel (Welcome text)
        ScrollView center_panel = new ScrollView(this);
        center_panel.setId(idCenter);
        center_panel.setPadding(5, 5, 5, 5);
        RelativeLayout.LayoutParams center_panelLayout = new RelativeLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT, 
                LinearLayout.LayoutParams.FILL_PARENT);
        // The centre panel is stretched between the header and the image strip. RelativeLayout
        // resolves these id rules at layout time, so the strip may be added after this panel.
        center_panelLayout.addRule(RelativeLayout.BELOW, idTop);
        center_panelLayout.addRule(RelativeLayout.ABOVE, idBottomImages);
        center_panelLayout.setMargins(5, 5, 5, 5);
        WebView wv = new WebView(this);
        wv.setId(idText);
        LinearLayout.LayoutParams wvLayout = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, 
                LinearLayout.LayoutParams.WRAP_CONTENT);
        wv.getSettings();
        wv.setBackgroundColor(sp.getInt("BackgroundColour",Color.rgb(60,60,60)));
        wv.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        center_panel.addView(wv,wvLayout);
        global_panel.addView(center_panel, center_panelLayout);
                
        // Bottom images panel
        RelativeLayout bottomimages_panel = new RelativeLayout(this);
        bottomimages_panel.setId(idBottomImages);
        RelativeLayout.LayoutParams bottomimages_panelLayout = new RelativeLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT, 
                LinearLayout.LayoutParams.WRAP_CONTENT);
        // Vertical stacking from the bottom up: footer, then the button row above it, then this
        // image strip, then the centre panel.
        bottomimages_panelLayout.addRule(RelativeLayout.ABOVE, idButtons);
        bottomimages_panelLayout.setMargins(0, 0, 0, getDP(2));
        // The image strip is 160 dp high; image1 fills it with CENTER_CROP.
        bottomimages_panelLayout.height = getDP(160);
        global_panel.addView(bottomimages_panel, bottomimages_panelLayout);
        
        // Images panel
        LinearLayout images_panel = new LinearLayout(this);
        images_panel.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams images_panelLayout = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT, 
                LinearLayout.LayoutParams.FILL_PARENT);
        images_panelLayout.weight = 1;
        bottomimages_panel.addView(images_panel, images_panelLayout);
        
        // Image 1
        ImageView image1 = new ImageView(this);
        image1.setId(idImage1);
        image1.setScaleType(ImageView.ScaleType.CENTER_CROP);
        LinearLayout.LayoutParams image1Layout = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT,
                LinearLayout.LayoutParams.FILL_PARENT);
        image1Layout.weight = 1;
        images_panel.addView(image1,image1Layout);

        // Button panel
        LinearLayout button_panel = new LinearLayout(this);
        button_panel.setOrientation(LinearLayout.HORIZONTAL);
        button_panel.setId(idButtons);
        button_panel.setPadding(5, 5, 5, 5);
        RelativeLayout.LayoutParams button_panelLayout = new RelativeLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT, 
                LinearLayout.LayoutParams.WRAP_CONTENT);
        button_panelLayout.addRule(RelativeLayout.ABOVE, idBottom);
        global_panel.addView(button_panel, button_panelLayout);

        // The plan button is added only when "showPlanButton" is true, which is off by default.
        // With it, the weights split spare row space 30/70. Without it, the facilities button is
        // the only weighted child and takes all the spare space.
        if(sp.getBoolean("showPlanButton",false))
        {
            Button plan_btn = ButtonMaker.createColouredButton(this);
            plan_btn.setText(R.string.btn_plan);
            plan_btn.setTextSize(Buttons.textsize);
            LinearLayout.LayoutParams plan_btnParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            plan_btnParams.height = Buttons.height;
            plan_btnParams.weight = 0.30f; // 30%
            plan_btnParams.rightMargin=3;
            button_panel.addView(plan_btn,plan_btnParams);
            plan_btn.setOnClickListener(new OnClickListener() 
            {
                public void onClick(View v) 
                {
                	startActivity(new Intent(Welcome2Activity.this,PlanActivity.class));
                }
            });
        }

        Button facilities_button = ButtonMaker.createColouredButton(this);
        facilities_button.setText(appbuttons.GoToFacilities);
        facilities_button.setTextSize(Buttons.textsize);
        facilities_button.setCompoundDrawablesWithIntrinsicBounds(null, null, Buttons.right_large, null);
        LinearLayout.LayoutParams facilities_buttonParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        facilities_buttonParams.height = Buttons.height;
        facilities_buttonParams.weight = 0.70f; // 70%
        button_panel.addView(facilities_button,facilities_buttonParams);
        facilities_button.setOnClickListener(new OnClickListener() 
        {
            public void onClick(View v) 
            {
        		OpenFacilitiesActivity();
            }
        });
        
        // Started last because its onPostExecute calls UpdateScreen, which looks up views that
        // must already be attached.
        new AppSettingsTask().execute();
    }
    
    private void UpdateScreen()
    {
        // appsettings stays null when GetSettings yields nothing; the screen then keeps its empty
        // layout, and only the spinner is stopped.
        if(appsettings!=null)
        {
            ImageView header_image = (ImageView) findViewById(idHeaderImage);
            // The header bitmap is also handed to FacilitiesActivity through its static field.
            FacilitiesActivity.headerImage = headerBitmap;
            header_image.setImageBitmap(headerBitmap);

            ImageView body_image = (ImageView) findViewById(idImage1);
            body_image.setImageBitmap(bodyBitmap);
            body_image.setOnClickListener(new OnClickListener() 
            {
                public void onClick(View v) 
                {
                    Intent intent = new Intent(Welcome2Activity.this,ImageViewActivity.class);
                    // This is the same local name the body image was cached under in
                    // AppSettingsTask.
                    intent.putExtra(ImageViewActivity.FILENAME, "WelcomeBodyImage");
                    startActivity(intent);
                }
                
            });
            WebView web_view = (WebView) findViewById(idText);
            try 
            {
                // Percent-encoding protects characters such as '#' and '%' inside loadData.
                // URLEncoder turns spaces into '+', and the replaceAll turns them back; a literal
                // plus in the text was already encoded as %2B, so it is left alone. Example: "a
                // b+c" becomes "a+b%2Bc" and then "a b%2Bc".
                web_view.loadData(
                        URLEncoder.encode(appsettings.WelcomeTextHTML, "utf-8").replaceAll("\\+", " "),
                        "text/html",
                        "utf-8");
            } 
            catch (UnsupportedEncodingException e) 
            {
                e.printStackTrace();
            }
            TextView banner_text = (TextView) findViewById(idBanner);
            banner_text.setText(appsettings.BannerText, TextView.BufferType.SPANNABLE);  
            // The text is set first so the banner has content before its scroll animation starts.
            startBannerAnimation(this, appsettings.BannerText);
        }
    }
    
    private void startLoadingIndicator()
    {
        // Paired with stopLoadingIndicator, which hides the icon and detaches the rotation.
        loadingimage.startAnimation(loadinganimation);
        loadingimage.setVisibility(View.VISIBLE);
    }
    
    private void stopLoadingIndicator()
    {
        loadingimage.setVisibility(View.INVISIBLE);
        loadingimage.setAnimation(null);
    }
    
    private void startBannerAnimation(Context ctx, String txt)
    {
        final Paint p = new Paint();
        // Approximates in pixels the banner's size-14 text, so the scroll distance covers the
        // whole string. No banner text measures 0.
        p.setTextSize(14 * ctx.getResources().getDisplayMetrics().scaledDensity);
        float mt = txt == null ? 0 : p.measureText(txt);
        
        TextView banner_text = (TextView) findViewById(idBanner);
        // The text moves from screen width plus 100 px to minus its measured width minus 100 px,
        // so it starts fully off the right edge and leaves fully past the left. Example: width 480
        // and text 300 px give a move from 580 to -400, repeated every 10 s.
        TranslateAnimation m_ta = new TranslateAnimation(dm.widthPixels+100, -mt-100, 0, 0);
        m_ta.setDuration(10000); 
        m_ta.setInterpolator(new LinearInterpolator());
        m_ta.setRepeatCount(Animation.INFINITE); 
        banner_text.startAnimation(m_ta);
    }
    
    private void OpenFacilitiesActivity() 
    {
        // The values are copied at click time, so a click before AppSettingsTask completes passes
        // whatever the task has assigned so far, which can be null.
        FacilitiesActivity.appsettings = appsettings;
        FacilitiesActivity.languageid = languageid;
        FacilitiesActivity.appbuttons = appbuttons;
        FacilitiesActivity.facilityBitmaps = facilityBitmaps;
        startActivity(new Intent(this,FacilitiesActivity.class));
    }

    private class AppSettingsTask extends AsyncTask<Void, Void, Void> 
    {
        @Override
        protected void onPreExecute() 
        {
            // Runs on the UI thread before the background work; a fresh WebService is made for
            // each run.
            startLoadingIndicator();
            ws = new WebService();
        }

        @Override
        protected Void doInBackground(Void... params) 
        {
            // AppSettings will contain a summary of facility images, so we can easily download them now
            appsettings = ws.GetSettings(languageid); 
            
            if(appsettings!=null)
            {
                // The fetches are blocking calls on the background thread. Each image is cached
                // under a fixed local name, and facility images use "FacilityImage_" plus their
                // ListImage value.
                headerBitmap = WebService.WebImgCache(Welcome2Activity.this, appsettings.HeaderImage,"W2HeaderImage");
                bodyBitmap = WebService.WebImgCache(Welcome2Activity.this, appsettings.BodyImage,"WelcomeBodyImage");
                // Zero facilities gives an empty array rather than null.
                facilityBitmaps = new Bitmap[appsettings.Facilities.length];
                
                for(int i=0;i<appsettings.Facilities.length;i++)
                {
                    facilityBitmaps[i] = WebService.WebImgCache(Welcome2Activity.this, appsettings.Facilities[i].ListImageUrl, "FacilityImage_"+appsettings.Facilities[i].ListImage);
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) 
        {
            // Runs on the UI thread whether or not settings arrived, so the spinner always stops
            // before the views are filled.
            stopLoadingIndicator();
            UpdateScreen();
            ws = null;
        }
    }
    
    private int getDP(int sz)
    {
        // Converts dp to px with rounding to nearest: 2 dp at density 1.5 gives 3.0 + 0.5, which
        // truncates to 3; 5 dp at 1.5 gives 7.5 + 0.5, which is 8.
        return (int) (sz * dm.density + 0.5f);
    }
    
}
