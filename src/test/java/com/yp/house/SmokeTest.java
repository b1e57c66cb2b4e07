package com.yp.house;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.LinearLayout;

import com.yp.hourse.R;
import com.yp.house.main.LoadingActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
	@Test
	public void start() throws Exception {
		backend.BackendServer.start(18765);
		LoadingActivity a = Robolectric.setupActivity(LoadingActivity.class);
		LinearLayout dots = (LinearLayout) a.findViewById(R.id.loadingImageList);
		for (int i = 0; i < 200 && dots.getChildCount() == 0; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		assertEquals(3, dots.getChildCount());
	}
}
