/*
 * Robolectric tests of PlanActivity's location search and of ZoomPanImage's pan and pinch
 * handling. The search tests type a reference into editLocation, fire the keyboard's Done action,
 * then read two things: the width of the bitmap in the theplan view, which tells plans apart, and
 * "MyPlanRef" in the "aicn_global" preferences. A found reference swaps the plan and is remembered
 * for the next start. An unknown one shows the failure dialog and keeps both the plan and the
 * stored reference. The gesture test feeds built MotionEvents to a laid-out view and reads the
 * canvas matrix that onDraw used.
 */
package com.Ixtadex.Aicn;

import static com.Ixtadex.Aicn.Flow.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.Ixtadex.aicnlib.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class PlanTest {
    @Before
    public void setUp() throws Exception {
        backoffice();
    }

    /**
     * Digs the Bitmap out of the view's BitmapDrawable. In these assertions the default plan is 80
     * px wide and the plan for reference 12 is 60 px wide, so width alone identifies which plan is
     * shown.
     */
    private static int planWidth(PlanActivity plan) {
        return ((BitmapDrawable) ((ZoomPanImage) plan.findViewById(R.id.theplan)).getDrawable()).getBitmap().getWidth();
    }

    private static void search(PlanActivity plan, String ref) {
        EditText field = (EditText) plan.findViewById(R.id.editLocation);
        field.setText(ref);
        // IME_ACTION_DONE stands in for the keyboard's Done key. idle() follows so the caller's
        // assertions see what the search did.
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
        idle();
    }

    @Test
    public void planSearchShowsRemembersAndRefuses() throws Exception {
        SharedPreferences sp = app().getSharedPreferences("aicn_global", 0);
        PlanActivity plan = start(PlanActivity.class);
        assertEquals(View.VISIBLE, plan.findViewById(R.id.searcharea).getVisibility());
        assertEquals(80, planWidth(plan));

        // The padded " 12 " is stored as "12", so the reference is trimmed before it is looked up
        // and kept.
        search(plan, " 12 ");
        assertEquals(60, planWidth(plan));
        assertEquals("12", sp.getString("MyPlanRef", null));

        // "99" has no plan. The failure dialog appears, the 60 px plan stays, and the stored
        // reference is still "12".
        search(plan, "99");
        assertEquals(string(R.string.reg_dlgfailed), latestDialogTitle());
        assertEquals(60, planWidth(plan));
        assertEquals("12", sp.getString("MyPlanRef", null));

        // A fresh start puts the remembered "12" back in the field and loads its plan without any
        // search.
        PlanActivity again = start(PlanActivity.class);
        assertEquals("12", ((EditText) again.findViewById(R.id.editLocation)).getText().toString());
        assertEquals(60, planWidth(again));

        // Clears the recorded dialogs so the final assertNull can prove the blank search opened
        // none. Without this, the earlier failure dialog would still count as the latest.
        ShadowAlertDialog.reset();
        // A blank reference goes back to the 80 px default plan and stores the word "default"
        // rather than an empty value.
        search(again, "  ");
        assertEquals(80, planWidth(again));
        assertEquals("default", sp.getString("MyPlanRef", null));
        assertNull(latestDialogTitle());
    }

    @Test
    public void searchHiddenWithoutShowPlanSearch() throws Exception {
        // commit() writes synchronously, so the value is in place before the activity is created.
        app().getSharedPreferences("aicn_global", 0).edit().putBoolean("showPlanSearch", false).commit();
        PlanActivity plan = start(PlanActivity.class);
        // The area is hidden as INVISIBLE, not GONE, so it still takes its space in the layout.
        assertEquals(View.INVISIBLE, plan.findViewById(R.id.searcharea).getVisibility());
    }

    /** Keeps the matrix the view has drawn with when it restores the canvas. */
    private static class RecordingCanvas extends Canvas {
        /**
         * Nine values in android.graphics.Matrix order, so Matrix.MTRANS_X and Matrix.MSCALE_X
         * index straight into it.
         */
        final float[] matrix = new float[9];

        RecordingCanvas() {
            // 200 x 100 matches the size the gesture test lays the view out at.
            super(Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888));
        }

        @Override
        public void restore() {
            // Read before super.restore(), because after restore the canvas is back to its earlier
            // matrix. This relies on onDraw wrapping its drawing in save/restore; if restore is
            // never called, the array stays all zeros.
            getMatrix().getValues(matrix);
            super.restore();
        }
    }

    /**
     * xy holds x,y pairs, one pair per finger, and pointer ids are the pair indices 0..n-1. An odd
     * trailing value is dropped by the division.
     */
    private static MotionEvent touch(int action, float... xy) {
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        // Down and event times are 0, meta and button state are 0, precision is 1, and device,
        // edge flags, source and flags are all 0. Only action, pointer count, ids and coordinates
        // matter here.
        return MotionEvent.obtain(0, 0, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    private static RecordingCanvas draw(ZoomPanImage view) {
        RecordingCanvas canvas = new RecordingCanvas();
        // Calls onDraw directly rather than going through invalidation, so the recorded matrix is
        // exactly the one onDraw applied.
        view.onDraw(canvas);
        return canvas;
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void panIsBoundedAndPinchZoomsButNotBelowOne() throws Exception {
        ZoomPanImage view = new ZoomPanImage(app());
        // Set before layout, as a screen does in onCreate. Twice as wide as the view: it fills
        // the height, and 100 px stick out at either side.
        view.setImageBitmap(Bitmap.createBitmap(400, 100, Bitmap.Config.ARGB_8888));
        view.layout(0, 0, 200, 100);

        // The drag moves +500 px right, but translation stops at 100. The following drag to -400
        // (1000 px left) stops at -100. Pan is held to the 100 px overhang on each side.
        view.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 100, 50));
        view.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 600, 50));
        assertEquals(100f, draw(view).matrix[Matrix.MTRANS_X], 0.01f);
        view.onTouchEvent(touch(MotionEvent.ACTION_MOVE, -400, 50));
        assertEquals(-100f, draw(view).matrix[Matrix.MTRANS_X], 0.01f);

        // Encodes a second finger going down the way Android does: the pointer index (1) is
        // shifted into the action's pointer-index bits.
        int pointer2Down = MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
        view.onTouchEvent(touch(pointer2Down, 100, 50, 200, 50));
        // The fingers start 100 px apart (100 to 200) and move to 300 px apart (50 to 350). The
        // scale follows the ratio: 300 / 100 = 3.
        view.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 50, 50, 350, 50));
        assertEquals(3f, draw(view).matrix[Matrix.MSCALE_X], 0.01f);
        // Fingers 10 px apart would give 3 x 10/300 = 0.1, but the scale is clamped at 1.
        view.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 195, 50, 205, 50));
        assertEquals(1f, draw(view).matrix[Matrix.MSCALE_X], 0.01f);
    }
}
