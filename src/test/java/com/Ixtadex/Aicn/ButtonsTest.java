/*
 * Reaches the second welcome screen through the real launch and language choice against the
 * BackofficeStub, then checks that its coloured Facilities button has a 48 dp height, 16 sp text,
 * the large right arrow and a rounded background.
 */
package com.Ixtadex.Aicn;

import static com.Ixtadex.Aicn.Flow.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.widget.Button;

import com.Ixtadex.Aicn.Buttons.Buttons;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ButtonsTest {
    @Test
    public void colouredButtonHasItsSizeTextSizeArrowAndRoundedCorners() throws Exception {
        backoffice();
        Welcome2Activity w2 = chooseLanguage(2);
        Button facilities = find(w2.getWindow().getDecorView(), Button.class, "Facilities");
        float density = app().getResources().getDisplayMetrics().density;
        // Converts dp to pixels, rounded to the nearest: at density 1.5, 48 * 1.5 + 0.5 = 72.5,
        // which truncates to 72.
        assertEquals((int) (48 * density + 0.5f), facilities.getLayoutParams().height);
        assertEquals(16 * app().getResources().getDisplayMetrics().scaledDensity, facilities.getTextSize(), 0.01f);
        assertNotNull(facilities.getCompoundDrawables()[2]);
        assertEquals(Buttons.right_large, facilities.getCompoundDrawables()[2]);
        // getCurrent is the drawable for the button's present state, here its normal one.
        GradientDrawable normal = (GradientDrawable) ((StateListDrawable) facilities.getBackground()).getCurrent();
        assertTrue(normal.getCornerRadius() > 0);
    }
}
