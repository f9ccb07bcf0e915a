/*
 * Shows the recreation schedule for one seven-day window and lets the user sign up for time slots.
 * onCreate builds two screens inside a ViewAnimator: the schedule, then an inflated registration
 * form. RecreationTask fetches data in the background into apprecreation, and ShowRecreation
 * rebuilds the list from it. A slot's register button fills the form, binds the submit handler to
 * that slot and slides the form in. SubmitTask posts the registration, reports the outcome, slides
 * back, and on success offers to share the booking through a Facebook feed dialog.
 */
package com.Ixtadex.Aicn;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils.TruncateAt;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewAnimator;

import com.Ixtadex.Aicn.Buttons.ButtonMaker;
import com.Ixtadex.Aicn.Buttons.Buttons;
import com.Ixtadex.Aicn.WebService.WebService;
import com.Ixtadex.aicnlib.R;
import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.widget.WebDialog;

import java.util.UUID;

/**
 * Callers must set the static fields headerImage, appbuttons, RecreationId and languageid before
 * starting this activity, because onCreate reads them directly; appbuttons is dereferenced for
 * button labels, so a null value fails there.
 */
public class RecreationActivity extends Activity {
	
	// ids for the views created in code
	private static int idTop 		= 102;
	private static int idHeaderImage= 103;
	private static int idBottom 	= 104;
	private static int idBanner 	= 105;
	private static int idRecreationLayout 	= 106;
	private static int idTitle 		= 107;
	/**
	 * idButtonsPanel is the Prev/Next row inside the centre panel, while idButtons is the outer
	 * row holding the back-to-facilities button above the footer.
	 */
	private static int idButtonsPanel= 108;
	private static int idButtons 	= 109;

	/**
	 * Screen metrics, used both for fractions of the screen width and for the dp-to-pixel
	 * conversion in getDP.
	 */
	private DisplayMetrics dm;
	/**
	 * Taken from preferences and used for every background, and also to pick contrasting text
	 * colours for date headings and edit fields.
	 */
	private int bkgrcolor;
	private String AppName; 
	
	private ImageView loadingimage;
	private RotateAnimation loadinganimation;
	/**
	 * Shown both in the schedule header and at the top of the registration form.
	 */
	public static Bitmap headerImage;
	
	public static WebService.AppButtons appbuttons;
	/**
	 * A value of 0 suppresses every fetch, so the schedule then stays empty while Prev/Next only
	 * shift daysOffset.
	 */
	public static int RecreationId; 
	public static int languageid; 
	/**
	 * Written on the background thread in RecreationTask.doInBackground and read on the UI thread
	 * in ShowRecreation and in the register click handler; null means the last fetch gave nothing.
	 */
	private WebService.AppRecreation apprecreation; 
	
	/**
	 * Offset of the requested window in days, starting at 0 and moved by 7 per Prev/Next click,
	 * with no bound in either direction; nextDays stays 7 as the window length.
	 */
	private int daysOffset;  
	private int nextDays;
	
	private Button submitbutton;
	/**
	 * Set by SubmitTask on the background thread and read in its onPostExecute.
	 */
	private Boolean register_success; 
	private View registerform;
	/**
	 * Child 0 is the schedule and child 1 the registration form; slideRight and slideLeft move
	 * between these two and nothing else.
	 */
	private ViewAnimator va;


    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dm = getResources().getDisplayMetrics();

		// Pivot (16,16) is in pixels, the centre of the 32 by 32 loading image, so it spins in
		// place.
		loadinganimation = new RotateAnimation(0, 360, 16, 16);
		loadinganimation.setInterpolator(new LinearInterpolator());
		// Repeats until stopLoadingIndicator clears it, one full turn every 700 ms.
		loadinganimation.setRepeatCount(Animation.INFINITE);
		loadinganimation.setDuration(700);
		
		// The same "aicn_global" store is read again in ShowRecreation and the register handler;
		// the defaults apply when a key is missing.
		SharedPreferences sp = getSharedPreferences("aicn_global",MODE_PRIVATE);
		bkgrcolor 	= sp.getInt("BackgroundColour", Color.rgb(60, 60, 60));
		AppName		= sp.getString("AppName", "AICN");
		
		va = new ViewAnimator(this);

        // The order of the addView calls below sets the child indices: global_panel becomes 0 and
        // registerform 1, which slideRight and slideLeft rely on.
        this.setContentView(va);
		
		RelativeLayout global_panel = new RelativeLayout(this);
		global_panel.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
		global_panel.setBackgroundColor(bkgrcolor);
		va.addView(global_panel);

		// Inflated once and reused for every registration, so its edit fields keep whatever was
		// typed last time.
		registerform = View.inflate(this, R.layout.registerform, null);
		registerform.setBackgroundColor(bkgrcolor);
		((ImageView)registerform.findViewById(R.id.register_topimage)).setImageBitmap(headerImage);

		Button backbutton = (Button)registerform.findViewById(R.id.register_backbutton);
		ButtonMaker.setColours(backbutton);
		backbutton.setCompoundDrawablesWithIntrinsicBounds(Buttons.left_large, null, null, null);
		// Returns to the schedule without submitting; the current submit handler stays bound.
		backbutton.setOnClickListener(new OnClickListener() {
			public void onClick(View v)
			{
				slideLeft();
			}
		});
		// Its click handler is bound later, separately for each register button tap.
		submitbutton = (Button)registerform.findViewById(R.id.register_submit);
		ButtonMaker.setColours(submitbutton);
		
		va.addView(registerform);


		RelativeLayout top_panel = new RelativeLayout(this);
		top_panel.setId(idTop);
		top_panel.setBackgroundResource(R.drawable.header);
		top_panel.getBackground().setDither(true);
		top_panel.setPadding(0, getDP(2), 0, getDP(2));
		
		RelativeLayout.LayoutParams top_panelLayout = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.FILL_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT
        );
		// The fixed 56 dp height overrides the WRAP_CONTENT passed above.
		top_panelLayout.height = getDP(56);
		top_panelLayout.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		global_panel.addView(top_panel,top_panelLayout);

		ImageView header_image = new ImageView(this);
		header_image.setId(idHeaderImage);
		
		LinearLayout.LayoutParams header_imageLayout = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
                LinearLayout.LayoutParams.FILL_PARENT
        );
		header_image.setScaleType(ScaleType.CENTER_INSIDE);
		top_panel.addView(header_image, header_imageLayout);

		loadingimage = new ImageView(this);
		loadingimage.setImageDrawable(getResources().getDrawable(R.drawable.loading));
		RelativeLayout.LayoutParams loadingimageParams = new RelativeLayout.LayoutParams(32, 32);
		loadingimageParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		loadingimageParams.addRule(RelativeLayout.CENTER_VERTICAL);
		loadingimageParams.setMargins(0, 0, 20, 0);
		top_panel.addView(loadingimage,loadingimageParams);
		
		ScrollView bottom_panel = new ScrollView(this);
		bottom_panel.setId(idBottom);
		bottom_panel.setBackgroundResource(R.drawable.footer);
		bottom_panel.getBackground().setDither(true);
        
		RelativeLayout.LayoutParams bottom_panelLayout = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.FILL_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT
        );
		bottom_panelLayout.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		// The footer is fixed at 20 dp; the banner scrolls inside it.
		bottom_panelLayout.height = getDP(20);
		global_panel.addView(bottom_panel,bottom_panelLayout);

		TextView banner_text = new TextView(this);
		banner_text.setId(idBanner);
		banner_text.setSingleLine(true);
		banner_text.setTextColor(Color.BLACK);
		banner_text.setTextSize(14);
		banner_text.setEllipsize(TruncateAt.MARQUEE);
		RelativeLayout.LayoutParams banner_textLayout = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT
        );
		// A fixed width of 10000 pixels lets the single line lay out text wider than the screen,
		// which startBannerAnimation then slides across.
		banner_textLayout.width = 10000;
		bottom_panel.addView(banner_text,banner_textLayout);

		RelativeLayout center_panel = new RelativeLayout(this);
		center_panel.setPadding(getDP(3), getDP(3), getDP(3), getDP(3));
		RelativeLayout.LayoutParams center_panelLayout = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.FILL_PARENT,
                RelativeLayout.LayoutParams.FILL_PARENT
        );
		// The centre panel fills the space between the header and the outer back-to-facilities row
		// (idButtons), which is itself placed above the footer.
		center_panelLayout.addRule(RelativeLayout.BELOW, top_panel.getId());
		center_panelLayout.addRule(RelativeLayout.ABOVE, idButtons);
		center_panelLayout.setMargins(getDP(3), getDP(3), getDP(3), getDP(3));
		global_panel.addView(center_panel,center_panelLayout);

		TextView titleField = new TextView(this);
		titleField.setId(idTitle);
		titleField.setTextColor(sp.getInt("TextColour", Color.WHITE));
		titleField.setTextSize(20);
		titleField.setTypeface(null, Typeface.BOLD);
		titleField.setPadding(0,0,0,10);
		center_panel.addView(titleField);

		ScrollView scroll_view = new ScrollView(this);
		RelativeLayout.LayoutParams scroll_viewLayout = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.FILL_PARENT,
                RelativeLayout.LayoutParams.FILL_PARENT
        );
		// The list scrolls between the title and the Prev/Next row pinned to the bottom of the
		// centre panel.
		scroll_viewLayout.addRule(RelativeLayout.BELOW, idTitle);
		scroll_viewLayout.addRule(RelativeLayout.ABOVE, idButtonsPanel);
		center_panel.addView(scroll_view,scroll_viewLayout);

		LinearLayout recreation_layout = new LinearLayout(this);
		recreation_layout.setId(idRecreationLayout);
		recreation_layout.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
		recreation_layout.setOrientation(LinearLayout.VERTICAL);
		scroll_view.addView(recreation_layout);

		RelativeLayout buttons_panel = new RelativeLayout(this);
		buttons_panel.setId(idButtonsPanel);
		RelativeLayout.LayoutParams buttons_panelLayout = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.FILL_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT
        );
		buttons_panelLayout.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		buttons_panelLayout.height = getDP(38);
		buttons_panelLayout.setMargins(0, 5, 0, 0);
		center_panel.addView(buttons_panel,buttons_panelLayout);

		Button prevButton = ButtonMaker.createColouredButton(this);
		prevButton.setText(appbuttons.Prev7Days);
		// Widths are fractions of the screen in pixels; on a 480-pixel screen Prev is 216 and Next
		// 192 pixels wide.
		prevButton.setWidth((int)(dm.widthPixels * 0.45f));
		prevButton.setTextSize(12);
		prevButton.setCompoundDrawablesWithIntrinsicBounds(Buttons.left_small, null, null, null);
		RelativeLayout.LayoutParams prevButtonParams = new RelativeLayout.LayoutParams(
	            RelativeLayout.LayoutParams.WRAP_CONTENT,
	            RelativeLayout.LayoutParams.WRAP_CONTENT
		);
		prevButtonParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		prevButtonParams.height = Buttons.height;
		buttons_panel.addView(prevButton,prevButtonParams);
		prevButton.setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{
				// The offset moves before the fetch, so the new task requests the previous week;
				// each click starts a fresh task.
				daysOffset -= 7;
				if (RecreationId != 0)
				{
					new RecreationTask().execute();
				}
			}
		});

		Button nextButton = ButtonMaker.createColouredButton(this);
		nextButton.setText(appbuttons.Next7Days);
		nextButton.setWidth((int)(dm.widthPixels * 0.4f));
		nextButton.setTextSize(11);
		nextButton.setCompoundDrawablesWithIntrinsicBounds(null, null, Buttons.right_small, null);
		RelativeLayout.LayoutParams nextButtonParams = new RelativeLayout.LayoutParams(
	            RelativeLayout.LayoutParams.WRAP_CONTENT,
	            RelativeLayout.LayoutParams.WRAP_CONTENT
		);
		nextButtonParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		nextButtonParams.height = Buttons.height;
		buttons_panel.addView(nextButton,nextButtonParams);
		nextButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v)
			{
				daysOffset += 7;
				if (RecreationId != 0)
				{
					new RecreationTask().execute();
				}
			}
		});


		RelativeLayout button_panel = new RelativeLayout(this);
		button_panel.setId(idButtons);
		button_panel.setPadding(5, getDP(4), 5, 5);
		RelativeLayout.LayoutParams button_panelLayout = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.FILL_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT
        );
		button_panelLayout.addRule(RelativeLayout.ABOVE, idBottom);
		global_panel.addView(button_panel,button_panelLayout);

		Button facilities_button = ButtonMaker.createColouredButton(this);
		facilities_button.setText(appbuttons.BackToFacilitiesFromRecreation);
		facilities_button.setTextSize(Buttons.textsize);
		facilities_button.setCompoundDrawablesWithIntrinsicBounds(Buttons.left_large, null, null, null);
		RelativeLayout.LayoutParams facilities_buttonParams = new RelativeLayout.LayoutParams(
	            RelativeLayout.LayoutParams.FILL_PARENT,
	            RelativeLayout.LayoutParams.WRAP_CONTENT
		);
		facilities_buttonParams.height = Buttons.height;
		button_panel.addView(facilities_button,facilities_buttonParams);
		facilities_button.setOnClickListener(new OnClickListener() {
			public void onClick(View v)
			{
				// Reports RESULT_OK to the caller and closes the activity.
				CloseFacilityActivity();
			}
		});

		
		// Initial load with the window starting today (offset 0) and spanning 7 days.
		header_image.setImageBitmap(headerImage);
		daysOffset = 0;
		nextDays = 7;  
		if (RecreationId != 0)
		{
			new RecreationTask().execute();
		}		

    }

    /**
     * Fetches the schedule off the UI thread; the spinner runs from onPreExecute until the list
     * has been rebuilt in onPostExecute.
     */
    private class RecreationTask extends AsyncTask<Void, Void, Void>  {
    	@Override
    	protected void onPreExecute()
    	{
    		startLoadingIndicator();
    	}
		@Override
		protected Void doInBackground(Void... params)
		{
			WebService ws = new WebService();
			// The result replaces apprecreation even when it is null, in which case ShowRecreation
			// leaves the screen unchanged.
			apprecreation = ws.GetRecreation(RecreationId, daysOffset, nextDays, languageid);
			return null;
		}
		@Override
		protected void onPostExecute(Void result)
		{
			ShowRecreation();
			stopLoadingIndicator();
		}
    }

    /**
     * Keeps the banner animation from being restarted; later fetches only replace the text, so the
     * scroll distance stays measured from the first text shown.
     */
    boolean bannerAnimating = false;
    
    /**
     * Rebuilds the schedule list from apprecreation: a period line, then for each date a heading
     * and one row per time slot, with a register button on slots that take reservations. Each
     * button carries its date and slot as a tag, and its handler prepares the shared registration
     * form for that slot.
     */
    private void ShowRecreation()
    {
    	if (apprecreation != null)
    	{
    		TextView banner_text = (TextView)findViewById(idBanner);
    		banner_text.setText(apprecreation.BannerText);
    		if (!bannerAnimating)
    		{
    			startBannerAnimation(this,apprecreation.BannerText);
    			bannerAnimating = true;
    		}

    		TextView titleField = (TextView)findViewById(idTitle);
    		titleField.setText(apprecreation.Name);
    		
    		LinearLayout recreation_layout = (LinearLayout)findViewById(idRecreationLayout);
    		if (recreation_layout != null)
    		{
    			// Clears the previous window's rows before adding the new ones.
    			recreation_layout.removeAllViews();
    			SharedPreferences sp = getSharedPreferences("aicn_global",MODE_PRIVATE);
    			final int textcolour = sp.getInt("TextColour", Color.WHITE);

    			TextView periodField = new TextView(this);
    			periodField.setText(apprecreation.PeriodFrom + " - " + apprecreation.PeriodTo);
				periodField.setTextColor(textcolour);
    			periodField.setTextSize(16);
    			periodField.setTypeface(null,Typeface.ITALIC);
    			periodField.setPadding(0,0,0,0);
				recreation_layout.addView(periodField);

				if (apprecreation.RecreationDates != null)
				{
					// Date headings are bright green, or dark green rgb(0,96,0) when the
					// background's green channel is at least 160; the default background
					// rgb(60,60,60) has green 60, so bright green is used.
					int tcol = Color.GREEN;
	    			if (Color.green(bkgrcolor) >= 160)
	    			{
	    				tcol = Color.rgb(0,96,0);
	    			}
					for (int i = 0; i < apprecreation.RecreationDates.length; i++)
					{
						WebService.AppRecreationDate ard = apprecreation.RecreationDates[i];
						// A date with no slot array is skipped entirely, heading included.
						if (ard.RecreationDateTimes != null)
						{
							LinearLayout datepanel = new LinearLayout(this);
							datepanel.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
							datepanel.setOrientation(LinearLayout.VERTICAL);
							recreation_layout.addView(datepanel);

							TextView dateField = new TextView(this);
							dateField.setText(ard.Date);
							dateField.setTextColor(tcol);
							dateField.setTextSize(14);
							dateField.setTypeface(null,Typeface.BOLD);
							dateField.setPadding(0,12,0,0);
							datepanel.addView(dateField);
							
							for (int ii = 0; ii < ard.RecreationDateTimes.length; ii++)
							{
								RelativeLayout timepanel = new RelativeLayout(this);
								timepanel.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
								timepanel.setPadding(0,0,0,6);
								datepanel.addView(timepanel);

								LinearLayout descrpanel = new LinearLayout(this);
								descrpanel.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
								descrpanel.setOrientation(LinearLayout.VERTICAL);
								timepanel.addView(descrpanel);
								
								final WebService.AppRecreationDateTime ardt = ard.RecreationDateTimes[ii];

								TextView timeField = new TextView(this);
								timeField.setText(ardt.Time);
								timeField.setTextColor(textcolour);
								timeField.setTextSize(14);
								timeField.setTypeface(null,Typeface.BOLD);
								descrpanel.addView(timeField);
								
								TextView textField = new TextView(this);
								textField.setText(ardt.Text);
								textField.setTextColor(textcolour);
								textField.setTextSize(14);
								textField.setTypeface(null,Typeface.NORMAL);
								descrpanel.addView(textField);

								// Only slots marked as taking reservations get a register button.
								if (ardt.TakesReservations)
								{
									Button Inschrijfbutton = ButtonMaker.createColouredButton(this);
									Inschrijfbutton.setText(this.getString(R.string.reg_btnregister));
									Inschrijfbutton.setTextSize(11);
									Inschrijfbutton.setCompoundDrawablesWithIntrinsicBounds(null, null, Buttons.right_small, null);
									// Carries the date and slot on the button's tag, so the shared
									// click handler knows which slot was tapped.
									class buttonTag 
									{
										public WebService.AppRecreationDate d;
										public WebService.AppRecreationDateTime dt;
									}
									buttonTag bt = new buttonTag();
									bt.d = ard;
									bt.dt = ardt;
									Inschrijfbutton.setTag(bt);
									RelativeLayout.LayoutParams rp = new RelativeLayout.LayoutParams(
								            RelativeLayout.LayoutParams.WRAP_CONTENT,
								            RelativeLayout.LayoutParams.WRAP_CONTENT
									);
									rp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
									rp.height = getDP(40);
									timepanel.addView(Inschrijfbutton,rp);

									// After the view is added, the width becomes 40% of the screen
									// and the height 32 dp, replacing the 40 dp set just above.
									ViewGroup.LayoutParams params = Inschrijfbutton.getLayoutParams();
									params.width = (int)(dm.widthPixels * 0.4f);
									params.height = this.getDP(32);
									Inschrijfbutton.setLayoutParams(params);

									Inschrijfbutton.setOnClickListener(new OnClickListener() {
										public void onClick(View v)
										{
											// Re-enabled here because a previous submission leaves
											// the button disabled.
											submitbutton.setEnabled(true);
											final buttonTag bt = (buttonTag)v.getTag();
											((TextView)registerform.findViewById(R.id.register_labelnumber)).setTextColor(textcolour);
											((TextView)registerform.findViewById(R.id.register_labelfirstname)).setTextColor(textcolour);
											((TextView)registerform.findViewById(R.id.register_labellastname)).setTextColor(textcolour);
											((TextView)registerform.findViewById(R.id.register_labelage)).setTextColor(textcolour);
											((TextView)registerform.findViewById(R.id.register_info1)).setTextColor(textcolour);
											((TextView)registerform.findViewById(R.id.register_summary1)).setTextColor(textcolour);
											((TextView)registerform.findViewById(R.id.register_labeltel)).setTextColor(textcolour);

											final EditText editfirstname = (EditText)registerform.findViewById(R.id.register_editfirstname);
											final EditText editlastname = (EditText)registerform.findViewById(R.id.register_editlastname);
											final EditText editnumber = (EditText)registerform.findViewById(R.id.register_editnumber);
											final EditText editage = (EditText)registerform.findViewById(R.id.register_editage);
											final EditText edittel = (EditText)registerform.findViewById(R.id.register_edittel);
											editfirstname.setBackgroundResource(R.drawable.edittext_custom);
											editlastname.setBackgroundResource(R.drawable.edittext_custom);
											editnumber.setBackgroundResource(R.drawable.edittext_custom);
											editage.setBackgroundResource(R.drawable.edittext_custom);
											edittel.setBackgroundResource(R.drawable.edittext_custom);
											// On API 15 and later the text colour follows
											// background brightness: black when R+G+B is at least
											// 384, else white; the default 60+60+60 = 180 gives
											// white.
											if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
								            {
									        	int tcol = Color.WHITE;
												if (Color.red(bkgrcolor) + Color.green(bkgrcolor) + Color.blue(bkgrcolor) >= 384)
												{
													tcol = Color.BLACK;
												}
												editfirstname.setTextColor(tcol);
												editlastname.setTextColor(tcol);
												editnumber.setTextColor(tcol);
												editage.setTextColor(tcol);
												edittel.setTextColor(tcol);
								            }

											// Four-line summary of the chosen slot, shown on the
											// form and reused in the share message.
											final String RecreationText =
													apprecreation.Name + "\n" + bt.dt.Text + "\n" +
													bt.d.Date + "\n" + bt.dt.Time;

											((TextView)registerform.findViewById(R.id.register_summary1)).setText(RecreationText);
											
											// A random UUID is created on the first registration
											// and stored, so every later submission sends the same
											// identifier.
											SharedPreferences sp = getSharedPreferences("aicn_global", MODE_PRIVATE);
											String tmp_uuid = sp.getString("uuid", "");
											if (tmp_uuid.length() == 0)
											{
												tmp_uuid = UUID.randomUUID().toString();
												SharedPreferences.Editor ed = sp.edit();
												ed.putString("uuid", tmp_uuid);
												ed.commit();
											}
											final String uuid = tmp_uuid;
											// Replaces any earlier handler, so Submit always
											// registers for the slot whose button was tapped last.
											submitbutton.setOnClickListener(new OnClickListener() {
												public void onClick(View v)
												{
													// With a null view, the keyboard of the currently
													// focused view is hidden.
													DismissKeyboard(null);
													// Disabled while the request runs; only the
													// validation path below turns it back on, while a
													// completed submission leaves it off until the next
													// register tap.
													submitbutton.setEnabled(false);
													final String firstname = editfirstname.getText().toString().trim();
													final String lastname = editlastname.getText().toString().trim();
													final String reference = editnumber.getText().toString().trim();
													final String str_age = editage.getText().toString().trim();
													final int age;
													// An empty or unreadable age becomes 0, which the
													// check below treats as incomplete. Telephone is
													// the only optional field.
													if (str_age.length() == 0)
													{
														age = 0;
													}
													else
													{
														int parsed = 0;
														try
														{
															parsed = Integer.parseInt(str_age);
														}
														catch (NumberFormatException e)
														{
														}
														age = parsed;
													}
													final String tel = edittel.getText().toString().trim();
													// Firstname, lastname and the reference number are
													// trimmed first, so input made only of spaces counts
													// as empty.
													if (age == 0 || firstname.length() == 0 || lastname.length() == 0 || reference.length() == 0)
													{
														AlertDialog.Builder bld = new AlertDialog.Builder(RecreationActivity.this);
														bld.setTitle(R.string.reg_incomplete);
														bld.setMessage(R.string.reg_incomplete_msg);
														bld.setIcon(android.R.drawable.ic_dialog_alert);
														bld.setPositiveButton(android.R.string.ok, null);
														AlertDialog dlg = bld.create();
														dlg.show();
														submitbutton.setEnabled(true);
													}
													else
													{
														// Posts the registration in the background; it is
														// declared here so it can capture the slot and the
														// validated field values.
														class SubmitTask extends AsyncTask<Void, Void, Void>  {
												        	@Override
												        	protected void onPreExecute()
												        	{
												        		startLoadingIndicator();
												        	}
														    @Override
															protected Void doInBackground(Void... params)
															{
											    				// The slot's id, start and end go with the form
											    				// values, the stored uuid and the optional telephone
											    				// number.
											    				register_success = WebService.submitRegistration(
											    						bt.dt.id, bt.dt.start, bt.dt.end, firstname, lastname, reference, age, uuid, tel);
																return null;
															}
														    @Override
															protected void onPostExecute(Void result)
														    {
														    	stopLoadingIndicator();
                                                                AlertDialog.Builder bld = new AlertDialog.Builder(RecreationActivity.this);
														    	if (register_success)
														    	{
                                                                    bld.setTitle(R.string.reg_dlgsuccess);
                                                                    bld.setMessage(R.string.reg_dlgsuccess_msg);
                                                                    bld.setIcon(android.R.drawable.ic_dialog_info);
                                                                    // The neutral No button just closes the dialog; Yes
                                                                    // starts the share flow.
                                                                    bld.setNeutralButton(android.R.string.no, null);
                                                                    bld.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                                                        public void onClick(DialogInterface dialog, int which) {
                                                                            // The share text is a fixed opening line, the app
                                                                            // name from preferences, then the slot summary,
                                                                            // separated by CRLF.
                                                                            String shareMessage = getString(R.string.reg_facebook_msg_start) + "\r\n" + AppName + "\r\n" + RecreationText;
                                                                            final Bundle params = new Bundle();
                                                                            params.putString("name", getString(R.string.reg_facebook_msg_name));
                                                                            params.putString("description", shareMessage);
                                                                            params.putString("link", WebService.FacebookLink);
                                                                            // A picture is attached only when a non-empty image
                                                                            // URL is configured.
                                                                            if (!WebService.FacebookImage.isEmpty()) {
                                                                                params.putString("picture", WebService.FacebookImage);
                                                                            }
                                                                            // An already open session posts at once; otherwise a
                                                                            // session is opened with login UI allowed, and the
                                                                            // post happens only once the callback reports it
                                                                            // opened.
                                                                            Session session = Session.getActiveSession();
                                                                            if (session != null && session.isOpened()) {
                                                                                publishFeedDialog(params);
                                                                            } else {
                                                                                Session.openActiveSession(RecreationActivity.this, true, new Session.StatusCallback() {
                                                                                    public void call(Session session, SessionState state, Exception exception) {
                                                                                        if (state.isOpened()) {
                                                                                            publishFeedDialog(params);
                                                                                        }
                                                                                    }
                                                                                });
                                                                            }
                                                                        }
                                                                    });
														    	}
														    	else
														    	{
                                                                    bld.setTitle(R.string.reg_dlgfailed);
                                                                    bld.setMessage(R.string.reg_dlgfailed_msg);
                                                                    bld.setIcon(android.R.drawable.ic_dialog_alert);
                                                                    bld.setPositiveButton(android.R.string.ok, null);
														    	}
                                                                // The form slides back to the schedule while the
                                                                // result dialog is showing.
                                                                AlertDialog dlg = bld.create();
                                                                dlg.show();
																slideLeft();
														    }
													    };
													    new SubmitTask().execute();
													}
												}
											});
											slideRight();
										}
									});
								}
							}
						}
					}
    			}
			}
    	}
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Passes the result back to the active Facebook session, which the login started by
        // openActiveSession needs in order to complete.
        Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);
    }

    /**
     * Builds and shows a Facebook feed dialog for the given name, description, link and optional
     * picture, using the active session; failures other than user cancellation are reported with a
     * short toast.
     */
    private void publishFeedDialog(Bundle params) {
        WebDialog feedDialog = (new WebDialog.FeedDialogBuilder(RecreationActivity.this,
                Session.getActiveSession(),
                params))
                .setOnCompleteListener(new WebDialog.OnCompleteListener() {

                    public void onComplete(Bundle values,
                                           FacebookException error) {
                        // cancellation by the user is not reported
                        if (error != null && !(error instanceof FacebookOperationCanceledException)) {
                            Toast.makeText(getApplicationContext(), 
                                "Error posting story", 
                                Toast.LENGTH_SHORT).show();
                        }
                    }

                })
                .build();
        feedDialog.show();
    }

    /**
     * Hides the soft keyboard for the given view, or for the focused view when v is null; with
     * neither, nothing happens.
     */
    public void DismissKeyboard(View v)
    {
	    InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
	    if (v != null) 
	    {
	    	imm.hideSoftInputFromWindow(v.getWindowToken(),0);
	    }
	    else
	    {
	    	View cf = getCurrentFocus();
	    	if (cf != null)
	    	{
	    		imm.hideSoftInputFromWindow(cf.getWindowToken(),0);
	    	}
	    }
    }
    
    /**
     * From the schedule, slides the form in from the right: the new child moves from one parent
     * width to 0 while the old one moves from 0 to minus one width, both over 400 ms. From the
     * form it only logs.
     */
    private void slideRight()
    {
    	if (va.getDisplayedChild() == 0)
    	{
	    	int rtp = Animation.RELATIVE_TO_PARENT;
			TranslateAnimation ta1 = new TranslateAnimation(rtp, 1, rtp, 0, rtp, 0, rtp, 0);
    		ta1.setDuration(400);
			TranslateAnimation ta2 = new TranslateAnimation(rtp, 0, rtp, -1, rtp, 0, rtp, 0);
    		ta2.setDuration(400);
			va.setInAnimation(ta1);
			va.setOutAnimation(ta2);
	        va.showNext();
    	}
    	else
    	{
    		Log.wtf("slideRight", "Already rightmost");
    	}
    }
    
	/**
	 * Mirror of slideRight: the schedule enters from the left while the form leaves to the right;
	 * on the schedule itself it only logs.
	 */
	private void slideLeft()
	{
    	if (va.getDisplayedChild() > 0)
    	{
	    	int rtp = Animation.RELATIVE_TO_PARENT;
		    TranslateAnimation ta1 = new TranslateAnimation(rtp, -1, rtp, 0, rtp, 0, rtp, 0);
			ta1.setDuration(400);
		    TranslateAnimation ta2 = new TranslateAnimation(rtp, 0, rtp, 1, rtp, 0, rtp, 0);
			ta2.setDuration(400);
			va.setInAnimation(ta1);
			va.setOutAnimation(ta2);
	        va.showPrevious();
    	}
    	else
    	{
    		Log.wtf("slideLeft", "Already leftmost");
    	}
	}

    /**
     * Back on the form returns to the schedule; only on the schedule does it leave the activity.
     */
    @Override
    public void onBackPressed()
    {
    	if (va.getDisplayedChild() > 0)
    	{
    		slideLeft();
    	}
    	else
    	{
            super.onBackPressed();
    	}
    }
    
    /**
     * Paired with stopLoadingIndicator; overlapping tasks share this one image, so the first task
     * to finish hides it.
     */
    private void startLoadingIndicator()
    {
		loadingimage.startAnimation(loadinganimation);
		loadingimage.setVisibility(View.VISIBLE);
    }
    
    private void stopLoadingIndicator()
    {
		loadingimage.setVisibility(View.INVISIBLE);
		// Clearing the animation stops the infinite rotation, so a later start begins from zero.
		loadingimage.setAnimation(null);
    }
    
    private void startBannerAnimation(Context ctx, String txt)
    {
    	Paint p = new Paint();
    	// Uses the same size of 14 as banner_text, scaled like sp, so that mt approximates the
    	// drawn width used for the scroll distance. No banner text measures 0.
    	p.setTextSize(14*ctx.getResources().getDisplayMetrics().scaledDensity);
    	float mt = txt == null ? 0 : p.measureText(txt);
    	
		TextView banner_text = (TextView)findViewById(idBanner);
	    // Slides from 100 pixels beyond the right edge to 100 pixels past the text's measured
	    // width on the left; with a 480-pixel screen and 300-pixel text it runs from x 580 to
	    // minus 400, 980 pixels in 10 seconds at constant speed, repeating forever.
	    TranslateAnimation m_ta = new TranslateAnimation(dm.widthPixels+100,-mt-100,0,0);
	    m_ta.setDuration(10000);
	    m_ta.setInterpolator(new LinearInterpolator());
	    m_ta.setRepeatCount(Animation.INFINITE);
	    banner_text.startAnimation(m_ta);
    }

	/**
	 * Called by the back-to-facilities button; any registration in progress is not waited for.
	 */
	private void CloseFacilityActivity()
	{
		setResult(RESULT_OK);
		finish();
	}

	/**
	 * Converts dp to pixels, rounding to the nearest pixel; at density 1.5, 3 dp gives 4.5 + 0.5 =
	 * 5 pixels.
	 */
	private int getDP(int sz)
	{
		return (int)(sz*dm.density+0.5f);
	}
}
