/*
 * Builds a delivery-details form entirely in code: a header with a loading spinner, a footer with
 * a scrolling banner, back and next buttons, and a scrollable list of fields for name, location,
 * phone, email, date, time and method. The static fields must be assigned before the activity
 * starts, because onCreate reads apporderfacility for the banner, the method choices, and the day
 * and time rules. The shared Calendar cal holds the chosen delivery moment. The date and time
 * pickers write into it, UpdateDateLabel and UpdateTimeLabel check it against the facility rules,
 * and the next button validates it again before storing. Both buttons save the entered details
 * through Order.SetDetails, and the next button also copies the static fields into
 * OrderFacilityConfirmActivity before starting it.
 */
package com.Ixtadex.Aicn.Order;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.InputType;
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
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.Ixtadex.Aicn.Buttons.ButtonMaker;
import com.Ixtadex.Aicn.Buttons.Buttons;
import com.Ixtadex.Aicn.WebService.WebService;
import com.Ixtadex.aicnlib.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class OrderFacilityDeliveryActivity extends Activity {
	/**
	 * View ids used with setId, findViewById and RelativeLayout rules; they must stay distinct
	 * from the form field ids below so lookups find the right view.
	 */
	private static int idTop=102;
	private static int idHeaderImage=103;
	private static int idBottom=104;
	private static int idBanner=105;
	private static int idButtons=110;

	/**
	 * The delivery date and time being chosen. It is created as the current moment in onCreate,
	 * the pickers overwrite its date and clock fields, and UpdateDateLabel resets it to now when a
	 * weekday is refused.
	 */
	private Calendar cal;
	private DisplayMetrics dm;
	private RotateAnimation loadinganimation;
	private ImageView loadingimage;

	private static int idDate=202;
	private static int idTime=203;
	private static int idMethod=208;
	private static int idName=204;
	private static int idLocation=205;
	private static int idPhone=206;
	private static int idEmail=207;

	/**
	 * Points at the most recently created instance, since it is assigned in onCreate.
	 */
	public static OrderFacilityDeliveryActivity ac;
	/**
	 * Inputs supplied through static assignment by the caller and passed on unchanged to
	 * OrderFacilityConfirmActivity by the next button.
	 */
	public static int OrderFacilityId;
	public static int languageid;
	public static WebService.AppButtons appbuttons;
	public static Bitmap headerImage;
	public static WebService.AppOrderFacility apporderfacility;


	/**
	 * Lays out every panel and field, prefills the text fields from the stored order details, and
	 * wires the buttons, pickers and spinner to the shared cal.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		ac=this;
		super.onCreate(savedInstanceState);
		// Android requires window features to be requested before setContentView, which follows a
		// few lines later.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		SharedPreferences sp;
		// Background and text colours come from these preferences, with dark grey and white used
		// when no value is stored.
		sp = getSharedPreferences("aicn_global", MODE_PRIVATE);
		dm = getResources().getDisplayMetrics();
		// The pivot at 16,16 px is the centre of the 32x32 loading image.
		loadinganimation = new RotateAnimation(0,360,16,16);
		loadinganimation.setInterpolator(new LinearInterpolator());
		// Spins forever at one full turn per 700 ms until stopLoadingIndicator clears it.
		loadinganimation.setRepeatCount(Animation.INFINITE);
		loadinganimation.setDuration(700);

		RelativeLayout global_panel =new RelativeLayout(this);
		global_panel.setLayoutParams(new WindowManager.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));		
		global_panel.setBackgroundColor(sp.getInt("BackgroundColour", Color.rgb(60, 60, 60)));		
		setContentView(global_panel);		

		RelativeLayout top_panel =new RelativeLayout(this);
		top_panel.setId(idTop);
		top_panel.setBackgroundResource(R.drawable.header);
		top_panel.getBackground().setDither(true);	
		top_panel.setPadding(0, getDP(2), 0, getDP(2));	

		RelativeLayout.LayoutParams top_panelLayout=new	RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		// A fixed header height of 56 dp replaces the WRAP_CONTENT given in the constructor.
		top_panelLayout.height=getDP(56);
		top_panelLayout.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		global_panel.addView(top_panel, top_panelLayout);	

		ImageView header_image=new ImageView(this);
		header_image.setId(idHeaderImage);
		LinearLayout.LayoutParams header_imageLayout=new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		header_image.setScaleType(ImageView.ScaleType.CENTER_INSIDE);		
		top_panel.addView(header_image,header_imageLayout);

		loadingimage =new ImageView(this);       
		loadingimage.setImageDrawable(getResources().getDrawable(R.drawable.loading));
		// Sized in raw pixels, not dp, so that the 16,16 rotation pivot stays at the image centre.
		RelativeLayout.LayoutParams loadingimageParams=new RelativeLayout.LayoutParams(32, 32);
		loadingimageParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		loadingimageParams.addRule(RelativeLayout.CENTER_VERTICAL);	
		loadingimageParams.setMargins(0, 0, 20, 0);	
		top_panel.addView(loadingimage, loadingimageParams);

		ScrollView bottom_panel =new ScrollView(this);
		bottom_panel.setId(idBottom);
		bottom_panel.setBackgroundResource(R.drawable.footer);
		bottom_panel.getBackground().setDither(true);
		RelativeLayout.LayoutParams bottom_panelLayout=new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		bottom_panelLayout.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		// The footer is fixed at 20 dp and only holds the banner line.
		bottom_panelLayout.height=getDP(20);
		global_panel.addView(bottom_panel,bottom_panelLayout);

		TextView banner_text = new TextView(this);
		banner_text.setId(idBanner);	
		banner_text.setSingleLine(true);	
		banner_text.setTextColor(Color.BLACK);
		banner_text.setTextSize(14);
		banner_text.setEllipsize(TextUtils.TruncateAt.MARQUEE);
		RelativeLayout.LayoutParams banner_textLayout=new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		// A 10000 px width gives the single-line banner room far beyond the screen, so long text
		// is laid out rather than cut at the footer edge while it is translated.
		banner_textLayout.width=10000;
		bottom_panel.addView(banner_text,banner_textLayout);

		RelativeLayout button_panel =new RelativeLayout(this);
		button_panel.setId(idButtons);	
		button_panel.setPadding(5, 5, 5, 5);	
		RelativeLayout.LayoutParams button_panelLayout=new	RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		// The stack from bottom to top is footer, then button panel, then the form scroll view,
		// which is placed below the header and above this panel.
		button_panelLayout.addRule(RelativeLayout.ABOVE, idBottom);
		global_panel.addView(button_panel, button_panelLayout);

		//back button
		Button back_button=ButtonMaker.createColouredButton(this);
		back_button.setText(R.string.order_article_back);
		back_button.setTextSize(Buttons.textsize);
		// Each button takes 48% of the screen width, so with one aligned left and one right they
		// fit side by side with a small gap.
		back_button.setWidth((int)(dm.widthPixels * 0.48f));
		back_button.setCompoundDrawablesWithIntrinsicBounds(Buttons.left_large, null, null, null);
		RelativeLayout.LayoutParams back_buttonParams=new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		back_buttonParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);	
		back_buttonParams.height=Buttons.height;
		button_panel.addView(back_button, back_buttonParams);
		//add onclick to the back button
		back_button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//Store the entered details without a delivery time
				EditText name=((EditText)findViewById(idName));
				// The back path saves the fields without validation. It stores a delivery time of
				// 0 and the spinner's zero-based position, not the 1 or 2 that the next button
				// derives from the label.
				EditText location=((EditText)findViewById(idLocation));
				EditText phone=((EditText)findViewById(idPhone));
				EditText email=((EditText)findViewById(idEmail));
				Spinner method=((Spinner)findViewById(idMethod));
				Order.SetDetails(v.getContext(), name.getText().toString(), location.getText().toString(), phone.getText().toString(), email.getText().toString(), 0L, method.getSelectedItemPosition());
				// Returns RESULT_OK to the caller and closes this screen.
				OrderFacilityDeliveryActivity.this.setResult(RESULT_OK);
				OrderFacilityDeliveryActivity.this.finish();
			}
		});

		//next button
		Button next_button=ButtonMaker.createColouredButton(this);
		next_button.setText(R.string.order_article_nextbutton);
		next_button.setTextSize(Buttons.textsize);
		next_button.setWidth((int)(dm.widthPixels * 0.48f));
		next_button.setCompoundDrawablesWithIntrinsicBounds(null, null, Buttons.right_large, null);
		RelativeLayout.LayoutParams next_buttonParams=new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		next_buttonParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);	
		next_buttonParams.height=Buttons.height;
		button_panel.addView(next_button, next_buttonParams);
		//add onclick to the next button
		next_button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//Collect the data
				EditText name=((EditText)findViewById(idName));
				EditText location=((EditText)findViewById(idLocation));
				EditText phone=((EditText)findViewById(idPhone));
				EditText email=((EditText)findViewById(idEmail));
				EditText date=((EditText)findViewById(idDate));
				EditText time=((EditText)findViewById(idTime));
				Spinner method=((Spinner)findViewById(idMethod));

				// Only name and location are required, and a value of only spaces counts as empty.
				// Phone and email may be blank.
				if (name.getText().toString().trim().isEmpty() || location.getText().toString().trim().isEmpty())
				{
					Toast.makeText(OrderFacilityDeliveryActivity.this, getResources().getString(R.string.order_delivery_details_namelocation_required), Toast.LENGTH_SHORT).show();
					return;
				}

				// The date and time fields can only be filled by the pickers, and they are cleared
				// whenever a picked value is refused, so blank here means no accepted choice.
				if (date.getText().toString().trim().isEmpty() || time.getText().toString().trim().isEmpty())
				{
					Toast.makeText(OrderFacilityDeliveryActivity.this, getResources().getString(R.string.order_delivery_details_datetime_required), Toast.LENGTH_SHORT).show();
					return;
				}
				Calendar now=Calendar.getInstance();
				// The picked moment must still be in the future when the button is pressed, not
				// only when it was picked.
				if (now.getTimeInMillis() > cal.getTimeInMillis())
				{
					Toast.makeText(OrderFacilityDeliveryActivity.this, getResources().getString(R.string.order_delivery_details_datetime_invalid), Toast.LENGTH_SHORT).show();
					return;
				}
				
				// After the check above, the difference is non-negative. For example, with
				// MinimalMinutesBefore of 30 the limit is 1800 s, so a delivery 25 minutes away
				// gives 1500 s and is refused, while one 31 minutes away gives 1860 s and passes.
				int seconds=(int)((cal.getTimeInMillis()-now.getTimeInMillis())/1000);
				if (seconds >= 0 && seconds <= apporderfacility.MinimalMinutesBefore * 60)
				{
					// The message resource is a format string that receives the minimum number of
					// minutes.
					String txt=String.format(getResources().getString(R.string.order_delivery_details_datetime_minimal), apporderfacility.MinimalMinutesBefore); 
					Toast.makeText(OrderFacilityDeliveryActivity.this, txt, Toast.LENGTH_SHORT).show();
					return;
				}
				
				// The method number comes from comparing the shown label with the two resource
				// strings, ignoring case: the first gives 1 and the second 2. If neither facility
				// flag adds an entry, the spinner has no selection and the value stays -1.
				int methodnr=-1;
				if (method.getSelectedItem() != null)
				{
					if (method.getSelectedItem().toString().equalsIgnoreCase(getResources().getString(R.string.order_delivery_details_method_1)))
					 methodnr=1;
					if (method.getSelectedItem().toString().equalsIgnoreCase(getResources().getString(R.string.order_delivery_details_method_2)))
					 methodnr=2;
				}
				
				if (methodnr < 0)
				{
					Toast.makeText(OrderFacilityDeliveryActivity.this, getResources().getString(R.string.order_delivery_details_method_invalid), Toast.LENGTH_SHORT).show();
					return;
				}
				
				// Unlike the back button, this stores the full picked timestamp in milliseconds
				// and the label-derived method number.
				Order.SetDetails(v.getContext(), name.getText().toString(), location.getText().toString(), phone.getText().toString(), email.getText().toString(), cal.getTimeInMillis(), methodnr);

				//move to the order confirm activity
				OrderFacilityConfirmActivity.OrderFacilityId = OrderFacilityId;
				// OrderFacilityConfirmActivity receives its inputs through these static fields, so
				// they must be set before startActivity. This activity is not finished, so
				// pressing back from the confirm screen returns here.
				OrderFacilityConfirmActivity.languageid=languageid;
				OrderFacilityConfirmActivity.appbuttons=appbuttons;
				OrderFacilityConfirmActivity.headerImage=headerImage;
				OrderFacilityConfirmActivity.apporderfacility=apporderfacility;
				startActivity(new Intent(OrderFacilityDeliveryActivity.this, OrderFacilityConfirmActivity.class));
			}
		});

		//create the contenttext panel
		ScrollView scrlview=new ScrollView(this);
		RelativeLayout.LayoutParams scrlviewLayout=new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
		scrlviewLayout.addRule(RelativeLayout.BELOW, top_panel.getId());
		scrlviewLayout.addRule(RelativeLayout.ABOVE, idButtons);
		scrlview.setPadding(5, 5, 5, 5);
		global_panel.addView(scrlview,scrlviewLayout);

		LinearLayout contentview = new LinearLayout(this);
		LinearLayout.LayoutParams contentviewLayout=new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		contentview.setOrientation(LinearLayout.VERTICAL);
		scrlview.addView(contentview,contentviewLayout);

		// Declared final so the spinner listener below can recolour the selected item with it.
		final int textcolour=sp.getInt("TextColour", Color.WHITE);
		// The stored order details prefill the name, location, phone and email fields, so values
		// saved by either button reappear the next time the form opens.
		Object det=Order.GetDetails(this);
		Order.OrderDetails details=(Order.OrderDetails) det;
		
		TextView detailsLabel = new TextView(this);	
		detailsLabel.setText(R.string.order_delivery_details);		
		detailsLabel.setTextColor(textcolour);
		detailsLabel.setTextSize(14);
		detailsLabel.setTypeface(null, Typeface.BOLD);
		contentview.addView(detailsLabel);
		
		LinearLayout nameLayout = new LinearLayout(this);
		LinearLayout.LayoutParams nameViewLayout=new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		nameLayout.setOrientation(LinearLayout.HORIZONTAL);
		contentview.addView(nameLayout,nameViewLayout);

		TextView nameLabel = new TextView(this);		
		nameLabel.setText(R.string.order_delivery_details_name);		
		nameLabel.setTextColor(textcolour);
		nameLabel.setTextSize(14);
		nameLabel.setWidth(getDP(120));
		nameLayout.addView(nameLabel);

		// One params object, with default full width and a 5 px bottom margin, is shared by every
		// edit field and the spinner. Changing it therefore changes all of them.
		TableLayout.LayoutParams editParams=new TableLayout.LayoutParams();
		editParams.setMargins(0, 0, 0, 5);

		EditText nameEdit = new EditText(this);		
		nameEdit.setId(idName);
		nameEdit.setSingleLine();
		nameEdit.setTextSize(14);
		nameEdit.setTextColor(textcolour);	
		nameEdit.setText(details.Name);
		nameEdit.setBackgroundResource(R.drawable.edittext_custom);		
		nameEdit.setLayoutParams(editParams);
		nameLayout.addView(nameEdit);

		LinearLayout locationLayout = new LinearLayout(this);
		LinearLayout.LayoutParams locationViewLayout=new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		locationLayout.setOrientation(LinearLayout.HORIZONTAL);
		contentview.addView(locationLayout,locationViewLayout);

		TextView locationLabel = new TextView(this);		
		locationLabel.setText(R.string.order_delivery_details_location);		
		locationLabel.setTextColor(textcolour);
		locationLabel.setTextSize(14);
		locationLabel.setWidth(getDP(120));
		locationLayout.addView(locationLabel);

		EditText locationEdit = new EditText(this);		
		locationEdit.setId(idLocation);
		locationEdit.setSingleLine();
		locationEdit.setTextSize(14);
		locationEdit.setTextColor(textcolour);	
		locationEdit.setText(details.Location);
		locationEdit.setBackgroundResource(R.drawable.edittext_custom);		
		locationEdit.setLayoutParams(editParams);
		locationLayout.addView(locationEdit);

		LinearLayout phoneLayout = new LinearLayout(this);
		LinearLayout.LayoutParams phoneViewLayout=new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		phoneLayout.setOrientation(LinearLayout.HORIZONTAL);
		contentview.addView(phoneLayout,phoneViewLayout);

		TextView phoneLabel = new TextView(this);		
		phoneLabel.setText(R.string.order_delivery_details_phone);		
		phoneLabel.setTextColor(textcolour);
		phoneLabel.setTextSize(14);
		phoneLabel.setWidth(getDP(120));
		phoneLayout.addView(phoneLabel);

		EditText phoneEdit = new EditText(this);		
		phoneEdit.setId(idPhone);
		phoneEdit.setSingleLine();
		phoneEdit.setTextSize(14);
		phoneEdit.setTextColor(textcolour);	
		phoneEdit.setText(details.Phone);
		// Restricts the keyboard to digits.
		phoneEdit.setInputType(InputType.TYPE_CLASS_NUMBER);		
		phoneEdit.setBackgroundResource(R.drawable.edittext_custom);		
		phoneEdit.setLayoutParams(editParams);
		phoneLayout.addView(phoneEdit);

		LinearLayout emailLayout = new LinearLayout(this);
		LinearLayout.LayoutParams emailViewLayout=new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		emailLayout.setOrientation(LinearLayout.HORIZONTAL);
		contentview.addView(emailLayout,emailViewLayout);

		TextView emailLabel = new TextView(this);		
		emailLabel.setText(R.string.order_delivery_details_email);		
		emailLabel.setTextColor(textcolour);
		emailLabel.setTextSize(14);
		emailLabel.setWidth(getDP(120));
		emailLayout.addView(emailLabel);

		EditText emailEdit = new EditText(this);		
		emailEdit.setId(idEmail);
		emailEdit.setSingleLine();
		emailEdit.setTextSize(14);
		emailEdit.setTextColor(textcolour);	
		emailEdit.setText(details.Email);
		emailEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);		
		emailEdit.setBackgroundResource(R.drawable.edittext_custom);		
		emailEdit.setLayoutParams(editParams);
		emailLayout.addView(emailEdit);

		//date time
		cal=Calendar.getInstance();
		TextView deliveryDateTimeLabel = new TextView(this);	
		deliveryDateTimeLabel.setText(R.string.order_delivery_datetime);		
		deliveryDateTimeLabel.setTextColor(textcolour);
		deliveryDateTimeLabel.setTextSize(14);
		deliveryDateTimeLabel.setTypeface(null, Typeface.BOLD);
		deliveryDateTimeLabel.setPadding(0, 10, 0, 0);
		contentview.addView(deliveryDateTimeLabel);

		LinearLayout dateLayout = new LinearLayout(this);
		LinearLayout.LayoutParams dateViewLayout=new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		dateLayout.setOrientation(LinearLayout.HORIZONTAL);
		contentview.addView(dateLayout,dateViewLayout);

		TextView dateLabel = new TextView(this);		
		dateLabel.setText(R.string.order_delivery_details_date);		
		dateLabel.setTextColor(textcolour);
		dateLabel.setTextSize(14);
		dateLabel.setWidth(getDP(120));
		dateLayout.addView(dateLabel);

		EditText dateEdit = new EditText(this);		
		dateEdit.setId(idDate);
		dateEdit.setSingleLine();
		dateEdit.setTextSize(14);
		dateEdit.setTextColor(textcolour);	
		// Not focusable, so no keyboard appears. A tap runs the click listener, which opens the
		// date picker.
		dateEdit.setFocusable(false);
		dateEdit.setBackgroundResource(R.drawable.edittext_custom);		
		dateEdit.setLayoutParams(editParams);
		dateLayout.addView(dateEdit);

		LinearLayout timeLayout = new LinearLayout(this);
		LinearLayout.LayoutParams timeViewLayout=new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		timeLayout.setOrientation(LinearLayout.HORIZONTAL);
		contentview.addView(timeLayout,timeViewLayout);

		TextView timeLabel = new TextView(this);		
		timeLabel.setText(R.string.order_delivery_details_time);		
		timeLabel.setTextColor(textcolour);
		timeLabel.setTextSize(14);
		timeLabel.setWidth(getDP(120));
		timeLayout.addView(timeLabel);

		EditText timeEdit = new EditText(this);		
		timeEdit.setId(idTime);
		timeEdit.setSingleLine();
		timeEdit.setTextSize(14);
		timeEdit.setTextColor(textcolour);			
		timeEdit.setFocusable(false);
		timeEdit.setBackgroundResource(R.drawable.edittext_custom);		
		timeEdit.setLayoutParams(editParams);
		timeLayout.addView(timeEdit);

		
		// Assigns the date field declared further down. The listener copies the picked year,
		// zero-based month and day into cal and then lets UpdateDateLabel accept or refuse the
		// weekday.
		date = new DatePickerDialog.OnDateSetListener() {
			@Override
			public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
				cal.set(Calendar.YEAR, year);
				cal.set(Calendar.MONTH, monthOfYear);
				cal.set(Calendar.DAY_OF_MONTH, dayOfMonth);
				UpdateDateLabel();
			}

		};

		dateEdit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opens on cal's current date. Calendar and DatePicker both use zero-based months,
				// so no conversion is needed.
				new DatePickerDialog(OrderFacilityDeliveryActivity.this, date, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH)).show();
			}
		});

		// Sets only the hour and minute of cal, keeping the chosen day, so UpdateTimeLabel can
		// check the time against that day's window.
		time = new TimePickerDialog.OnTimeSetListener() {
			@Override
			public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
				cal.set(Calendar.HOUR_OF_DAY, hourOfDay);
				cal.set(Calendar.MINUTE, minute);
				UpdateTimeLabel();
			}
		};
		timeEdit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The final true shows the time picker in 24-hour mode.
				new TimePickerDialog(OrderFacilityDeliveryActivity.this, time,  cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE),true).show();
			}
		});


		LinearLayout methodLayout = new LinearLayout(this);
		LinearLayout.LayoutParams methodViewLayout=new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		methodLayout.setOrientation(LinearLayout.HORIZONTAL);
		contentview.addView(methodLayout,methodViewLayout);

		TextView methodLabel = new TextView(this);		
		methodLabel.setText(R.string.order_delivery_details_method);		
		methodLabel.setTextColor(textcolour);
		methodLabel.setTextSize(14);
		methodLabel.setWidth(getDP(120));
		methodLayout.addView(methodLabel);

		Spinner methodSpin=new Spinner(this);
		methodSpin.setId(idMethod);

		List<String> arr = new ArrayList<String>();
		// The list order sets the positions: when only CanPickup is true, the pickup label is at
		// position 0.
		if (apporderfacility.CanDeliver)
		 arr.add(getResources().getString(R.string.order_delivery_details_method_1));
		if (apporderfacility.CanPickup)  
		 arr.add(getResources().getString(R.string.order_delivery_details_method_2));

		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item, arr);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item); 

		methodSpin.setAdapter(adapter);
		methodSpin.setBackgroundResource(R.drawable.edittext_custom);		
		methodSpin.setLayoutParams(editParams);
		methodLayout.addView(methodSpin);

		methodSpin.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			// The first child of the spinner is the view showing the selected item. Recolouring it
			// makes the closed spinner text match the form text colour.
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				((TextView) parent.getChildAt(0)).setTextColor(textcolour);
			}
			public void onNothingSelected(AdapterView<?> parent) {
			}
		  }); 

		startLoadingIndicator();
		// The header image and banner text come straight from the static inputs, so the loading
		// indicator shown around this synchronous setup ends hidden.
		header_image.setImageBitmap(headerImage);
		((TextView) findViewById(idBanner)).setText(apporderfacility.BannerText);
		startBannerAnimation(this,apporderfacility.BannerText);
		stopLoadingIndicator();


	}

	/**
	 * Checks the chosen day against the facility's allowed weekdays and shows it as
	 * day-month-year. Any earlier time is cleared, so a time is always checked against the current
	 * day.
	 */
	private void UpdateDateLabel() {
		EditText dateField=((EditText)findViewById(idDate));
		EditText timeField=((EditText)findViewById(idTime));
		
		//Day check
		int dow=cal.get(Calendar.DAY_OF_WEEK)-1;
		// DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so the index runs from 0 for
		// Sunday to 6. For example, Wednesday gives 4 - 1 = 3. On refusal, both fields are cleared
		// and cal restarts at now.
		if (!apporderfacility.OrderDays[dow])
		{
			Toast.makeText(this, getResources().getString(R.string.order_delivery_details_date_notavailable), Toast.LENGTH_SHORT).show();
			dateField.setText("");
			timeField.setText("");
			cal=Calendar.getInstance();
			return;
		}
		
		
		
		String myFormat = "dd-MM-yyyy";
		SimpleDateFormat sdf = new SimpleDateFormat(myFormat);
		dateField.setText(sdf.format(cal.getTime()));
		timeField.setText("");
	}

	/**
	 * Builds that weekday's allowed window from the hhmm integers in OrderTimesFrom and
	 * OrderTimesTo and accepts the time only if cal lies strictly inside it.
	 */
	private void UpdateTimeLabel() {
		EditText t=((EditText)findViewById(idTime));
		int dow=cal.get(Calendar.DAY_OF_WEEK)-1;
		Calendar from=intToTime(apporderfacility.OrderTimesFrom[dow]);
		Calendar to=intToTime(apporderfacility.OrderTimesTo[dow]);
		// intToTime parses only hours and minutes, so the bounds start on the parse's default
		// date. These lines move them onto cal's day before comparing.
		from.set(Calendar.YEAR, cal.get(Calendar.YEAR));
		from.set(Calendar.MONTH, cal.get(Calendar.MONTH));
		from.set(Calendar.DAY_OF_MONTH, cal.get(Calendar.DAY_OF_MONTH));
		to.set(Calendar.YEAR, cal.get(Calendar.YEAR));
		to.set(Calendar.MONTH, cal.get(Calendar.MONTH));
		to.set(Calendar.DAY_OF_MONTH, cal.get(Calendar.DAY_OF_MONTH));

		// A stored 0 means no bound: the start becomes 00:00:00.000 and, below, the end becomes
		// 23:59:59.999 of the same day.
		if (apporderfacility.OrderTimesFrom[dow] == 0)
		{
			from.set(Calendar.HOUR_OF_DAY, 0);
			from.set(Calendar.MINUTE, 0);
			from.set(Calendar.SECOND, 0);
			from.set(Calendar.MILLISECOND, 0);
		}
		if (apporderfacility.OrderTimesTo[dow] == 0)
		{
			to.set(Calendar.HOUR_OF_DAY, 23);
			to.set(Calendar.MINUTE, 59);
			to.set(Calendar.SECOND, 59);
			to.set(Calendar.MILLISECOND, 999);
		}
		// Both comparisons are strict, so a time exactly equal to a bound is refused.
		if (cal.after(from) && cal.before(to))
		{
			String myFormat = "HH:mm";
			SimpleDateFormat sdf = new SimpleDateFormat(myFormat);
			t.setText(sdf.format(cal.getTime()));
		}
		else
		{
			Toast.makeText(this, getResources().getString(R.string.order_delivery_details_time_notavailable), Toast.LENGTH_SHORT).show();
			t.setText("");
		}
	}

	/**
	 * Assigned in onCreate and passed to each new picker dialog from the field click listeners.
	 */
	private DatePickerDialog.OnDateSetListener date ;
	private TimePickerDialog.OnTimeSetListener time;



	/**
	 * Scrolls the banner from right to left forever. It starts 100 px past the right screen edge
	 * and ends when the text's right end is 100 px past the left edge.
	 */
	private void startBannerAnimation(Context ctx, String txt)
	{
		Paint paint=new Paint();
		final float scale = ctx.getResources().getDisplayMetrics().scaledDensity;
		// Matches the 14 sp banner text size by scaling it like sp. No banner text measures 0.
		paint.setTextSize(14 * scale);
		float mt=txt == null ? 0 : paint.measureText(txt);

		TextView banner_text=(TextView) findViewById(idBanner);
		// For example, a 480 px wide screen and 300 px of text give a move from 580 to -400. That
		// is 980 px in 10 s, so longer text moves faster.
		TranslateAnimation m_ta = new TranslateAnimation(dm.widthPixels + 100,-mt - 100,0,0);
		m_ta.setDuration(10000); //10 seconds
		m_ta.setInterpolator(new LinearInterpolator());
		m_ta.setRepeatCount(Animation.INFINITE);
		banner_text.startAnimation(m_ta);	
	}

	/**
	 * Converts dp to pixels, rounding to the nearest whole pixel. At density 1.5, getDP(2) gives
	 * 3.5, which is truncated to 3, and getDP(56) gives 84.5, truncated to 84.
	 */
	private int getDP(int size)
	{
		return (int) (size*dm.density+0.5f); 
	}

	/**
	 * Starts the rotation and shows the image. stopLoadingIndicator hides it again and detaches
	 * the animation.
	 */
	private void startLoadingIndicator()
	{
		loadingimage.startAnimation(loadinganimation);
		loadingimage.setVisibility(View.VISIBLE);	
	}
	private void stopLoadingIndicator()
	{
		loadingimage.setVisibility(View.INVISIBLE);	
		// Clearing the animation stops the endless rotation as well as hiding the image.
		loadingimage.setAnimation(null);	
	}

	/**
	 * Turns an hhmm integer into a Calendar whose hour and minute come from parsing it. On a
	 * ParseException it prints the trace and returns null.
	 */
	private Calendar intToTime(int value)
	{
		try {
			Calendar res=Calendar.getInstance();
			// The kk pattern reads a 1–24 hour field, and mm reads the minutes.
			SimpleDateFormat sdf=new SimpleDateFormat("kkmm");
			// Pads to at least four digits and keeps the last four. For example, 930 becomes
			// "000930" and then "0930", meaning 09:30, and 5 becomes "0005", meaning 00:05. A
			// value over 9999 loses its leading digits.
			String val=("000"+String.valueOf(value));
			val=val.substring(val.length()-4);
			Date dat=sdf.parse(val);
			res.setTime(dat);
			return res;
		}
		catch (ParseException ex)
		{
			ex.printStackTrace();
			return null;
		}
	}

}
