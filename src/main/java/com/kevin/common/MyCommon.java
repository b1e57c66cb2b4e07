/*
 * Holds two static view helpers: a 200 ms translate animation that holds its end position, and a
 * dp-to-pixel conversion that uses the display density.
 */
package com.kevin.common;

import android.content.Context;
import android.view.View;
import android.view.animation.TranslateAnimation;

/**
 * 公共方法
 */
public class MyCommon {

	/**
	 * 移动动画: moves the view from (startX, startY) to (toX, toY), offsets in pixels from its laid-out
	 * position, and keeps it at the end point when the animation is over (fill after). Only the
	 * drawing moves; the view's layout position and touch area stay where they were.
	 */
	public static void moveFrontBg(View v, int startX, int toX, int startY, int toY) {
		TranslateAnimation anim = new TranslateAnimation(startX, toX, startY, toY);
		anim.setDuration(200);
		anim.setFillAfter(true);
		v.startAnimation(anim);
	}

	/**
	 * dp转px: dp times the screen density, rounded to the nearest pixel.
	 */
	public static int Dip2Px(Context context, int dp) {
		final float scale = context.getResources().getDisplayMetrics().density;
		// With density 1.5, 3 dp gives 4.5 + 0.5 = 5.0, so 5 px.
		return (int) (dp * scale + 0.5f);
	}
}
