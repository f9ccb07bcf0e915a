/*
 * Builds, entirely in code, the confirmation screen shown once a facility order is done: a header
 * band with an image, a scrolling area with a bold thanks line and a line giving the order time
 * and number, a single return button, and a thin marquee footer. The caller passes its inputs
 * through public static fields set before launch; onCreate reads appbuttons, headerImage and
 * OrderNr. Colours come from the "aicn_global" preferences and the order time from
 * Order.GetDetails. Pressing the button ends the screen with RESULT_OK.
 */
package com.Ixtadex.Aicn.Order;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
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

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class OrderFacilityCompleteActivity extends Activity {
	/**
	 * Static inputs written by the launching code; appbuttons is dereferenced in onCreate, so a
	 * null value throws there.
	 */
	public static WebService.AppButtons appbuttons;
	public static WebService.AppOrderFacility apporderfacility;
	public static int languageid;
	public static Bitmap headerImage;
	public static int OrderFacilityId;
	public static String OrderNr;

	/**
	 * Ids that the RelativeLayout rules (ABOVE, BELOW) use to place the panels against one
	 * another, so they must differ from each other.
	 */
	private static int idTop = 102;
	private static int idHeaderImage = 103;
	private static int idBottom = 104;
	private static int idBanner = 105;
	private static int idButtons = 110;

	/**
	 * Assigned early in onCreate; getDP reads it, so any getDP call before that assignment would
	 * throw.
	 */
	private DisplayMetrics dm;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Android requires window features to be requested before setContentView, otherwise it
		// throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		SharedPreferences sp = getSharedPreferences("aicn_global",
				Context.MODE_PRIVATE);
		dm = getResources().getDisplayMetrics();

		RelativeLayout global_panel = new RelativeLayout(this);
		global_panel.setLayoutParams(new WindowManager.LayoutParams(
				WindowManager.LayoutParams.MATCH_PARENT,
				WindowManager.LayoutParams.MATCH_PARENT));
		// Falls back to a dark grey when the preference has never been stored.
		global_panel.setBackgroundColor(sp.getInt("BackgroundColour",
				Color.rgb(0x3C, 0x3C, 0x3C)));
		setContentView(global_panel);

		RelativeLayout top_panel = new RelativeLayout(this);
		top_panel.setId(idTop);
		top_panel.setBackgroundResource(R.drawable.header);
		top_panel.getBackground().setDither(true);
		top_panel.setPadding(0, getDP(2), 0, getDP(2));
		RelativeLayout.LayoutParams top_panelLayout = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		// A fixed height replaces the WRAP_CONTENT given above; at density 2.0, getDP(56) gives
		// 112 px.
		top_panelLayout.height = getDP(56);
		top_panelLayout.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		global_panel.addView(top_panel, top_panelLayout);

		ImageView header_image = new ImageView(this);
		header_image.setId(idHeaderImage);
		LinearLayout.LayoutParams header_imageLayout = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT);
		header_image.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		top_panel.addView(header_image, header_imageLayout);

		ScrollView bottom_panel = new ScrollView(this);
		bottom_panel.setId(idBottom);
		bottom_panel.setBackgroundResource(R.drawable.footer);
		bottom_panel.getBackground().setDither(true);
		RelativeLayout.LayoutParams bottom_panelLayout = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		bottom_panelLayout.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		// The footer is pinned to the bottom at 20 dp, and the button panel is laid out directly
		// above it.
		bottom_panelLayout.height = getDP(20);
		global_panel.addView(bottom_panel, bottom_panelLayout);

		TextView banner_text = new TextView(this);
		banner_text.setId(idBanner);
		banner_text.setSingleLine(true);
		banner_text.setTextColor(Color.BLACK);
		banner_text.setTextSize(14f);
		banner_text.setEllipsize(TextUtils.TruncateAt.MARQUEE);
		RelativeLayout.LayoutParams banner_textLayout = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		// A fixed 10000 px width replaces WRAP_CONTENT, so the single marquee line is laid out far
		// wider than the screen.
		banner_textLayout.width = 10000;
		bottom_panel.addView(banner_text, banner_textLayout);

		RelativeLayout button_panel = new RelativeLayout(this);
		button_panel.setId(idButtons);
		button_panel.setPadding(5, 5, 5, 5);
		RelativeLayout.LayoutParams button_panelLayout = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		// Stacking the buttons on the footer leaves the rest of the height to the scroll area.
		button_panelLayout.addRule(RelativeLayout.ABOVE, idBottom);
		global_panel.addView(button_panel, button_panelLayout);

		Button facilities_button = ButtonMaker
				.createColouredButton(OrderFacilityCompleteActivity.this);
		facilities_button.setText(appbuttons.BackToFacilitiesFromFacility);
		facilities_button.setTextSize(Buttons.textsize);
		facilities_button.setCompoundDrawablesWithIntrinsicBounds(
				Buttons.left_large, null, null, null);
		RelativeLayout.LayoutParams facilities_buttonParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		facilities_buttonParams.height = Buttons.height;
		button_panel.addView(facilities_button, facilities_buttonParams);
		facilities_button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// RESULT_OK tells the starting activity that the user chose to go back to the
				// facilities.
				OrderFacilityCompleteActivity.this.setResult(RESULT_OK);
				OrderFacilityCompleteActivity.this.finish();
			}
		});

		ScrollView scrlview = new ScrollView(this);
		RelativeLayout.LayoutParams scrlviewLayout = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT);
		// The content scrolls in the space between the header and the button panel, so long text
		// never hides the button.
		scrlviewLayout.addRule(RelativeLayout.BELOW, top_panel.getId());
		scrlviewLayout.addRule(RelativeLayout.ABOVE, idButtons);
		scrlview.setPadding(5, 5, 5, 5);
		global_panel.addView(scrlview, scrlviewLayout);

		LinearLayout contentview = new LinearLayout(this);
		LinearLayout.LayoutParams contentviewLayout = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		contentview.setOrientation(LinearLayout.VERTICAL);
		scrlview.addView(contentview, contentviewLayout);

		int textcolour = sp.getInt("TextColour", Color.WHITE);

		TextView thanksLabel = new TextView(this);
		thanksLabel.setText(R.string.order_complete_thanks);
		thanksLabel.setTextColor(textcolour);
		thanksLabel.setTextSize(16);
		thanksLabel.setTypeface(null, Typeface.BOLD);
		thanksLabel.setPadding(0, 0, 0, getDP(5));
		contentview.addView(thanksLabel);

		// GetDetails returns Object; anything other than an OrderDetails makes the cast throw
		// ClassCastException. DateTimeMS holds epoch milliseconds.
		Object detailsObject = Order.GetDetails(this);
		Order.OrderDetails details = (Order.OrderDetails) detailsObject;
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(details.DateTimeMS);
		// Day comes before month and HH is the 24-hour clock, so 9:05 pm shows as 21:05.
		SimpleDateFormat DateFormatter = new SimpleDateFormat(
				"dd-MM-yyyy, HH:mm");

		TextView textLabel = new TextView(this);
		// The formatted time fills the string's first placeholder and OrderNr the second, in that
		// order.
		textLabel.setText(String.format(
				getResources().getString(R.string.order_complete_text),
				DateFormatter.format(cal.getTime()), OrderNr));
		textLabel.setTextColor(textcolour);
		textLabel.setTextSize(14);
		textLabel.setTypeface(null, Typeface.BOLD);
		contentview.addView(textLabel);
		// Set last; a null headerImage leaves the header band showing only its background.
		header_image.setImageBitmap(headerImage);
	}

	// Converts density-independent pixels to physical pixels, rounded.
	private int getDP(int sz) {
		// Adding 0.5 before the int cast rounds positive values to the nearest pixel: at density
		// 1.5, getDP(5) is 7.5 + 0.5 = 8.0, giving 8.
		return (int) (sz * dm.density + 0.5f);
	}
}
