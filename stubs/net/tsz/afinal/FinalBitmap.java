/* Stand-in for afinal's FinalBitmap: loads an image URL off the main thread and sets it on an
 * ImageView on the main thread (no cache). */
package net.tsz.afinal;

import java.net.HttpURLConnection;
import java.util.Map;
import java.util.WeakHashMap;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

/**
 * No memory or disk cache, loading image or resizing, unlike afinal's FinalBitmap.
 */
public class FinalBitmap {

	/** The URL last asked for each view (main thread only), so a late image of an older request
	 * does not replace it (views are reused in lists). */
	private static final Map<ImageView, String> WANTED = new WeakHashMap<ImageView, String>();

	private FinalBitmap() {
	}

	public static FinalBitmap create(Context context) {
		return new FinalBitmap();
	}

	/** A null or empty URL, or one that fails to load or decode, leaves the view as it is. */
	public void display(final ImageView view, final String url) {
		if (view == null || url == null || url.length() == 0)
			return;
		WANTED.put(view, url);
		FinalHttp.EXECUTOR.execute(new Runnable() {
			public void run() {
				final Bitmap bitmap;
				try {
					HttpURLConnection conn = FinalHttp.open("GET", url, null);
					try {
						byte[] bytes = FinalHttp.readAll(conn.getInputStream());
						bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
					} finally {
						conn.disconnect();
					}
				} catch (Exception e) {
					return;
				}
				if (bitmap == null)
					return;
				FinalHttp.onMain(new Runnable() {
					public void run() {
						if (url.equals(WANTED.get(view))) {
							WANTED.remove(view);
							view.setImageBitmap(bitmap);
						}
					}
				});
			}
		});
	}
}
