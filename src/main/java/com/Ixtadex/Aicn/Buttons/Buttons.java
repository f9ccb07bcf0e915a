/*
 * Shared button drawables and dimensions held as static fields. ButtonMaker reads the two corner
 * radii when it builds its gradients.
 */
package com.Ixtadex.Aicn.Buttons;

import android.graphics.drawable.Drawable;

public class Buttons
{
	public static Drawable left_large;
	public static Drawable right_large;
	public static Drawable left_small;
	public static Drawable right_small;
	public static int height;
	public static float normal_border_radius;
	public static float pressed_border_radius;
	public static float textsize;
}
