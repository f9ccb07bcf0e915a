/*
 * Loads a plan image in the background for a plan reference and shows it, or reports that the
 * reference was not found. doInBackground turns the reference into a file part through WebService
 * and, if that part is non-empty, fetches the image from the service base URL plus that part,
 * caching it under the given local name. The result goes into the owning activity's bmp field.
 * onPostExecute then reads that field on the UI thread and either displays the image and saves the
 * reference, or shows an alert.
 */
package com.Ixtadex.Aicn;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.AsyncTask;
import android.widget.ImageView;

import com.Ixtadex.Aicn.WebService.WebService;
import com.Ixtadex.aicnlib.R;

class GetImgTask extends AsyncTask<Void, Void, Void> 
{
    private String _ref;
    private String _lname;
    private final ImageView imageView;
    private final SharedPreferences prefs;
    final PlanActivity activity;

    public GetImgTask(PlanActivity activity,String reference,String localname,ImageView view,SharedPreferences preferences) 
    {
        this.activity = activity;
        this.imageView = view;
        this.prefs = preferences;
        this._ref = reference;
        this._lname = localname;
    }

    @Override
    protected void onPreExecute() 
    {
    }

    @Override
    protected Void doInBackground(Void... params) 
    {
    	String fp = WebService.getPlanFilePart(_ref);
    	
    	// An empty file part means there is no plan for this reference; bmp is reset to null so an
    	// image left from an earlier lookup is not mistaken for success.
    	if(fp.length()>0)
    	{
    		activity.bmp = WebService.WebImgCache(activity, WebService.GetSvcBaseUrl()+fp, _lname);
    	}
    	else
    	{
    		activity.bmp = null;
    	}
    	
        return null;
    }

    @Override
    protected void onPostExecute(Void result) 
    {
    	// bmp on the activity is the only handoff between the background step and this UI-thread
    	// step.
    	if(activity.bmp!=null)
    	{
            imageView.setImageBitmap(activity.bmp);
            Editor ed = prefs.edit();
            // The saved reference is what PlanActivity reloads on its next start, and a successful
            // "default" lookup stores the literal "default" here.
            ed.putString("MyPlanRef", _ref);
            ed.commit();
    	}
    	else
    	{
    		AlertDialog.Builder bld = new AlertDialog.Builder(activity);
    		bld.setTitle(R.string.reg_dlgfailed);
    		bld.setMessage("Dit plaatsnummer werd niet gevonden.");
    		bld.setIcon(android.R.drawable.ic_dialog_alert);
    		AlertDialog dlg = bld.create();
    		dlg.show();
    	}
    	// Runs after both outcomes, so focus moves to the image view after every lookup.
    	imageView.requestFocus();
    }
}
