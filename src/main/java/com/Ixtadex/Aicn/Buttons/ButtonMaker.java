/*
 * Builds one pressed/normal button background from a configured background colour and a text
 * colour, then hands each button its own copy of it. InitWithColours must run before getBackground
 * returns anything but null. createColouredButton runs it on first use with colours from the
 * "aicn_global" preferences. Corner radii come from the static fields in Buttons, so those should
 * be set before initialisation.
 */
package com.Ixtadex.Aicn.Buttons;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.widget.Button;

public class ButtonMaker
{
	private static StateListDrawable stateDrawable = null;
	private static int textcolour = Color.WHITE;
	
	public static void InitWithColours(int textcol, int backgr)
	{
		// Setting the alpha byte to 0xFF makes the text fully opaque, even when the caller passes
		// a plain RGB value with zero alpha.
		textcolour = 0xFF000000 | textcol;
		int r, g, b;
		r = Color.red(backgr);
		g = Color.green(backgr);
		b = Color.blue(backgr);
		// Clamping each channel to 16..223 keeps every value below (channel - 16 up to channel +
		// 32) within 0..255. For example, a white channel of 255 becomes 223, which gives a
		// pressed top of 255 and a normal bottom of 207.
		if (r > 0xFF - 32) r = 0xFF - 32;
		if (r < 16) r = 16;
		if (g > 0xFF - 32) g = 0xFF - 32;
		if (g < 16) g = 16;
		if (b > 0xFF - 32) b = 0xFF - 32;
		if (b < 16) b = 16;
		stateDrawable = new StateListDrawable();
		GradientDrawable dr_normal = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] { Color.rgb(r + 16, g + 16, b + 16), Color.rgb(r - 16, g - 16, b - 16) });
		dr_normal.setCornerRadius(Buttons.normal_border_radius);
		dr_normal.setStroke(1, Color.rgb(r + 16, g + 16, b + 16));
		GradientDrawable dr_pressed = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] { Color.rgb(r + 32, g + 32, b + 32), Color.rgb(r, g, b) });
		dr_pressed.setCornerRadius(Buttons.pressed_border_radius);
		dr_pressed.setStroke(1, Color.rgb(r + 32, g + 32, b + 32));
		// StateListDrawable uses the first entry that matches. The pressed state is added first so
		// that a pressed, enabled button is not caught by the enabled-only entry.
		stateDrawable.addState(new int[] { android.R.attr.state_pressed }, dr_pressed);
		stateDrawable.addState(new int[] { android.R.attr.state_enabled }, dr_normal);
	}
	
	@SuppressWarnings("deprecation")
	public static Drawable getBackground()
	{
		// newDrawable gives each button its own instance built from the shared constant state, so
		// each view tracks its own pressed state.
		return stateDrawable == null ? null : stateDrawable.getConstantState().newDrawable();
	}
	
	public static int getTextColour()
	{
		return textcolour;
	}
	
	public static void setColours(Button button)
	{
		// setBackground exists only from API 16, so older versions use the deprecated setter.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) button.setBackground(getBackground());
		else button.setBackgroundDrawable(getBackground());
		button.setTextColor(getTextColour());
	}
	
	public static Button createColouredButton(Context ctx)
	{
		// The first call loads the stored colours. Later calls reuse the drawable already built,
		// even if the preferences have changed since.
		if (stateDrawable == null)
		{
			SharedPreferences sp = ctx.getSharedPreferences("aicn_global", Context.MODE_PRIVATE);
			InitWithColours(sp.getInt("ButtonTextColour", Color.WHITE), sp.getInt("ButtonBackgroundColour", Color.GRAY));
		}
		Button button = new Button(ctx);
		setColours(button);
		return button;
	}
}
