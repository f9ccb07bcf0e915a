/*
 * Drives the facilities screens against the BackofficeStub. facilities(n) walks the welcome
 * screens for language n, and with the stub's data language 2 gives a text list, 1 an image list
 * and 3 a four-column grid. Each tap is checked through the activity started next and the static
 * ids it reads. facility(id) sets FacilityActivity's statics directly to test the facility page
 * and its image viewer.
 */
package com.Ixtadex.Aicn;

import static com.Ixtadex.Aicn.Flow.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.Ixtadex.Aicn.Order.OrderFacilityStart;
import com.Ixtadex.Aicn.WebService.WebService;
import com.Ixtadex.aicnlib.R;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FacilitiesTest {
    @Before
    public void setUp() throws Exception {
        // Runs before each test, so the base URL property and the inline AsyncTask executor are
        // set again even if another test changed them.
        backoffice();
    }

    @Test
    public void textListOpensAFacility() throws Exception {
        FacilitiesActivity list = facilities(2);
        assertEquals(1, FacilitiesActivity.appsettings.FacilitiesListType);
        ListView lv = (ListView) list.findViewById(106);
        // Lays the rows out so getChildAt can see them; without this the ListView has no children
        // yet.
        shadowOf(lv).populateItems();
        assertEquals(5, lv.getChildCount());
        assertTrue(lv.getChildAt(1).findViewById(R.id.facility_list_item_text) != null);
        // Flow.clickRow matches on the row's view id; 100002 is expected to open facility 2, with
        // language 2 passed along.
        clickRow(lv, 100002);
        next(list, FacilityActivity.class);
        assertEquals(2, FacilityActivity.FacilityId);
        assertEquals(2, FacilityActivity.languageid);

        // The back button closes the list instead of starting a screen, so the check is on
        // isFinishing.
        click(list, Button.class, "To welcome");
        assertTrue(list.isFinishing());
    }

    @Test
    public void imageListOpensARecreation() throws Exception {
        FacilitiesActivity list = facilities(1);
        ListView lv = (ListView) list.findViewById(106);
        shadowOf(lv).populateItems();
        ImageView image = (ImageView) lv.getChildAt(2).findViewById(R.id.facility_listimage_item_image1);
        assertEquals(32, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
        clickRow(lv, 200005);
        next(list, RecreationActivity.class);
        assertEquals(5, RecreationActivity.RecreationId);
    }

    @Test
    public void imageGridOpensAnOrderFacilityFourToARow() throws Exception {
        FacilitiesActivity grid = facilities(3);
        LinearLayout rows = (LinearLayout) grid.findViewById(106);
        // Five entries at four per row need two rows; the three cells left over hold no ImageView,
        // so images collects exactly five.
        assertEquals(2, rows.getChildCount());
        List<ImageView> images = new ArrayList<>();
        for (int r = 0; r < rows.getChildCount(); r++) {
            ViewGroup row = (ViewGroup) rows.getChildAt(r);
            assertEquals(4, row.getChildCount());
            for (int c = 0; c < row.getChildCount(); c++) {
                View cell = ((ViewGroup) row.getChildAt(c)).getChildAt(0);
                if (cell instanceof ImageView) images.add((ImageView) cell);
            }
        }
        assertEquals(5, images.size());
        // Index 3, the fourth image, is expected to open order facility 7, and index 0 to open
        // facility 1, so a grid tap starts the screen that fits the entry.
        images.get(3).performClick();
        next(grid, OrderFacilityStart.class);
        assertEquals(7, OrderFacilityStart.OrderFacilityId);
        assertEquals(3, OrderFacilityStart.languageid);
        images.get(0).performClick();
        next(grid, FacilityActivity.class);
        assertEquals(1, FacilityActivity.FacilityId);
    }

    private static FacilityActivity facility(int id) {
        FacilityActivity.FacilityId = id;
        FacilityActivity.languageid = 2;
        // GetButtons makes a real request to the stub here, so backoffice() from setUp must have
        // run first.
        FacilityActivity.appbuttons = new WebService().GetButtons(2);
        return start(FacilityActivity.class);
    }

    @Test
    public void facilityWithSlideshowImages() throws Exception {
        FacilityActivity page = facility(1);
        assertTrue(find(page.getWindow().getDecorView(), android.widget.TextView.class, "Visitor centre") != null);
        ViewPager pager = (ViewPager) page.findViewById(111);
        assertEquals(3, pager.getAdapter().getCount());
        ViewGroup slideshow = (ViewGroup) pager.getParent();
        assertTrue(slideshow.getChildAt(1) instanceof CirclePageIndicator);
        // Clicking page 0 must start the viewer with that image's cache name, and the viewer must
        // then show a bitmap 40 pixels wide.
        pager.getChildAt(0).performClick();
        ImageViewActivity viewer = next(page, ImageViewActivity.class);
        assertEquals("FacilitySlideshowImage_11", viewer.getIntent().getStringExtra(ImageViewActivity.FILENAME));
        ImageView shown = (ImageView) viewer.findViewById(R.id.theimageview);
        assertEquals(40, ((BitmapDrawable) shown.getDrawable()).getBitmap().getWidth());
    }

    @Test
    public void facilityWithTwoImages() throws Exception {
        // The bird hide has no banner text.
        FacilityActivity page = facility(2);
        assertEquals("", ((android.widget.TextView) page.findViewById(105)).getText().toString());
        // Without slideshow images the page has no pager view 111 at all, and the two fixed images
        // 108 and 109 are shown instead.
        assertEquals(null, page.findViewById(111));
        ImageView image1 = (ImageView) page.findViewById(108);
        ImageView image2 = (ImageView) page.findViewById(109);
        assertEquals(View.VISIBLE, image1.getVisibility());
        assertEquals(24, ((BitmapDrawable) image2.getDrawable()).getBitmap().getWidth());
        image2.performClick();
        ImageViewActivity viewer = next(page, ImageViewActivity.class);
        assertEquals("Bird hide_Image2", viewer.getIntent().getStringExtra(ImageViewActivity.FILENAME));
        ImageView shown = (ImageView) viewer.findViewById(R.id.theimageview);
        assertEquals(24, ((BitmapDrawable) shown.getDrawable()).getBitmap().getWidth());
    }
}
