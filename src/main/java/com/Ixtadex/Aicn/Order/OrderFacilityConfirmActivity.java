/*
 * Shows a read-only summary of the current order and sends it to a web service when the user
 * confirms. Inputs arrive in two ways: the public static fields, which must be set before the
 * activity starts (apporderfacility is dereferenced at the end of onCreate), and the Order store,
 * read through GetEntries and GetDetails. onCreate builds the whole view tree in code: a header
 * with a spinner, a scrolling summary, two buttons and a marquee banner in the footer. The confirm
 * button packs the entries into AppOrderLine objects and runs CreateOrderTask on a worker thread.
 * On success, the task closes the earlier order screens, copies the static state to
 * OrderFacilityCompleteActivity and starts it; on failure it shows a toast.
 */
package com.Ixtadex.Aicn.Order;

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
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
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
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.Ixtadex.Aicn.Buttons.ButtonMaker;
import com.Ixtadex.Aicn.Buttons.Buttons;
import com.Ixtadex.Aicn.Order.Order.OrderDetails;
import com.Ixtadex.Aicn.Order.Order.OrderLine;
import com.Ixtadex.Aicn.WebService.WebService;
import com.Ixtadex.Aicn.WebService.WebService.AppButtons;
import com.Ixtadex.Aicn.WebService.WebService.AppCreateOrderResult;
import com.Ixtadex.Aicn.WebService.WebService.AppOrderFacility;
import com.Ixtadex.Aicn.WebService.WebService.AppOrderLine;
import com.Ixtadex.aicnlib.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class OrderFacilityConfirmActivity extends Activity
{
	/**
	 * Static inputs set by the caller before this activity starts. appbuttons is not read here and
	 * is only passed on to the completion screen.
	 */
	public static int OrderFacilityId;
	public static int languageid;
	public static Bitmap headerImage;
	public static AppButtons appbuttons;
	public static AppOrderFacility apporderfacility;
	
	/**
	 * Ids that let the RelativeLayout rules and findViewById refer to views; they must stay
	 * distinct within this layout.
	 */
	private static int idTop = 102;
	private static int idHeaderImage = 103;
	private static int idBottom = 104;
	private static int idBanner = 105;
	private static int idButtons = 110;

	/**
	 * Set early in onCreate; getDP and the button widths read it, so nothing may call them before
	 * that assignment.
	 */
	private DisplayMetrics dm;
	
	/**
	 * Created in onCreate before the first startLoadingIndicator call, which would fail on a null
	 * view.
	 */
	private ImageView loadingimage;
	private RotateAnimation loadinganimation;
	// True while CreateOrderTask runs, so a second tap does not send the order again.
	private boolean ordering = false;
	/**
	 * Builds every view in code, in this order: root panel, header, footer, buttons, then the
	 * scroll view that fills the space between them. The summary table and the details are filled
	 * from the Order store at this point and are not refreshed later.
	 */
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// Colours come from the shared "aicn_global" preferences, with a dark grey background and
		// white text as defaults when the keys are absent.
		SharedPreferences sp = this.getSharedPreferences("aicn_global", Context.MODE_PRIVATE);

		dm = getResources().getDisplayMetrics();

		int rotationtime = 700;
		  
		// The pivot (16, 16) is given in absolute pixels and is the centre of the 32x32-pixel
		// spinner image, so the image turns in place. Each full turn takes 700 ms and repeats
		// until the animation is cleared.
		loadinganimation = new RotateAnimation(0f, 360f, 16, 16);
		loadinganimation.setInterpolator(new LinearInterpolator());
		loadinganimation.setRepeatCount(Animation.INFINITE);
		loadinganimation.setDuration(rotationtime);

		RelativeLayout global_panel = new RelativeLayout(this);
		WindowManager.LayoutParams global_panelLayout = new WindowManager.LayoutParams(
				android.view.ViewGroup.LayoutParams.FILL_PARENT,
				android.view.ViewGroup.LayoutParams.FILL_PARENT);
		global_panel.setLayoutParams(global_panelLayout);

		global_panel.setBackgroundColor(sp.getInt("BackgroundColour",
				Color.rgb(60, 60, 60)));

		setContentView(global_panel);


		RelativeLayout top_panel = new RelativeLayout(this);
		top_panel.setId(idTop);
		top_panel.setBackgroundResource(R.drawable.header);
		top_panel.getBackground().setDither(true);
		top_panel.setPadding(0, getDP( 2), 0, getDP( 2));
		RelativeLayout.LayoutParams top_panelLayout = new RelativeLayout.LayoutParams(
				android.view.ViewGroup.LayoutParams.FILL_PARENT,
				android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
		// The fixed 56 dp height overrides the WRAP_CONTENT passed above.
		top_panelLayout.height = getDP(56);
		top_panelLayout.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		global_panel.addView(top_panel, top_panelLayout);

		ImageView header_image = new ImageView(this);
		header_image.setId(idHeaderImage);
		LinearLayout.LayoutParams header_imageLayout = new LinearLayout.LayoutParams(
				android.view.ViewGroup.LayoutParams.FILL_PARENT,
				android.view.ViewGroup.LayoutParams.FILL_PARENT);
		header_image.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		top_panel.addView(header_image, header_imageLayout);

		
		loadingimage = new ImageView(this);
		loadingimage.setImageDrawable(getResources().getDrawable(R.drawable.loading));
		// The size and the 20-pixel right margin are raw pixels, not dp, so the spinner looks
		// smaller on dense screens.
		RelativeLayout.LayoutParams loadingimageParams = new RelativeLayout.LayoutParams(32, 32);
		loadingimageParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		loadingimageParams.addRule(RelativeLayout.CENTER_VERTICAL);
		loadingimageParams.setMargins(0, 0, 20, 0);
		top_panel.addView(loadingimage, loadingimageParams);

		
		// The footer is a 20 dp tall ScrollView that holds only the banner text, which is moved by
		// startBannerAnimation.
		ScrollView bottom_panel = new ScrollView(this);
		bottom_panel.setId(idBottom);
		bottom_panel.setBackgroundResource(R.drawable.footer);
		bottom_panel.getBackground().setDither(true);
		RelativeLayout.LayoutParams bottom_panelLayout = new RelativeLayout.LayoutParams(
				android.view.ViewGroup.LayoutParams.FILL_PARENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
		bottom_panelLayout.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		bottom_panelLayout.height = getDP(20);
		global_panel.addView(bottom_panel, bottom_panelLayout);

		TextView banner_text = new TextView(this);
		banner_text.setId(idBanner);
		banner_text.setSingleLine(true);
		banner_text.setTextColor(Color.BLACK);
		banner_text.setTextSize(14);
		banner_text.setEllipsize(TextUtils.TruncateAt.MARQUEE);
		RelativeLayout.LayoutParams banner_textLayout = new RelativeLayout.LayoutParams(
				android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
				android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
		// The 10000-pixel width keeps the single-line banner from being cut off at the screen edge
		// while the animation slides it across.
		banner_textLayout.width = 10000;
		bottom_panel.addView(banner_text, banner_textLayout);


		RelativeLayout button_panel = new RelativeLayout(this);
		button_panel.setId(idButtons);
		button_panel.setPadding(5, 5, 5, 5);
		RelativeLayout.LayoutParams button_panelLayout = new RelativeLayout.LayoutParams(
				android.view.ViewGroup.LayoutParams.FILL_PARENT,
				android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
		// The buttons sit directly above the footer; the scroll view added later is placed between
		// the header and this panel.
		button_panelLayout.addRule(RelativeLayout.ABOVE, idBottom);
		global_panel.addView(button_panel, button_panelLayout);


		Button facilities_button = ButtonMaker.createColouredButton(this);
		facilities_button.setText(R.string.order_article_back);
		facilities_button.setTextSize(Buttons.textsize);
		// Each button takes 48% of the screen width, so both fit on one row with the panel padding
		// between them.
		facilities_button.setWidth((int) (dm.widthPixels * 0.48f));
		facilities_button.setCompoundDrawablesWithIntrinsicBounds(Buttons.left_large, null, null, null);
		RelativeLayout.LayoutParams facilities_buttonParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		facilities_buttonParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		facilities_buttonParams.height = Buttons.height;
		button_panel.addView(facilities_button, facilities_buttonParams);

		facilities_button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v){
				// Going back returns RESULT_OK with no data, the same result code this activity
				// sets after a successful order.
				setResult(RESULT_OK);
				finish();
			}
		});
		
		Button next_button = ButtonMaker.createColouredButton(this);
		next_button.setText(R.string.order_confirm_button);
		next_button.setTextSize(Buttons.textsize);
		next_button.setTypeface(null, Typeface.BOLD);
		next_button.setWidth((int) (dm.widthPixels * 0.48f));
		next_button.setCompoundDrawablesWithIntrinsicBounds(null, null, Buttons.right_large, null);
		RelativeLayout.LayoutParams next_buttonParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		next_buttonParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		next_buttonParams.height = Buttons.height;
		button_panel.addView(next_button, next_buttonParams);

		next_button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v){
				// Details and entries are read again at click time. If either is null, or an order
				// is still being sent, the click does nothing and shows no message.
				Object d = Order.GetDetails(v.getContext());
				if(d != null && !ordering){
					OrderDetails details = (OrderDetails)d;
					Object[] ls = Order.GetEntries(v.getContext());
					if(ls != null){
						// Builds one AppOrderLine per entry, copying only Id, Count and Price. The
						// inner-class syntax ws.new is needed because AppOrderLine belongs to a
						// WebService instance.
						WebService.AppOrderLine aols[] = new WebService.AppOrderLine[ls.length];
						WebService ws = new WebService();
						for(int i = 0;i < ls.length; i++){
							OrderLine line = (OrderLine)ls[i];
							aols[i] = ws.new AppOrderLine();
							aols[i].ArticleId = line.Id;
							aols[i].Count = line.Count;
							aols[i].Price = line.Price;
						}

						// Set before execute and cleared in onPostExecute whatever the outcome, so
						// a failed order can be sent again.
						ordering = true;
						// The argument order must match the index casts in doInBackground. The
						// casts there require OrderFacilityId and Method to box to Integer and
						// DateTimeMS to box to Long; a boxed value of any other type throws
						// ClassCastException on the worker thread.
						new CreateOrderTask().execute(OrderFacilityId, details.Name, details.Location, details.Phone, details.Email, details.DateTimeMS, details.Method, aols);

					}
				}

			}
		});

		ScrollView scrlview = new ScrollView(this);
		RelativeLayout.LayoutParams scrlviewLayout = new RelativeLayout.LayoutParams(
				android.view.ViewGroup.LayoutParams.FILL_PARENT,
				android.view.ViewGroup.LayoutParams.FILL_PARENT);
		scrlviewLayout.addRule(RelativeLayout.BELOW, top_panel.getId());
		scrlviewLayout.addRule(RelativeLayout.ABOVE, idButtons);
		scrlview.setPadding(5, 5, 5, 5);
		global_panel.addView(scrlview, scrlviewLayout);

		LinearLayout contentview = new LinearLayout(this);
		LinearLayout.LayoutParams contentviewLayout = new LinearLayout.LayoutParams(
				android.view.ViewGroup.LayoutParams.FILL_PARENT,
				android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
		contentview.setOrientation(LinearLayout.VERTICAL);
		scrlview.addView(contentview, contentviewLayout);
		// Paired with stopLoadingIndicator at the end of onCreate.
		startLoadingIndicator();

		int textcolour = sp.getInt("TextColour", Color.WHITE);

		TextView orderSummaryLabel = new TextView(this);
		orderSummaryLabel.setText(R.string.order_confirm_summary);
		orderSummaryLabel.setTextColor(textcolour);
		orderSummaryLabel.setTextSize(16);
		orderSummaryLabel.setTypeface(null, Typeface.BOLD);
		orderSummaryLabel.setPadding(0, 0, 0, getDP(5));
		contentview.addView(orderSummaryLabel);

		TextView orderArticlesLabel = new TextView(this);
		orderArticlesLabel.setText(R.string.order_confirm_articles);
		orderArticlesLabel.setTextColor(textcolour);
		orderArticlesLabel.setTextSize(14);
		orderArticlesLabel.setTypeface(null, Typeface.BOLD);
		contentview.addView(orderArticlesLabel);

		// The table is built only when there is at least one entry; otherwise only the headings
		// appear. Each row has six cells: count, "x", name, unit price, "=" and line total. For
		// example, 2 of an item at 3.50 shows "2 x name € 3.50 = € 7.00". String.format uses the
		// default locale, so the decimal separator may be a comma.
		Object[] o = Order.GetEntries(this);
		if(o != null && o.length > 0)
		{
			TableLayout orderLinesTable = new TableLayout(this);
			contentview.addView(orderLinesTable);
			// The running sum is kept as a float. For example, lines of 2 x 3.50 and 1 x 1.25 give
			// 8.25, printed with two decimals under the table.
			float total = 0f;
			for(int i = 0;i < o.length; i++)
			{
				OrderLine line = (OrderLine)o[i];
				TableRow tr = new TableRow(this);

				TextView orderLineCount = new TextView(this);
				orderLineCount.setText(String.valueOf(line.Count));
				orderLineCount.setTextColor(textcolour);
				orderLineCount.setTextSize(14);
				orderLineCount.setPadding(0, 0, getDP(5),0); 
				tr.addView(orderLineCount);

				TextView orderLineX = new TextView(this);
				orderLineX.setText("x");
				orderLineX.setTextColor(textcolour);
				orderLineX.setTextSize(14);
				orderLineX.setPadding(0, 0, getDP(5),0); 
				tr.addView(orderLineX);

				TextView orderLineName = new TextView(this);
				orderLineName.setText(line.Name);
				orderLineName.setTextColor(textcolour);
				orderLineName.setTextSize(14);
				orderLineName.setPadding(0, 0, getDP(5),0); 
				tr.addView(orderLineName);

				TextView orderLinePrice = new TextView(this);
				orderLinePrice.setText(String.format("\u20ac %.2f",line.Price));
				orderLinePrice.setTextColor(textcolour);
				orderLinePrice.setTextSize(14);
				orderLinePrice.setPadding(0, 0, getDP(5),0); 
				tr.addView(orderLinePrice);

				TextView orderLineIS = new TextView(this);
				orderLineIS.setText("=");
				orderLineIS.setTextColor(textcolour);
				orderLineIS.setTextSize(14);
				orderLineIS.setPadding(0, 0, getDP(5),0); 
				tr.addView(orderLineIS);

				TextView orderLineTotal = new TextView(this);
				orderLineTotal.setText(String.format("\u20ac %.2f",line.Price * line.Count));
				orderLineTotal.setTextColor(textcolour);
				orderLineTotal.setTextSize(14);
				tr.addView(orderLineTotal);

				orderLinesTable.addView(tr);
				total += line.Count * line.Price;
			}

			TableRow tr = new TableRow(this);
			View line = new View(this);
			line.setBackgroundColor(textcolour);
			// A 1-pixel-high divider spanning all six columns, drawn in the text colour.
			TableRow.LayoutParams lineParams = new TableRow.LayoutParams(android.view.ViewGroup.LayoutParams.FILL_PARENT, 1);
			lineParams.span = 6;
			tr.addView(line,lineParams);
			orderLinesTable.addView(tr);
			
			TableRow tr1 = new TableRow(this);
			TextView totalLineTotal = new TextView(this);
			totalLineTotal.setText(getResources().getString(R.string.order_confirm_total));
			totalLineTotal.setTextColor(textcolour);
			totalLineTotal.setTextSize(14);
			TableRow.LayoutParams totalLineTotalparams = new TableRow.LayoutParams(); 
			// The label spans the first five columns, so the grand total lines up in the sixth
			// column under the line totals.
			totalLineTotalparams.span = 5;
			tr1.addView(totalLineTotal,totalLineTotalparams);

			TextView totalLinePrice = new TextView(this);
			totalLinePrice.setText(String.format("\u20ac %.2f",total));
			totalLinePrice.setTextColor(textcolour);
			totalLinePrice.setTextSize(14);
			tr1.addView(totalLinePrice);
			orderLinesTable.addView(tr1);
		}

		
		// The details section appears only when the Order store returns details; the cast assumes
		// they are an OrderDetails.
		Object det = Order.GetDetails(this);
		if(det != null){
			OrderDetails details = (OrderDetails)det;
			
			TextView orderDetailsLabel = new TextView(this);
			orderDetailsLabel.setText(R.string.order_confirm_details);
			orderDetailsLabel.setTextColor(textcolour);
			orderDetailsLabel.setTextSize(14);
			orderDetailsLabel.setTypeface(null, Typeface.BOLD);
			orderDetailsLabel.setPadding(0, getDP(5), 0, 0);
			contentview.addView(orderDetailsLabel);

			LinearLayout nameLayout = new LinearLayout(this);
			LinearLayout.LayoutParams nameViewLayout = new LinearLayout.LayoutParams(
					android.view.ViewGroup.LayoutParams.FILL_PARENT,
					android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
			nameLayout.setOrientation(LinearLayout.HORIZONTAL);
			contentview.addView(nameLayout, nameViewLayout);

			TextView nameLabel = new TextView(this);
			nameLabel.setText(R.string.order_delivery_details_name);
			nameLabel.setTextColor(textcolour);
			nameLabel.setTextSize(14);
			nameLabel.setWidth(getDP(120));
			nameLayout.addView(nameLabel);
			
			TextView nameText = new TextView(this);
			nameText.setTextSize(14);
			nameText.setTextColor(textcolour);
			nameText.setText(details.Name);
			nameLayout.addView(nameText);
			
			LinearLayout locationLayout = new LinearLayout(this);
			LinearLayout.LayoutParams locationViewLayout = new LinearLayout.LayoutParams(
					android.view.ViewGroup.LayoutParams.FILL_PARENT,
					android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
			locationLayout.setOrientation(LinearLayout.HORIZONTAL);
			contentview.addView(locationLayout, locationViewLayout);

			TextView locationLabel = new TextView(this);
			locationLabel.setText(R.string.order_delivery_details_location);
			locationLabel.setTextColor(textcolour);
			locationLabel.setTextSize(14);
			locationLabel.setWidth(getDP(120));
			locationLayout.addView(locationLabel);
			
			TextView locationText = new TextView(this);
			locationText.setTextSize(14);
			locationText.setTextColor(textcolour);
			locationText.setText(details.Location);
			locationLayout.addView(locationText);
			
			
			LinearLayout phoneLayout = new LinearLayout(this);
			LinearLayout.LayoutParams phoneViewLayout = new LinearLayout.LayoutParams(
					android.view.ViewGroup.LayoutParams.FILL_PARENT,
					android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
			phoneLayout.setOrientation(LinearLayout.HORIZONTAL);
			contentview.addView(phoneLayout, phoneViewLayout);

			TextView phoneLabel = new TextView(this);
			phoneLabel.setText(R.string.order_delivery_details_phone);
			phoneLabel.setTextColor(textcolour);
			phoneLabel.setTextSize(14);
			phoneLabel.setWidth(getDP(120));
			phoneLayout.addView(phoneLabel);
			
			TextView phoneText = new TextView(this);
			phoneText.setTextSize(14);
			phoneText.setTextColor(textcolour);
			phoneText.setText(details.Phone);
			phoneLayout.addView(phoneText);

			LinearLayout emailLayout = new LinearLayout(this);
			LinearLayout.LayoutParams emailViewLayout = new LinearLayout.LayoutParams(
					android.view.ViewGroup.LayoutParams.FILL_PARENT,
					android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
			emailLayout.setOrientation(LinearLayout.HORIZONTAL);
			contentview.addView(emailLayout, emailViewLayout);

			TextView emailLabel = new TextView(this);
			emailLabel.setText(R.string.order_delivery_details_email);
			emailLabel.setTextColor(textcolour);
			emailLabel.setTextSize(14);
			emailLabel.setWidth(getDP(120));
			emailLayout.addView(emailLabel);
			
			TextView emailText = new TextView(this);
			emailText.setTextSize(14);
			emailText.setTextColor(textcolour);
			emailText.setText(details.Email);
			emailLayout.addView(emailText);

			TextView orderDeliveryLabel = new TextView(this);
			orderDeliveryLabel.setText(R.string.order_confirm_delivery);
			orderDeliveryLabel.setTextColor(textcolour);
			orderDeliveryLabel.setTextSize(14);
			orderDeliveryLabel.setTypeface(null, Typeface.BOLD);
			orderDeliveryLabel.setPadding(0, getDP(5), 0, 0);
			contentview.addView(orderDeliveryLabel);

			// DateTimeMS is read as epoch milliseconds and shown in the device's default time
			// zone, the date as day-month-year and the time as 24-hour hours and minutes.
			Calendar cal = Calendar.getInstance();
			SimpleDateFormat dateFormatter = new SimpleDateFormat("dd-MM-yyyy");
			SimpleDateFormat timeFormatter = new SimpleDateFormat("HH:mm");
			cal.setTimeInMillis(details.DateTimeMS);
			
			LinearLayout dateLayout = new LinearLayout(this);
			LinearLayout.LayoutParams dateViewLayout = new LinearLayout.LayoutParams(
					android.view.ViewGroup.LayoutParams.FILL_PARENT,
					android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
			dateLayout.setOrientation(LinearLayout.HORIZONTAL);
			contentview.addView(dateLayout, dateViewLayout);

			TextView dateLabel = new TextView(this);
			dateLabel.setText(R.string.order_delivery_details_date);
			dateLabel.setTextColor(textcolour);
			dateLabel.setTextSize(14);
			dateLabel.setWidth(getDP(120));
			dateLayout.addView(dateLabel);
			
			TextView dateText = new TextView(this);
			dateText.setTextSize(14);
			dateText.setTextColor(textcolour);
			dateText.setText(dateFormatter.format(cal.getTime()));
			dateLayout.addView(dateText);
			
			LinearLayout timeLayout = new LinearLayout(this);
			LinearLayout.LayoutParams timeViewLayout = new LinearLayout.LayoutParams(
					android.view.ViewGroup.LayoutParams.FILL_PARENT,
					android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
			timeLayout.setOrientation(LinearLayout.HORIZONTAL);
			contentview.addView(timeLayout, timeViewLayout);

			TextView timeLabel = new TextView(this);
			timeLabel.setText(R.string.order_delivery_details_time);
			timeLabel.setTextColor(textcolour);
			timeLabel.setTextSize(14);
			timeLabel.setWidth(getDP(120));
			timeLayout.addView(timeLabel);
			
			TextView timeText = new TextView(this);
			timeText.setTextSize(14);
			timeText.setTextColor(textcolour);
			timeText.setText(timeFormatter.format(cal.getTime()));
			timeLayout.addView(timeText);

			LinearLayout methodLayout = new LinearLayout(this);
			LinearLayout.LayoutParams methodViewLayout = new LinearLayout.LayoutParams(
					android.view.ViewGroup.LayoutParams.FILL_PARENT,
					android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
			methodLayout.setOrientation(LinearLayout.HORIZONTAL);
			contentview.addView(methodLayout, methodViewLayout);

			TextView methodLabel = new TextView(this);
			methodLabel.setText(R.string.order_delivery_details_method);
			methodLabel.setTextColor(textcolour);
			methodLabel.setTextSize(14);
			methodLabel.setWidth(getDP(120));
			methodLayout.addView(methodLabel);
			
			TextView methodText = new TextView(this);
			methodText.setTextSize(14);
			methodText.setTextColor(textcolour);
			// Method 1 selects the first method string; every other value, including 0, shows the
			// second.
			methodText.setText(getResources().getString(
					details.Method == 1 ? 
							R.string.order_delivery_details_method_1 : 
								R.string.order_delivery_details_method_2));
			methodLayout.addView(methodText);
		}
		// Applied after the content is built; a null headerImage leaves the header image empty.
		header_image.setImageBitmap(headerImage);
		((TextView) findViewById(idBanner)).setText(apporderfacility.BannerText);
		// Starts the banner scrolling; txt may be null, which startBannerAnimation treats as zero
		// width.
		startBannerAnimation(this, apporderfacility.BannerText);
		stopLoadingIndicator();
	}

	/**
	 * Slides the banner from 100 pixels past the right edge until its end is 100 pixels past the
	 * left edge, then repeats forever. The duration is fixed at 10 seconds, so longer text scrolls
	 * faster. For example, with a 720-pixel screen and 500 pixels of text, the banner moves from
	 * +820 to -600, which is 1420 pixels in 10 s, or 142 pixels per second.
	 */
	private void startBannerAnimation(Context ctx, String txt)
	{
		Paint p = new Paint();
		{
			// This measures the text at 14 scaled like sp, to match the banner's 14-unit text
			// size.
			p.setTextSize(14 * ctx.getResources().getDisplayMetrics().scaledDensity);
		}
		// No banner text measures 0.
		float mt = txt == null ? 0 : p.measureText(txt);


		TextView banner_text = (TextView) findViewById(idBanner);
		// The deltas are in pixels, relative to the banner's laid-out position at the left of the
		// footer; the Y offsets are 0, so it only moves sideways.
		TranslateAnimation m_ta = new TranslateAnimation( dm.widthPixels + 100, -mt - 100, 0, 0);
		m_ta.setDuration(10000);
		m_ta.setInterpolator(new LinearInterpolator());
		m_ta.setRepeatCount(Animation.INFINITE);
		banner_text.startAnimation(m_ta);
	}

	/**
	 * Sends the order. onPreExecute and onPostExecute run on the UI thread around the blocking web
	 * service call in doInBackground. Its parameters are the eight values passed at the confirm
	 * click, cast back by index.
	 */
	private class CreateOrderTask extends AsyncTask<Object, Void, AppCreateOrderResult>
	{

		protected void onPreExecute()
		{
			startLoadingIndicator();
		}


		@Override
		protected AppCreateOrderResult doInBackground(Object... params) {

			// The delivery time is sent as a single day-month-year hours:minutes string in the
			// device's default time zone, the same values the summary shows.
			SimpleDateFormat dateFormatter = new SimpleDateFormat("dd-MM-yyyy HH:mm");
			int id = (Integer)params[0];
			String name = (String)params[1];
			String location = (String)params[2];
			String phone = (String)params[3];
			String email = (String)params[4];
			String datetime = dateFormatter.format((Long)params[5]);
			int method = (Integer)params[6];
			AppOrderLine orderLines[] = (AppOrderLine[])params[7];
			WebService ws = new WebService();
			// languageid is read from the static field at the time the task runs, not captured at
			// the click.
			return ws.CreateOrder(id, name, location, phone, email, datetime, method, orderLines, languageid);
		}

		@Override
		protected void onPostExecute(AppCreateOrderResult result)
		{
			stopLoadingIndicator();
			// Cleared before the result is checked, so the confirm button works again after either
			// outcome.
			ordering = false;
			if(result != null && result.Success){
				// Finishes the earlier screens of the order flow through their static ac
				// references. These must be non-null, which holds only when the user reached this
				// screen through those activities.
				OrderFacilityStart.ac.finish();
				OrderFacilityActivity.ac.finish();
				OrderFacilityDeliveryActivity.ac.finish();
				setResult(RESULT_OK);
				// finish() only schedules closing, so the code below still runs and can start the
				// next activity from this context.
				finish();
				// Hands over the same static inputs this activity received, plus the order number
				// from the result, before the completion screen is started.
				OrderFacilityCompleteActivity.OrderFacilityId = OrderFacilityId;
				OrderFacilityCompleteActivity.languageid = languageid;
				OrderFacilityCompleteActivity.appbuttons = appbuttons;
				OrderFacilityCompleteActivity.headerImage = headerImage;
				OrderFacilityCompleteActivity.apporderfacility = apporderfacility;
				OrderFacilityCompleteActivity.OrderNr = result.OrderNr;
				startActivity(new Intent(OrderFacilityConfirmActivity.this, OrderFacilityCompleteActivity.class));
			}
			else{
				// Shown when the service returns null or Success is false. The screen stays open
				// with the same order so the user can try again.
				Toast.makeText(OrderFacilityConfirmActivity.this, getResources().getString(R.string.order_confirm_error), Toast.LENGTH_LONG).show();
			}
		}

	}

	/**
	 * Converts dp to pixels with rounding to the nearest integer. For example, 5 dp at density 1.5
	 * gives 7.5 + 0.5 = 8.0, so 8 pixels; 56 dp gives 84.5, truncated to 84.
	 */
	private int getDP(int sz)
	{
		return (int)(sz * dm.density + 0.5f);
	}

	/**
	 * Starts the spin and shows the spinner. It is called at the start of onCreate's content
	 * building and again before each order is sent.
	 */
	private void startLoadingIndicator()
	{
		loadingimage.startAnimation(loadinganimation);
		loadingimage.setVisibility(ImageView.VISIBLE);
	}

	/**
	 * Hides the spinner and detaches its animation so it stops turning while invisible.
	 */
	private void stopLoadingIndicator()
	{
		loadingimage.setVisibility(ImageView.INVISIBLE);
		loadingimage.setAnimation(null);
	}

}
