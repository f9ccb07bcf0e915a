/*
 * Supplies facility-list rows in one of two layouts chosen by FacilitiesListType: type 1 shows the
 * name and an arrow, and type 2 also shows a thumbnail taken from FacilityBitmaps at the same
 * position. Each filled row gets the view id Type * 100000 + Id; for example, Type 2 and Id 35
 * give 200035.
 */
package com.Ixtadex.Aicn;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.Ixtadex.Aicn.Buttons.ButtonMaker;
import com.Ixtadex.Aicn.Buttons.Buttons;
import com.Ixtadex.Aicn.WebService.WebService;
import com.Ixtadex.aicnlib.R;

import java.util.ArrayList;

public class FacilityListAdapter extends ArrayAdapter<WebService.AppFacilityHeader> {
	
	private Context appContext = null;
    private ArrayList<WebService.AppFacilityHeader> items = null;
    /**
     * Only 1 and 2 are handled; any other value makes getView return null for a new row.
     */
    private int FacilitiesListType = 0;
	/**
	 * Indexed by list position, so it must have at least as many entries as items; it is read for
	 * both list types.
	 */
	private Bitmap[] FacilityBitmaps;
    
	public FacilityListAdapter(Context context, int textViewResourceId, 
            ArrayList<WebService.AppFacilityHeader> arrayList, int FacilitiesListType, Bitmap[] FacilityBitmaps) {
		super(context, textViewResourceId, arrayList);
		
		appContext = context;
        items = arrayList;
        this.FacilitiesListType = FacilitiesListType;
        this.FacilityBitmaps = FacilityBitmaps;
    }

	@Override
    public int getCount() {
        // Counts the list held here, which is the same list handed to the superclass.
        return items.size();
    }
	
	 @SuppressLint("NewApi")
	@Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        // A recycled row is reused as is; inflation and background setup happen only for a new
        // row.
        if (v == null) {                          
            LayoutInflater vi = (LayoutInflater)appContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if (FacilitiesListType == 1)
            	v = vi.inflate(R.layout.facilitylist, null);
            else if (FacilitiesListType == 2)
            	v = vi.inflate(R.layout.facilitylistimage, null);
            else 
            	return v;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
            	v.setBackground(ButtonMaker.getBackground());
            else
            	v.setBackgroundDrawable(ButtonMaker.getBackground());
    	}
        
        WebService.AppFacilityHeader fh = items.get(position);
        // Read before the null check on the header, so the array must cover every position even
        // where the item is null.
        Bitmap b = FacilityBitmaps[position];
        if (fh != null) {
        	if (FacilitiesListType == 1) {
            
	             TextView text = (TextView) v.findViewById(R.id.facility_list_item_text);
	             ImageView img = (ImageView) v.findViewById(R.id.facility_list_item_image);
	             text.setTextSize(Buttons.textsize);
	             text.setTextColor(ButtonMaker.getTextColour());
	             text.setText(fh.Name);
	             if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
	             	img.setBackground(Buttons.right_large);
	             else
	             	img.setBackgroundDrawable(Buttons.right_large);
        	}
        	else if (FacilitiesListType == 2) {
        	ImageView img1 = (ImageView) v.findViewById(R.id.facility_listimage_item_image1);
        	TextView text = (TextView) v.findViewById(R.id.facility_listimage_item_text);
        	ImageView img2 = (ImageView) v.findViewById(R.id.facility_listimage_item_image2);
            text.setTextSize(Buttons.textsize);
            // A null bitmap just leaves the thumbnail empty.
            img1.setImageBitmap(b);
            text.setTextColor(ButtonMaker.getTextColour());
            text.setText(fh.Name);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
            	img2.setBackground(Buttons.right_large);
            else
            	img2.setBackgroundDrawable(Buttons.right_large);
        	}
            // Encodes the item type and id into one view id
            v.setId((fh.Type * 100000) + fh.Id);
           }
        return v;
     }
    
}
