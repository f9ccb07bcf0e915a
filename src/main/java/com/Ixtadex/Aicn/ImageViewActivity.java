/*
 * Shows one image full screen. The picture is decoded from an app-private file whose name arrives
 * in the FILENAME extra. The name "NoImage" shows a placeholder drawable instead.
 */
package com.Ixtadex.Aicn;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.Window;
import android.widget.ImageView;

import com.Ixtadex.aicnlib.R;

import java.io.FileInputStream;
import java.io.IOException;

public class ImageViewActivity extends Activity {
	/**
	 * Intent extra key for the file name; senders such as FacilityActivity use the cache name of
	 * the image.
	 */
	public static final String FILENAME = "com.ixtadex.aicn.IMGVIEWFILENAME";

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE); 
        setContentView(R.layout.activity_imgview);
        
        ImageView iv = (ImageView)findViewById(R.id.theimageview);
        
	    Intent i = getIntent();
		String fname = i.getStringExtra(ImageViewActivity.FILENAME); 
		
		if (fname.equals("NoImage"))
		{
			iv.setImageDrawable(getResources().getDrawable(R.drawable.empty));
		}
		else
		{
		    try {
		    	// openFileInput looks in the app's internal files directory; any failure, such as
		    	// a missing file, is only logged and the view stays blank.
		    	FileInputStream fis = this.openFileInput(fname);
				Bitmap bmp = getBitmap(fis);
		    	fis.close();
		    	iv.setImageBitmap(bmp);
		    } catch (Exception e) {
		    	e.printStackTrace();
		    }
		}
	}
	
	/**
	 * Decodes from the file descriptor with dithering off and purgeable, input-shareable options.
	 * It also closes the stream itself before returning.
	 */
	private Bitmap getBitmap(FileInputStream stream) throws IOException
	{
		BitmapFactory.Options opt = new BitmapFactory.Options();
		opt.inDither = false;
		opt.inPurgeable = true;
		opt.inInputShareable = true;
		// 32 * 1024 = 32768 bytes of scratch space for the decoder.
		opt.inTempStorage = new byte[32 * 1024];      

	    Bitmap bmp = BitmapFactory.decodeFileDescriptor(stream.getFD(), null, opt);
	    stream.close();
	    return bmp;
	}
}
