/*
 * Launches the splash screen with a user already saved, waits for its three banners, then checks
 * that the skip button opens the home screen and restores that user's login.
 */
package com.yp.house;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.LinearLayout;

import com.yp.hourse.R;
import com.yp.house.main.LoadingActivity;
import com.yp.house.main.New_Nav;
import com.yp.house.model.LoginUserModel;

import java.util.concurrent.Callable;

import net.tsz.afinal.FinalDb;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: the launcher shows the splash banners from the backend and its skip button opens the
 * home screen with the saved user logged in.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest extends AppTest {

	@Test
	public void splashShowsBannersAndSkipRestoresSavedUser() throws Exception {
		// The user is saved before launch, so the login state seen after skipping can only come
		// from this row; only the name and uid are asserted.
		LoginUserModel user = new LoginUserModel();
		user.setName("张三");
		user.setMobile("13800000000");
		user.setUid("1001");
		FinalDb.create(app()).save(user);

		final LoadingActivity loading = Robolectric.setupActivity(LoadingActivity.class);
		final LinearLayout dots = (LinearLayout) loading.findViewById(R.id.loadingImageList);
		// The dot count reaches 3 asynchronously, so the test waits rather than asserting right
		// after setup; the pager's page count checked next must match it.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return dots.getChildCount() == 3;
			}
		});
		assertEquals(3, ((android.support.v4.view.ViewPager) loading.findViewById(R.id.vp)).getAdapter().getCount());

		// Skipping must both start New_Nav and finish the splash, and only then is the restored
		// login checked.
		click(loading, R.id.skip_btn);
		Intent next = started();
		assertEquals(New_Nav.class.getName(), next.getComponent().getClassName());
		assertTrue(loading.isFinishing());
		assertTrue(app().getLoginStatus());
		assertEquals("张三", app().getLoginName());
		assertEquals("1001", app().getLoginUID());
	}
}
