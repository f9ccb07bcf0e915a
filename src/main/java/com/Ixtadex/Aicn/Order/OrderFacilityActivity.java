/*
 * Builds an order screen for one facility entirely in code: a header with a spinning loading
 * indicator, a scrolling footer banner, an article list, a total-price row and two buttons, placed
 * with RelativeLayout rules that refer to fixed view ids. The caller fills the public static
 * fields before starting the activity, and onCreate reads appbuttons at once, so that field must
 * be non-null by then. When OrderFacilityId is nonzero, an AsyncTask fetches every article's icon
 * and image through WebService.WebImgCache off the UI thread. It then fills the banner, the list
 * and the total on the UI thread. Tapping an article opens a full-screen popup whose count is
 * added to Order, after which the list and total are rebuilt; Next hands the static fields on to
 * OrderFacilityDeliveryActivity unless the order is empty.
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
import android.text.method.ScrollingMovementMethod;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.Ixtadex.Aicn.Buttons.ButtonMaker;
import com.Ixtadex.Aicn.Buttons.Buttons;
import com.Ixtadex.Aicn.ImageViewActivity;
import com.Ixtadex.Aicn.Order.Order.OrderLine;
import com.Ixtadex.Aicn.WebService.WebService;
import com.Ixtadex.Aicn.WebService.WebService.AppButtons;
import com.Ixtadex.Aicn.WebService.WebService.AppOrderFacility;
import com.Ixtadex.Aicn.WebService.WebService.AppOrderFacilityArticle;
import com.Ixtadex.aicnlib.R;

import java.util.ArrayList;
import java.util.Arrays;

public class OrderFacilityActivity  extends Activity
{
	/**
	 * Points at the most recently created instance; onCreate assigns it before anything else runs.
	 */
	public static OrderFacilityActivity ac = null;
	   
	/**
	 * These statics are the activity's inputs, set by the caller before the activity starts; they
	 * are read here and copied unchanged to the delivery activity when Next is pressed.
	 */
	public static Bitmap	headerImage = null;
	/**
	 * Zero means no loading task is started, so the list, banner and total stay empty.
	 */
	public static int		OrderFacilityId = 0;
	public static int		languageid = 0;
	public static AppButtons appbuttons = null;
	public static AppOrderFacility apporderfacility = null;
	
	/**
	 * Replaced by a fresh adapter each time the list is rebuilt, after loading and after each add.
	 */
	private OrderFacilityListAdapter newAdpt = null;
	private DisplayMetrics dm;
	private ImageView loadingimage;
	private RotateAnimation loadinganimation;
	/**
	 * Both arrays run parallel to apporderfacility.Articles by index and stay null until the
	 * background task has run; the popup treats a null entry in articleImages as no image.
	 */
	private Bitmap[] articleIcons;
	private Bitmap[] articleImages;
	
	/**
	 * Fixed ids let the RelativeLayout BELOW/ABOVE rules and findViewById refer to views built in
	 * code, so the values must stay distinct from each other.
	 */
	private static int idTop=102;
	private static int idHeaderImage=103;
	private static int idBottom=104;
	private static int idBanner=105;
    private static int idList=107;
    private static int idButtons = 110;
    private static int idTotal = 111;
    private static int idTotalPrice = 112;
	
	public void onCreate(Bundle savedInstanceState) 
    {
    	ac = this;
    	
    	super.onCreate(savedInstanceState);
        // Must come before setContentView below, or Android rejects the window feature request.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Background and text colours come from these shared preferences; the defaults are dark
        // grey (60,60,60) and white.
        SharedPreferences sp = getSharedPreferences("aicn_global", Context.MODE_PRIVATE);
        dm = getResources().getDisplayMetrics();
        
        // Loading animation
        loadinganimation = new RotateAnimation(0f, 360f, 16f,16f);
        loadinganimation.setInterpolator(new LinearInterpolator());
        loadinganimation.setRepeatCount(Animation.INFINITE);
        // One full turn every 700 ms, repeating until stopLoadingIndicator clears the animation.
        loadinganimation.setDuration(700);
        
        // Gesamter Bildschirm
        RelativeLayout global_panel = new RelativeLayout(this);
        global_panel.setLayoutParams(new WindowManager.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        global_panel.setBackgroundColor(sp.getInt("BackgroundColour", Color.rgb(60, 60, 60)));
        setContentView(global_panel);
        
        // Oberer Bereich mit Bild
        RelativeLayout top_panel = new RelativeLayout(this);
        top_panel.setId(idTop);
        top_panel.setBackgroundResource(R.drawable.header);
        top_panel.getBackground().setDither(true);
        top_panel.setPadding(0, getDP(2), 0, getDP(2));
        RelativeLayout.LayoutParams top_panelLayout = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // 56 dp converted by getDP; for example, at density 1.5 this gives (int)(84 + 0.5) = 84
        // px.
        top_panelLayout.height = getDP(56);
        top_panelLayout.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        global_panel.addView(top_panel, top_panelLayout);
        ImageView header_image = new ImageView(this);
        header_image.setId(idHeaderImage);
        LinearLayout.LayoutParams header_imageLayout = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        header_image.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        top_panel.addView(header_image, header_imageLayout);

        //Loading image
        loadingimage = new ImageView(this);
        loadingimage.setImageDrawable(this.getResources().getDrawable(R.drawable.loading));
        // Raw pixels, not dp, to match the pivot of the rotate animation.
        RelativeLayout.LayoutParams loadingimageParams = new RelativeLayout.LayoutParams(32,32);
        loadingimageParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        loadingimageParams.addRule(RelativeLayout.CENTER_VERTICAL);
        loadingimageParams.setMargins(0, 0, 20, 0);
        top_panel.addView(loadingimage, loadingimageParams);
        
        // Unterer Bereich mit Banner
        ScrollView bottom_panel = new ScrollView(this);
        bottom_panel.setId(idBottom);
        bottom_panel.setBackgroundResource(R.drawable.footer);
        bottom_panel.getBackground().setDither(true);
        RelativeLayout.LayoutParams bottom_panelLayout = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        bottom_panelLayout.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        // The footer is only 20 dp high, just enough for the one-line banner.
        bottom_panelLayout.height = getDP(20);
        global_panel.addView(bottom_panel, bottom_panelLayout);
        
        // Banner am unteren Rand
        TextView banner_text = new TextView(this);
        banner_text.setId(idBanner);
        banner_text.setSingleLine(true);
        banner_text.setTextColor(Color.BLACK);
        banner_text.setTextSize(14.0f);
        banner_text.setEllipsize(TextUtils.TruncateAt.MARQUEE);
		RelativeLayout.LayoutParams banner_textLayout = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
		// A 10000-pixel width lets a long single-line banner lay out unwrapped;
		// startBannerAnimation then slides it across the screen.
		banner_textLayout.width = 10000;
        bottom_panel.addView(banner_text, banner_textLayout);
        
        // Layout Artikel-Liste
        RelativeLayout rel_view = new RelativeLayout(this);
        RelativeLayout.LayoutParams rel_viewLayout = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        // The list area is held between the header and the total row; the total row sits above the
        // buttons, and the buttons sit above the footer.
        rel_viewLayout.addRule(RelativeLayout.BELOW, top_panel.getId());
        rel_viewLayout.addRule(RelativeLayout.ABOVE, idTotal);
        rel_view.setPadding(5, 5, 5, 5);
        global_panel.addView(rel_view, rel_viewLayout);
        
	    // Artikel-Liste
	    ListView lv = new ListView(this);
	    lv.setId(idList);
	    lv.setLayoutParams(new WindowManager.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
	    
	    lv.setCacheColorHint(Color.TRANSPARENT); // Bei schwarzen Listen hilfreich
	    lv.setDivider(null);
	    lv.setDividerHeight(5);
	    
	    rel_view.addView(lv);
        
	    // Gesamtpreis
	    RelativeLayout total_panel = new RelativeLayout(this);
	    total_panel.setId(idTotal);
	    RelativeLayout.LayoutParams total_panelLayout = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
	    total_panelLayout.addRule(RelativeLayout.ABOVE, idButtons);
	    total_panelLayout.addRule(RelativeLayout.BELOW, idList);
	    global_panel.addView(total_panel, total_panelLayout);

	    int textcolour = sp.getInt("TextColour", Color.WHITE);
	    
	    TextView total = new TextView(this);
        total.setText(R.string.order_total);
        total.setTextColor(textcolour);
        total.setTextSize(14.0f);
        total.setPadding(getDP(10), 0, 0, 0);
		RelativeLayout.LayoutParams totalLayout = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
		totalLayout.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        total_panel.addView(total, totalLayout);
    
	    TextView totalprice = new TextView(this);
	    totalprice.setId(idTotalPrice);
	    totalprice.setTextColor(textcolour);
	    totalprice.setTextSize(14.0f);
	    totalprice.setPadding(0, 0, getDP(10)-1, 0);
		RelativeLayout.LayoutParams totalpriceLayout = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
		totalpriceLayout.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        total_panel.addView(totalprice, totalpriceLayout);
	    
        // Button-Bereich
        RelativeLayout button_panel = new RelativeLayout(this);
        button_panel.setId(idButtons);
        button_panel.setPadding(5, 5, 5, 5);
		RelativeLayout.LayoutParams button_panelLayout = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		button_panelLayout.addRule(RelativeLayout.ABOVE, idBottom);
        global_panel.addView(button_panel, button_panelLayout);
        
        // Zurück-Button zu den Einrichtungen
        Button facilities_button = ButtonMaker.createColouredButton(this);
        facilities_button.setText(appbuttons.BackToFacilitiesFromFacility);
        facilities_button.setTextSize(Buttons.textsize);
        // Each bottom button is 48% of the screen width, so the pair fits side by side; at 1080 px
        // each is 518 px wide, leaving 44 px between them.
        facilities_button.setWidth((int)(dm.widthPixels * 0.48f));
        facilities_button.setCompoundDrawablesWithIntrinsicBounds(Buttons.left_large, null, null, null);
        RelativeLayout.LayoutParams facilities_buttonParams = 
        		new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        facilities_buttonParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        facilities_buttonParams.height = Buttons.height;
        button_panel.addView(facilities_button,facilities_buttonParams);
        facilities_button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) 
			{
				CloseFacilityActivity();
			}
        });
        
        // Next-Button
        Button next_button = ButtonMaker.createColouredButton(this);
        next_button.setText(R.string.order_article_nextbutton);
        next_button.setTextSize(Buttons.textsize);
        next_button.setWidth((int)(dm.widthPixels * 0.48f));
        next_button.setCompoundDrawablesWithIntrinsicBounds(null, null, Buttons.right_large, null);
        RelativeLayout.LayoutParams next_buttonParams = 
        		new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        next_buttonParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        next_buttonParams.height = Buttons.height;
        button_panel.addView(next_button,next_buttonParams);
        next_button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) 
			{
				// An empty order only shows a toast and stays on this screen.
				if (Order.IsEmpty(v.getContext()))
				{
					Toast.makeText(OrderFacilityActivity.this,
							OrderFacilityActivity.this.getResources().getString(R.string.order_empty)
							, Toast.LENGTH_LONG).show();
				}
				else
				{
			        // The delivery activity reads the same static fields, so they are copied
			        // before it is started.
			        OrderFacilityDeliveryActivity.OrderFacilityId = OrderFacilityId;
			        OrderFacilityDeliveryActivity.languageid = languageid;
			        OrderFacilityDeliveryActivity.appbuttons = appbuttons;
			        OrderFacilityDeliveryActivity.headerImage = headerImage;
			        OrderFacilityDeliveryActivity.apporderfacility = apporderfacility;

			        Intent i = new Intent(OrderFacilityActivity.this, OrderFacilityDeliveryActivity.class);
					startActivity(i);
				}
			}
        });

        // headerImage may still be null here, in which case the header simply shows no image.
        header_image.setImageBitmap(headerImage);
        
        // Without an id nothing is loaded, and the screen keeps its empty list and total.
        if (OrderFacilityId != 0)
        	new OrderFacilityTask().execute();
    }
    
    /**
     * onPreExecute and onPostExecute run on the UI thread and doInBackground on a worker thread,
     * so network image loading never blocks the UI while view updates stay on the UI thread.
     */
    private class OrderFacilityTask extends AsyncTask<Void, Void, Void> 
    {
		protected void onPreExecute() 
		{
			startLoadingIndicator();
		}

		protected Void doInBackground(Void... params)
		{
			if (apporderfacility != null)
			if (apporderfacility.Articles != null)
			{
				// Sized to the article count so that list position i, icon i and image i all refer
				// to the same article.
				articleIcons = new Bitmap[apporderfacility.Articles.length];
				articleImages = new Bitmap[apporderfacility.Articles.length];
				for (int i=0; i<apporderfacility.Articles.length; ++i)
				{
					articleIcons[i] = WebService.WebImgCache(OrderFacilityActivity.this, WebService.GetSvcBaseUrl() + apporderfacility.Articles[i].IconUrl,"ArticleIcon_"+ apporderfacility.Articles[i].Id);
					// The cache key "ArticleImage_" + Id is the same name the popup later passes
					// to ImageViewActivity, which is how the viewer finds the full image.
					articleImages[i] = WebService.WebImgCache(OrderFacilityActivity.this, WebService.GetSvcBaseUrl() + apporderfacility.Articles[i].ImageUrl,"ArticleImage_"+ apporderfacility.Articles[i].Id);
				}
			}
			return null;
		}

		protected void onPostExecute(Void result) 
		{
			// The list is filled before the indicator stops, so the spinner stays visible until
			// content appears.
			ShowOrderFacility();
			stopLoadingIndicator();
		}
    }
    
	private void ShowOrderFacility()
	{
		// With no facility data the screen keeps the empty layout built in onCreate.
		if (apporderfacility != null)
		{
			TextView banner_text = (TextView) findViewById(idBanner);
			banner_text.setText(apporderfacility.BannerText);
			// The animation measures this same text, so its travel distance matches what the
			// banner shows.
			startBannerAnimation(this, apporderfacility.BannerText);

			if (apporderfacility.Articles != null)
			if (apporderfacility.Articles.length > 0)
			{
			    ListView lv = (ListView) findViewById(idList);
			    if (lv != null)
			    {
			    	// The adapter gets a list copied from Articles in array order, plus the icons
			    	// array, so the adapter's positions match the array indexes.
			    	newAdpt = new OrderFacilityListAdapter(this, R.layout.orderfacilitylistimage, new ArrayList<AppOrderFacilityArticle>(Arrays.asList(apporderfacility.Articles)), articleIcons);
				    lv.setAdapter(newAdpt);
				    
			    	lv.setOnItemClickListener(new AdapterView.OnItemClickListener() 
			    	{
			    		public void onItemClick(AdapterView<?> parent, final View view, int p,long id) 
			    		{
							// p is a list position and, because the adapter keeps array order,
							// also the index into Articles and articleImages.
							ShowPopupArticle(p);
			    		}
			    	});
			    	
					double totalprice = Order.GetTotalPrice(this);
					TextView tp = (TextView) findViewById(idTotalPrice);
					// For example, 12.5 shows as "€ 12.50"; String.format uses the default locale,
					// so the decimal separator may be a comma.
					tp.setText(String.format("€ %.2f", totalprice));
			    }
			}
		}
	}

	private void ShowPopupArticle(int pos)
	{
		// pos indexes Articles directly, so it must come from the list built in ShowOrderFacility.
		final AppOrderFacilityArticle aofa = apporderfacility.Articles[pos];
		
		if (aofa != null)
		{
		    SharedPreferences sp = getSharedPreferences("aicn_global", Context.MODE_PRIVATE);
		    int textcolour = sp.getInt("TextColour", Color.WHITE);
			
			LayoutInflater layoutInflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);  
	        // A focusable full-screen popup takes input focus, which lets its count field receive
	        // keyboard text.
	        final PopupWindow pw = new PopupWindow(layoutInflater.inflate(R.layout.popuparticle, null, false),  
	                    LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, true);  

	        pw.setFocusable(true);

	        View pView = pw.getContentView();
			LinearLayout p = (LinearLayout) pView.findViewById(R.id.popup_article_window);
		    p.setBackgroundColor(sp.getInt("BackgroundColour", Color.rgb(60, 60, 60)));
				
			RelativeLayout btnPanel = (RelativeLayout) pView.findViewById(R.id.popup_article_buttonpanel);
			
			// Id
			final TextView artid = (TextView) pView.findViewById(R.id.popup_article_hidden_id);
		    artid.setText(String.valueOf(aofa.Id));

			// Name
			final TextView artname = (TextView) pView.findViewById(R.id.popup_article_hidden_name);
			artname.setText(aofa.Name);

			// Price
			final TextView artprice = (TextView) pView.findViewById(R.id.popup_article_hidden_price);
			// String.valueOf gives a locale-independent form such as "2.5", which Float.valueOf in
			// the add handler can parse back; the formatted price line below could not be parsed
			// this way.
			artprice.setText(String.valueOf(aofa.Price));
			
			// Titel
			TextView title = (TextView) pView.findViewById(R.id.popup_article_title);
			title.setText(aofa.Name);
			title.setTextColor(textcolour);
	
			// Beschreibung
			TextView description = (TextView) pView.findViewById(R.id.popup_article_description);
			description.setText(aofa.Description);
			description.setTextColor(textcolour);
			description.setMovementMethod(new ScrollingMovementMethod());
			
			// Price-Label
			TextView pricelabel = (TextView) pView.findViewById(R.id.popup_article_pricelabel);
			pricelabel.setTextColor(textcolour);
				
			// Preis
			TextView price = (TextView) pView.findViewById(R.id.popup_article_price);
			price.setText(String.format("€ %.2f", aofa.Price));
			price.setTextColor(textcolour);

			// Einheit
			TextView unit = (TextView) pView.findViewById(R.id.popup_article_unit);
			unit.setText(aofa.Unit != null ? aofa.Unit : "");
			unit.setTextColor(textcolour);

			// Count
			TextView countlabel = (TextView) pView.findViewById(R.id.popup_article_countlabel);
			countlabel.setTextColor(textcolour);
			
			// The count field starts at the quantity already in the order for this article, or 0
			// if the article is not in the order yet.
			int c = 0;
			Object e = Order.GetEntry(this, aofa.Id);
			if (e != null)
			{
				final OrderLine ol = (OrderLine)e;
				c = ol.Count; 
			}
			final EditText count = (EditText) pView.findViewById(R.id.popup_article_count);
		    count.setText(String.valueOf(c));
			count.setTextColor(textcolour);
			
			// Bild
			ImageView img1 = (ImageView) pView.findViewById(R.id.popup_article_image);
			// A missing image shows the empty drawable instead.
			if (articleImages[pos] == null)
			{
				img1.setImageDrawable(this.getResources().getDrawable(R.drawable.empty));
			}
			else
				img1.setImageBitmap(articleImages[pos]);
			// The captured bitmap decides whether the viewer is told "NoImage" or given the cache
			// key of the stored image.
			final Bitmap i = articleImages[pos];
			img1.setOnClickListener(new View.OnClickListener()
		    {  
				public void onClick(View v) 
				{
					Intent intent = new Intent(OrderFacilityActivity.this, ImageViewActivity.class);
					
					if (i == null)
					{
						intent.putExtra(ImageViewActivity.FILENAME, "NoImage");
					}
					else
					{
						intent.putExtra(ImageViewActivity.FILENAME, "ArticleImage_" + aofa.Id);
					}
					startActivity(intent);
				}
			});
			

			// Back-Button
			Button backbtn = ButtonMaker.createColouredButton(this);
			backbtn.setText(R.string.order_article_back);
			backbtn.setTextSize(12.0f);
			// Popup buttons are 44% of the screen width each, slightly narrower than the main
			// screen's pair.
			backbtn.setWidth((int)(dm.widthPixels * 0.44f));
	        backbtn.setCompoundDrawablesWithIntrinsicBounds(Buttons.left_small, null, null, null);
	        RelativeLayout.LayoutParams backbtnParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	        backbtnParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
	        backbtnParams.height = Buttons.height;
	        btnPanel.addView(backbtn, backbtnParams);

	        // Add-Button
	        Button addbtn = ButtonMaker.createColouredButton(this);
	        addbtn.setText(R.string.order_article_add);
	        addbtn.setTextSize(12.0f);
	        addbtn.setWidth((int)(dm.widthPixels * 0.44f));
	        addbtn.setCompoundDrawablesWithIntrinsicBounds(null, null, Buttons.right_small, null);
	        RelativeLayout.LayoutParams addbtnParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	        addbtnParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
	        addbtnParams.height = Buttons.height;
	        btnPanel.addView(addbtn, addbtnParams);
	        
			// Gravity 0 at 0,0 with MATCH_PARENT size makes the popup cover the screen; the list
			// view only supplies the window to attach to.
			pw.showAtLocation((View) findViewById(idList), 0, 0, 0);  			
			
			backbtn.setOnClickListener(new View.OnClickListener() 
			{
				public void onClick(View v) 
				{
					pw.dismiss();
				}
	        });
			
			addbtn.setOnClickListener(new View.OnClickListener() 
			{
				public void onClick(View v) 
				{
					// Values are read back from the hidden fields, and the count is read from the
					// editable field, so any text the user typed is used too. An empty or too
					// large count adds nothing and leaves the popup open.
					int id = Integer.valueOf((String) artid.getText());
					String name = (String) artname.getText();
					float price = Float.valueOf((String) artprice.getText());
					
					// Count
					final EditText artcount = (EditText) pw.getContentView().findViewById(R.id.popup_article_count);
					int count;
					try
					{
						count = Integer.valueOf(artcount.getText().toString());
					}
					catch (NumberFormatException e)
					{
						return;
					}
					
					// The stored order is updated first, so the rebuilt list and total below read
					// the new state.
					Order.Add(v.getContext(), id, name, price, count);

					// The popup closes only after a count parsed successfully; the early return
					// above keeps it open.
					pw.dismiss();
					
				    ListView lv = (ListView) OrderFacilityActivity.this.findViewById(idList);
				    if (lv != null)
				    {
						// A new adapter over the same articles and icons makes the rows redraw
						// against the updated order.
						newAdpt = new OrderFacilityListAdapter(OrderFacilityActivity.this, R.layout.orderfacilitylistimage, new ArrayList<AppOrderFacilityArticle>(Arrays.asList(apporderfacility.Articles)), articleIcons);
						lv.setAdapter(newAdpt);
						newAdpt.notifyDataSetChanged();
				    }
				    
					// The total is read again from Order rather than adjusted locally.
					double totalprice = Order.GetTotalPrice(v.getContext());
					TextView tp = (TextView) OrderFacilityActivity.this.findViewById(idTotalPrice);
					tp.setText(String.format("€ %.2f", totalprice));
				}
	        });
	            
			ImageView btn_plus = (ImageView) pw.getContentView().findViewById(R.id.popup_article_count_plus);
			btn_plus.setOnClickListener(new View.OnClickListener() 
			{
				public void onClick(View v) 
				{
					int co = readCount(count);
					// Caps at 999: 998 becomes 999, and 999 or a typed 1500 stays at or becomes
					// 999.
					if (co >= 999)
					{
						co = 999;
					}
					else 
					{
						co++;
					}
				    count.setText(String.valueOf(co));
				}
	        });

			ImageView btn_min = (ImageView) pw.getContentView().findViewById(R.id.popup_article_count_min);
			btn_min.setOnClickListener(new View.OnClickListener() 
			{
				public void onClick(View v) 
				{
					int co = readCount(count);
					// Floors at 0: 1 becomes 0, and 0 or a typed -3 becomes 0.
					if (co <= 0)
					{
						co = 0;
					}
					else 
					{
						co--;
					}
				    count.setText(String.valueOf(co));
				}
	        });
		}
	}
		
	/**
	 * The count field's number for the plus and minus buttons; an empty or too large count reads
	 * as 0, so they step from 0.
	 */
	private static int readCount(EditText count)
	{
		try
		{
			return Integer.valueOf(count.getText().toString());
		}
		catch (NumberFormatException e)
		{
			return 0;
		}
	}
	
	private void startLoadingIndicator()
	{
		// The rotation starts before the view is made visible, so the icon never shows standing
		// still.
		loadingimage.startAnimation(loadinganimation);
		loadingimage.setVisibility(ImageView.VISIBLE);
	}
	
	private void stopLoadingIndicator()
	{
		loadingimage.setVisibility(ImageView.INVISIBLE);
		// Clearing the animation, together with hiding the view, stops the infinite rotation.
		loadingimage.setAnimation(null);
	}
	
	private void startBannerAnimation(Context ctx, String txt)
	{
		Paint p = new Paint();
		// This approximates the banner's 14sp text in pixels, at the system font scale. No
		// banner text measures 0.
		p.setTextSize(14 * ctx.getResources().getDisplayMetrics().scaledDensity);
		// A null banner counts as width 0, so the animation still runs over the screen width
		// alone.
		float mt = txt == null ? 0 : p.measureText(txt);
		
		TextView banner_text = (TextView) findViewById(idBanner);
		// The text starts 100 px past the right edge and ends 100 px beyond its own width to the
		// left, so it fully enters and leaves; with a 1080 px screen and 500 px of text it travels
		// from 1180 to -600.
		TranslateAnimation m_ta = new TranslateAnimation(
				dm.widthPixels + 100, -mt-100, 0.0f, 0.0f);
		
		// The duration is fixed at 10 s whatever the distance, so longer banners scroll faster;
		// the example above moves at about 178 px per second.
		m_ta.setDuration(10000);
		m_ta.setInterpolator(new LinearInterpolator());
		m_ta.setRepeatCount(TranslateAnimation.INFINITE);
		
		banner_text.startAnimation(m_ta);
	}
	
	private void CloseFacilityActivity()
	{
	    // The caller gets RESULT_OK before the activity finishes.
	    setResult(RESULT_OK);
    	finish();
	}
	
	private int getDP(int sz)
	{
		// Converts dp to pixels, rounding to the nearest pixel: 10 dp at density 2.0 gives
		// (int)20.5 = 20, and at density 2.75 gives (int)28.0 = 28.
		return (int) (sz * dm.density + 0.5f);
	}

}
