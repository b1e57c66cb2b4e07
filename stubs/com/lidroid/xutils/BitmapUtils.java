/* Stand-in for xUtils' BitmapUtils: display() is the afinal stand-in's FinalBitmap.display. */
package com.lidroid.xutils;

import net.tsz.afinal.FinalBitmap;
import android.content.Context;
import android.widget.ImageView;

public class BitmapUtils {

	private final FinalBitmap bitmap;

	public BitmapUtils(Context context) {
		bitmap = FinalBitmap.create(context);
	}

	/** A null or empty URL, or one that fails to load or decode, leaves the view as it is. */
	public void display(ImageView view, String url) {
		// No memory or disk cache here, unlike xUtils' BitmapUtils.
		bitmap.display(view, url);
	}
}
