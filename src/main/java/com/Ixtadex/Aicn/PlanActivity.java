/*
 * Shows a plan image with an optional search field, using the "aicn_global" preferences. On
 * creation it hides the search area when "showPlanSearch" is false and starts a GetImgTask for the
 * saved "MyPlanRef", falling back to "default". Pressing Done in the field starts another lookup
 * with the trimmed text, or with "default" when the text is empty. Each task writes its result
 * into bmp and then displays it.
 */
package com.Ixtadex.Aicn;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.Ixtadex.aicnlib.R;

public class PlanActivity extends Activity
{
	/**
	 * Result slot written by GetImgTask in the background and read back in its post step.
	 */
	Bitmap bmp;
	
	@Override
    public void onCreate(Bundle savedInstanceState)
    {
		super.onCreate(savedInstanceState);
		
        final SharedPreferences sp = getSharedPreferences("aicn_global",MODE_PRIVATE);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.planview);
        final ImageView iv = (ImageView) findViewById(R.id.theplan);
        final EditText et = (EditText) findViewById(R.id.editLocation);
        final LinearLayout ll = (LinearLayout) findViewById(R.id.searcharea);

        if(!sp.getBoolean("showPlanSearch",true))
        {
        	// INVISIBLE hides the search area but keeps its space in the layout.
        	ll.setVisibility(View.INVISIBLE);
        }
        
        String myref = sp.getString("MyPlanRef","default");
        
        // "default" is both the preference fallback and the value saved after a successful default
        // lookup, so in either case the field stays empty and the "DefaultPlan" cache name is
        // used.
        if(myref.equals("default"))
        {
        	et.setText("");
        	new GetImgTask(this,myref,"DefaultPlan",iv,sp).execute();
        }
        else
        {
        	et.setText(myref);
        	new GetImgTask(this,myref,"MyPlan",iv,sp).execute();
        }

        et.setOnEditorActionListener(new TextView.OnEditorActionListener()
        {
        	public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
        	{
        		if(actionId == EditorInfo.IME_ACTION_DONE)
        		{
        			String ref = et.getText().toString().trim();
        			if(ref.length() > 0)
        			{
        				new GetImgTask(PlanActivity.this,ref,"MyPlan",iv,sp).execute();
        			}
        			else
        			{
        				new GetImgTask(PlanActivity.this,"default","DefaultPlan",iv,sp).execute();
            		}
        		}
				// Returning false leaves the editor's own handling of the action in place.
				return false;
        	}
        });
    }
}
