/*
 * Robolectric tests of Welcome2Activity, the screen reached after a language is chosen. With
 * language 1 it shows the settings' HTML, banner, header image and facility data, and opens
 * ImageViewActivity with the same body bitmap when that image is tapped. The plan button leads to
 * PlanActivity and disappears when "showPlanButton" is false. ImageViewActivity shows the empty
 * drawable for the "NoImage" name.
 */
package com.Ixtadex.Aicn;

import static com.Ixtadex.Aicn.Flow.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.Ixtadex.aicnlib.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Welcome2Test {
    @Before
    public void setUp() throws Exception {
        backoffice();
    }

    @Test
    public void secondScreenShowsTheSettingsAndOpensTheBodyImage() throws Exception {
        Welcome2Activity w2 = chooseLanguage(1);
        // The WebView's shadow records the data passed to loadData, which holds the welcome HTML.
        assertTrue(shadowOf((WebView) w2.findViewById(107)).getLastLoadData().data.contains("Geniet van de natuur."));
        assertEquals("Het bezoekerscentrum is dagelijks open", ((TextView) w2.findViewById(109)).getText().toString());
        assertNotNull(((ImageView) w2.findViewById(102)).getDrawable());
        // Five facilities and list type 2 are what the settings for language 1 hold.
        assertEquals(5, w2.appsettings.Facilities.length);
        assertEquals(2, w2.appsettings.FacilitiesListType);

        ImageView body = (ImageView) w2.findViewById(108);
        assertEquals(48, ((BitmapDrawable) body.getDrawable()).getBitmap().getWidth());
        // Clicking the body image starts ImageViewActivity, which shows the same 48 px wide
        // bitmap.
        body.performClick();
        ImageViewActivity viewer = next(w2, ImageViewActivity.class);
        ImageView shown = (ImageView) viewer.findViewById(R.id.theimageview);
        assertEquals(48, ((BitmapDrawable) shown.getDrawable()).getBitmap().getWidth());

        click(w2, Button.class, string(R.string.btn_plan));
        next(w2, PlanActivity.class);
    }

    @Test
    public void planButtonOnlyWithShowPlanButton() throws Exception {
        // Sets the static languageid directly instead of going through the first screen. The
        // preference is written before start() so the activity is created with it.
        Welcome2Activity.languageid = 1;
        app().getSharedPreferences("aicn_global", 0).edit().putBoolean("showPlanButton", false).commit();
        Welcome2Activity w2 = start(Welcome2Activity.class);
        // find gives null when no Button with that text is in the window.
        assertNull(find(w2.getWindow().getDecorView(), Button.class, string(R.string.btn_plan)));
    }

    @Test
    public void imageViewerShowsTheEmptyPlaceholderForNoImage() throws Exception {
        ImageViewActivity viewer = start(ImageViewActivity.class,
                new android.content.Intent(app(), ImageViewActivity.class).putExtra(ImageViewActivity.FILENAME, "NoImage"));
        ImageView shown = (ImageView) viewer.findViewById(R.id.theimageview);
        // getCreatedFromResId shows the drawable was made from R.drawable.empty, the placeholder
        // used for "NoImage".
        assertEquals(R.drawable.empty, shadowOf(shown.getDrawable()).getCreatedFromResId());
    }
}
