package com.Ixtadex.Aicn;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

/**
 * ImageView with one-finger panning and two-finger pinch zoom. Zoom never goes below 1, and the
 * pan is clamped in onDraw so the image keeps covering the view.
 */
public class ZoomPanImage extends ImageView {

	private float mPosX = 0;	// Saves the offset
	private float mPosY = 0;
	private float lastSingleX;	// Saves offset of most recent MotionEvent
	private float lastSingleY;
	private float lastPivotX;	// Saves last gesture center of pressers
	private float lastPivotY;
	/**
	 * The total scale is always scale1*scale2.
	 */
	private float scale1 = 1.0f; // scale of the current two-finger gesture
	private float scale2 = 1.0f;	// accumulated scale of finished two-finger gestures
	private double scale1Distance;	// distance between fingers at start
	// For computing relative clipping regions on canvas
	private float bmp_aspect;
	private float view_aspect;
	private float view_height;
	private float view_width;
	private float offsetX;
	private float offsetY;
	private Bitmap MyBitmap;

	public ZoomPanImage(Context context) {
		super(context);
	}

	public ZoomPanImage(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ZoomPanImage(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public boolean onTouchEvent (MotionEvent ev) {
		final int action = ev.getAction();
		final int nfingers = ev.getPointerCount();
		// Masking is needed because pointer down and up actions carry the pointer index in their
		// upper bits.
		switch (action & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN: {
			lastSingleX = ev.getX();
			lastSingleY = ev.getY();
			break;
		}
		case MotionEvent.ACTION_POINTER_DOWN: {
			// Only the second finger starts a pinch; further fingers are ignored.
			if (nfingers == 2) {
				float x0 = ev.getX(0);
				float x1 = ev.getX(1);
				float y0 = ev.getY(0);
				float y1 = ev.getY(1);
				lastPivotX = (x0+x1)/2;
				lastPivotY = (y0+y1)/2;
				float dx = x1-x0;
				float dy = y1-y0;
				scale1Distance = Math.sqrt(dx*dx + dy*dy);
			}
			break;
		}
		case MotionEvent.ACTION_POINTER_UP: {
			if (nfingers == 2)
			{
				// With exactly two pointers the indices are 0 and 1, so XOR with 1 picks the
				// finger that stays. Resetting lastSingle from it avoids a jump when one-finger
				// panning resumes.
				int upindex = ev.getActionIndex();
				// Set lastMotionEvent coords of the OTHER finger
				lastSingleX = ev.getX(upindex^1);	// index of the other finger
				lastSingleY = ev.getY(upindex^1);
				// Set scale2 to scale2*scale1
				scale2 *= scale1;
				// Set scale1 == 1
				scale1 = 1.0f;
			}
			break;
		}
		case MotionEvent.ACTION_MOVE: {
			// Test number of fingers, should be 1 or 2
			if(nfingers == 1) {
				// One finger: change translation
				float x = ev.getX();
				float y = ev.getY();
				// Increment mPosX by distance moved
				mPosX += x - lastSingleX;
				mPosY += y - lastSingleY;
				lastSingleX = x;
				lastSingleY = y;
				// Re-draw
				invalidate();
			}
			else if(nfingers == 2)
			{	// Two fingers: translation and scale
				float x0 = ev.getX(0);
				float x1 = ev.getX(1);
				float y0 = ev.getY(0);
				float y1 = ev.getY(1);
				
				// change translation as with one finger
				float px = (x0+x1)/2;
				float py = (y0+y1)/2;
				mPosX += px - lastPivotX;
				mPosY += py - lastPivotY;
				lastPivotX = px;
				lastPivotY = py;
				// Change scale according to change in finger separation
				float dx = x1-x0;
				float dy = y1-y0;
				float newscale1 = (float)(Math.sqrt(dx*dx + dy*dy) / scale1Distance);
				// Keeps the total scale at least 1. With scale2 = 2 and fingers pinched to 0.4,
				// newscale1 becomes 0.5 and the total becomes 1.
				if(scale2 * newscale1 < 1) {
					newscale1 = 1/scale2;
				}
				float deltascale = newscale1 / scale1;	// Relative scale increment
				// Modify mPosX and mPosY to account for scale change, relative to px,py
				mPosX = px - (px - mPosX)*deltascale;
				mPosY = py - (py - mPosY)*deltascale;
				scale1 = newscale1;
				// Invalidate: redraw
				invalidate();
			}
			break;
		}
		}
		return true;
	}

	// Override this function to obtain aspect ratio of the bitmap and the containing view
	@Override
	public void setImageBitmap(Bitmap bmp) {
		super.setImageBitmap(bmp);
		// bmp must not be null. The view size is read now, and read again by onSizeChanged once
		// the view is laid out or resized.
		bmp_aspect = (float)bmp.getWidth()/(float)bmp.getHeight();
		view_aspect = (float)getWidth()/(float)getHeight();
		view_width = getWidth();
		view_height = getHeight();
		// For a 400x300 view and a bitmap aspect of 2, offsetX is (300*2-400)/2 = 100.
		offsetX = (view_height*bmp_aspect - view_width)/2;	// Initial translation to map 0,0 to top-left of image
		offsetY = (view_width/bmp_aspect - view_height)/2;
		MyBitmap = bmp;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (MyBitmap != null) setImageBitmap(MyBitmap);
	}

	@Override
	public void onDraw(Canvas canvas) {
		canvas.save();
		if(MyBitmap != null) {
			float scale = scale1*scale2;
			// Apply bounds checking. For directions parallel to dimensions where the img fills, this means just checking at fixed boundary vs pos.
			// For the transverse dimension the margins depend on current scale.
			if (bmp_aspect > view_aspect) { // Image fills view vertically, but not horizontally
				// Lowest mPosX allowed so the right edge of the bitmap stays at the right of the view
				float minLX = view_width - view_height*bmp_aspect*scale;
				float minX = minLX + offsetX*scale;
				if(mPosX < minX) mPosX = minX;
				// Lowest mPosY allowed so the bottom edge of the bitmap stays at the bottom of the view
				float mintopY = view_height - view_height*scale;
				if(mPosY < mintopY) mPosY = mintopY;
				// Above two prevent the image from retreating from the side of the view.
				// Now limit the offset on the other side as well.
				if (mPosX > offsetX*scale) {
					mPosX = offsetX*scale;
				}
				if(mPosY > 0) mPosY = 0;
			}
			else {	// Image fills view horizontally, but not vertically
				// Lowest mPosX allowed so the right edge of the bitmap stays at the right of the view
				float minleftX = view_width - view_width*scale;
				if(mPosX < minleftX) mPosX = minleftX;
				// Lowest mPosY allowed so the bottom edge of the bitmap stays at the bottom of the view
				float mintopY = view_height - view_width/bmp_aspect*scale;
				float minY = mintopY + offsetY*scale;
				if(mPosY < minY) mPosY = minY;
				// Above two prevent the image from retreating from the side of the view.
				// Now limit the offset on the other side as well.
				if (mPosX > 0) mPosX = 0;
				if(mPosY > offsetY*scale)
					mPosY = offsetY*scale;
			}
			// The canvas is translated before scaling, so mPosX and mPosY stay in screen pixels.
			canvas.translate(mPosX, mPosY);
			// Scale about the top-left of the translated canvas
			if (scale != 1.0) canvas.scale(scale, scale, 0.0f, 0.0f);
		}
		super.onDraw(canvas);
		canvas.restore();
	}

}
