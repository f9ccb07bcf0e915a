/*
 * Supplies language-list rows showing each language's name beside a flag image chosen by
 * LanguageId. Each filled row gets the view id 100000 + LanguageId, so the id carries the
 * language; for example, LanguageId 3 gives 100003.
 */
package com.Ixtadex.Aicn;

import android.annotation.SuppressLint;
import android.content.Context;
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

public class LanguageListAdapter extends ArrayAdapter<WebService.AppLangDetails> {
	
	private Context appContext = null;
    private ArrayList<WebService.AppLangDetails> items = null;
    
	public LanguageListAdapter(Context context, int textViewResourceId, 
            ArrayList<WebService.AppLangDetails> arrayList) {
		super(context, textViewResourceId, arrayList);
		
		appContext = context;
        items = arrayList;
    }

	@Override
	 @SuppressLint("NewApi")
	public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        // Inflation and the button-style background happen only when no recycled row is supplied.
        if (v == null) {                          
            LayoutInflater vi = (LayoutInflater)appContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.languagelist, null);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
            	v.setBackground(ButtonMaker.getBackground());
            else
            	v.setBackgroundDrawable(ButtonMaker.getBackground());
    	}
        
        WebService.AppLangDetails al = items.get(position);
        if (al != null) {
             
             TextView text = (TextView) v.findViewById(R.id.language_list_item_text);
             ImageView img = (ImageView) v.findViewById(R.id.language_list_item_image);
             text.setTextSize(Buttons.textsize);
             text.setTextColor(ButtonMaker.getTextColour());
             text.setText(al.LanguageName);
             // Bounds the flag image to 32 px in both directions, whatever the drawable's own
             // size.
             img.setMinimumWidth(32);
             img.setMaxWidth(32);
             img.setMinimumHeight(32);
             img.setMaxHeight(32);
             // Only ids 1 to 4 set a flag; any other id sets no background, so the image keeps
             // whatever it already had.
             if (al.LanguageId == 1)
            	 img.setBackgroundResource(R.drawable.nl);
             if (al.LanguageId == 2)
            	 img.setBackgroundResource(R.drawable.en);
             if (al.LanguageId == 3)
            	 img.setBackgroundResource(R.drawable.de);
             if (al.LanguageId == 4)
            	 img.setBackgroundResource(R.drawable.fr);
             
            v.setId(100000 + al.LanguageId);
           }
        return v;
     }
    
}
