/*
 * Binds order-facility articles to list rows, each showing the article's icon, name, euro price
 * and the count already in the current order. Rows are inflated once, given a ButtonMaker
 * background, and then reused. Each time a position is bound, the row is filled from `items` and
 * from the parallel `ArticleIcons` array at the same index. The count comes from `Order.GetEntry`,
 * keyed by the article id.
 */
package com.Ixtadex.Aicn.Order;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.Ixtadex.Aicn.Buttons.ButtonMaker;
import com.Ixtadex.Aicn.WebService.WebService;
import com.Ixtadex.aicnlib.R;

import java.util.ArrayList;

public class OrderFacilityListAdapter extends ArrayAdapter<WebService.AppOrderFacilityArticle> {

	private Context appContext = null;
	/**
	 * This is the same list handed to the superclass, and `getCount` reads its size directly.
	 */
	private ArrayList<WebService.AppOrderFacilityArticle> items = null;
	/**
	 * Parallel to `items`: index i holds the icon for `items.get(i)`, and a null entry means the
	 * article has no icon.
	 */
	private Bitmap[] ArticleIcons = null;

	public OrderFacilityListAdapter(Context c, int rowResource, ArrayList<WebService.AppOrderFacilityArticle>  list, Bitmap[] icons) {
		super(c, rowResource, list);
		appContext = c;
		items = list;
		ArticleIcons = icons;
	}

	@Override
	public int getCount() {
		return items.size();
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		
		// The background is set only when a row is first inflated, because recycled rows keep
		// theirs. `setBackground` needs API 16 (Jelly Bean), so older devices use
		// `setBackgroundDrawable` instead.
		if( v == null) {
            LayoutInflater vi = (LayoutInflater)appContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.orderfacilitylistimage, null);
            RelativeLayout btn = (RelativeLayout)v.findViewById(R.id.orderfacility_listimage_btn);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
            	btn.setBackground(ButtonMaker.getBackground());
            else
            	btn.setBackgroundDrawable(ButtonMaker.getBackground());
		}
		
		WebService.AppOrderFacilityArticle art = items.get(position);

		if( art != null) {
			ImageView img = (ImageView)v.findViewById(R.id.orderfacility_listimage_item_image1);
			TextView name = (TextView)v.findViewById(R.id.orderfacility_listimage_item_text);
			TextView price = (TextView)v.findViewById(R.id.orderfacility_listimage_item_price);
			TextView count = (TextView)v.findViewById(R.id.orderfacility_listimage_item_count);
			// A null icon falls back to `R.drawable.empty`, so a recycled row never keeps a
			// previous article's picture.
			if( ArticleIcons[position] == null)
				img.setImageDrawable(v.getResources().getDrawable(R.drawable.empty));
			else
				img.setImageBitmap(ArticleIcons[position]);
			
			name.setTextColor(ButtonMaker.getTextColour());
			name.setText(art.Name);
			// The count is cleared first because the row may be recycled. It is filled only when
			// an order entry exists with `Count` above 0, so a zero count shows blank.
			count.setText("");
			Object e = Order.GetEntry(appContext, art.Id);
			if (e != null) {
				Order.OrderLine entry = (Order.OrderLine)e;
				if (entry.Count > 0)
					count.setText(String.valueOf(entry.Count));
			}

			price.setTextColor(ButtonMaker.getTextColour());
			// Prices get two decimals, so 3.5 becomes "€ 3.50". `String.format` uses the default
			// locale, so the separator may be a comma.
			price.setText(String.format("\u20ac %.2f", art.Price));

			// The row view's id carries the article id, and it is reassigned every time a recycled
			// row is rebound.
			v.setId(art.Id);
		}

		return v;
	}
}
