/*
 * Drives the login, registration, forgotten-password and social sign-in screens under Robolectric
 * against the backend that AppTest starts on PORT. Accounts are made either through the screens or
 * directly with post, and each test uses fresh numbers from mobile() so earlier data does not
 * interfere. Replies arrive on other threads and are awaited with waitFor or waitForToast. Results
 * are checked through toasts, dialogs, the activity result, the single FinalDb user row and
 * MyApplication's login state.
 */
package com.yp.house;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import backend.BackendServer;

import com.yp.hourse.R;
import com.yp.house.main.NewLoginActivity;
import com.yp.house.main.NewRegActivity;
import com.yp.house.model.LoginUserModel;
import com.yp.house.setting.RegAndLoginActivity;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.List;

import net.tsz.afinal.FinalDb;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** Login, forgotten password, registration and third-party sign-in. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest extends AppTest {

	private static String mobile() {
		// The result has eleven characters: a fixed 139 prefix plus the last eight digits of
		// System.nanoTime, zero padded, so nanoTime ending in 12345 gives 13900012345; successive
		// calls almost surely differ, so each number is unregistered.
		return "139" + String.format("%08d", System.nanoTime() % 100000000L);
	}

	/** Posts the form to the backend and returns its JSON reply. */
	private static JSONObject post(String path, String form) throws Exception {
		// Form values are sent without URL-encoding, so they must not contain & or =; an error
		// status makes getInputStream throw and fails the test.
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + PORT + path).openConnection();
		c.setRequestMethod("POST");
		c.setDoOutput(true);
		c.getOutputStream().write(form.getBytes("UTF-8"));
		try (InputStream in = c.getInputStream()) {
			return new JSONObject(new String(in.readAllBytes(), "UTF-8"));
		}
	}

	private static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	private static LoginUserModel savedUser() {
		// The app keeps at most one user row, so exactly one is expected after any login.
		List<LoginUserModel> users = FinalDb.create(app()).findAll(LoginUserModel.class);
		assertEquals(1, users.size());
		return users.get(0);
	}

	/** The app sends a password in the form body, never in a URL. */
	private static void assertNotInUrls(String password) {
		// Checks every URL that BackendServer.urls reports for PORT; the p= form of the password
		// may appear in none of them.
		for (String url : BackendServer.urls(PORT))
			assertFalse(url, url.contains("p=" + password));
	}

	/** Clicks with the backend stopped: the request fails and its progress dialog goes. */
	private static void clickWhileBackendDown(Activity a, int id) throws Exception {
		// The progress dialog must appear at once and vanish after the failure; the finally block
		// restarts the backend for later steps and tests, and the activity must stay open.
		BackendServer.stop(PORT);
		try {
			click(a, id);
			assertTrue(ShadowDialog.getLatestDialog().isShowing());
			waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
		} finally {
			BackendServer.start(PORT);
		}
		assertFalse(a.isFinishing());
	}

	private static void assertLoggedIn(Activity a, String name, String uid) throws Exception {
		// A login finishes the activity with result code 20, stores the user and updates
		// MyApplication's login state.
		waitFor(a::isFinishing);
		assertEquals(20, shadowOf(a).getResultCode());
		assertEquals(name, savedUser().getName());
		assertEquals(uid, savedUser().getUid());
		assertTrue(app().getLoginStatus());
		assertEquals(uid, app().getLoginUID());
	}

	// Job 14: login checks mobile then password, shows the backend's err, then saves the user
	@Test
	public void loginChecksFieldsShowsErrAndSavesUser() throws Exception {
		String m = mobile();
		// Registering over HTTP first gives the screen a known account, and the uid returned here
		// is what the app must store.
		String uid = post("/api/register", "m=" + m + "&p=pw1&n=lisi").getString("u_id");
		NewLoginActivity a = open(NewLoginActivity.class, new Intent(app(), NewLoginActivity.class));
		// Empty fields are refused in order, mobile first, before any request is made.
		click(a, R.id.login_btn);
		assertEquals("请输入手机号!", toast());
		type(a, R.id.login_text, m);
		click(a, R.id.login_btn);
		assertEquals("请输入密码！", toast());
		type(a, R.id.login_password, "bad");
		click(a, R.id.login_btn);
		// A wrong password shows the backend's message, closes the progress dialog and keeps the
		// screen open.
		waitForToast("密码错误");
		assertFalse(a.isFinishing());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		type(a, R.id.login_password, "pw1");
		click(a, R.id.login_btn);
		assertLoggedIn(a, "lisi", uid);
		assertNotInUrls("pw1");
		assertEquals(m, savedUser().getMobile());
		assertEquals("lisi", app().getLoginName());
		// The login must not start another activity.
		assertNull(started());
	}

	// Job 15: forgotten password asks the backend, then refuses clicks until the 60 s wait ends
	@Test
	public void forgetPasswordWaitsSixtySeconds() throws Exception {
		String m = mobile();
		post("/api/register", "m=" + m + "&p=pw1&n=wang");
		NewLoginActivity a = open(NewLoginActivity.class, new Intent(app(), NewLoginActivity.class));
		click(a, R.id.forgetPassword);
		assertEquals("请输入手机号!", toast());
		// This number differs from m, so it is unregistered.
		type(a, R.id.login_text, mobile());
		click(a, R.id.forgetPassword);
		waitForToast("该手机号未注册");
		// The refused first request has already started the 60 s wait: after 1 s the registered
		// number gets 60 − 1 = 59, after 58 s more it gets 1, and after the last second the
		// request goes out.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		type(a, R.id.login_text, m);
		click(a, R.id.forgetPassword);
		assertEquals("请在 59 秒后再试！", toast());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(58));
		click(a, R.id.forgetPassword);
		assertEquals("请在 1 秒后再试！", toast());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		click(a, R.id.forgetPassword);
		waitForToast("已将密码发送到: " + m + ",请注意查收!");
	}

	// Job 16: registration checks its fields in order, registers, and the login screen logs in
	@Test
	public void registrationThenLogin() throws Exception {
		NewLoginActivity login = open(NewLoginActivity.class, new Intent(app(), NewLoginActivity.class));
		click(login, R.id.reg_btn);
		// The register button starts NewRegActivity for a result, and the test opens it with that
		// same intent.
		ShadowActivity.IntentForResult req = shadowOf(login).getNextStartedActivityForResult();
		assertEquals(NewRegActivity.class.getName(), req.intent.getComponent().getClassName());
		NewRegActivity reg = open(NewRegActivity.class, req.intent);
		String m = mobile();
		click(reg, R.id.submit_btn);
		assertEquals("请输入手机号!", toast());
		type(reg, R.id.mobile_num, m);
		click(reg, R.id.submit_btn);
		assertEquals("请输入验证码！", toast());
		// A code typed before one was requested is wrong.
		type(reg, R.id.layout_t2, "0000x");
		click(reg, R.id.submit_btn);
		assertEquals("验证码错误！", toast());
		click(reg, R.id.layout_t3);
		// The requested code comes back in a toast after the colon; the button then counts down
		// from 60 and stays disabled.
		waitFor(() -> toast() != null && toast().startsWith("(测试版本才显示)验证码:"));
		TextView codeBtn = (TextView) reg.findViewById(R.id.layout_t3);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals("剩余:59秒", codeBtn.getText().toString());
		assertFalse(codeBtn.isEnabled());
		type(reg, R.id.layout_t2, toast().substring(toast().indexOf(':') + 1));
		// The code is tied to the number it was sent to, so another number with the same code is
		// refused.
		type(reg, R.id.mobile_num, mobile());
		click(reg, R.id.submit_btn);
		assertEquals("验证码错误！", toast());
		type(reg, R.id.mobile_num, m);
		click(reg, R.id.submit_btn);
		assertEquals("请输入姓名！", toast());
		type(reg, R.id.namecodeInput, "zhao");
		type(reg, R.id.password, "pw2");
		click(reg, R.id.submit_btn);
		// Once the name and password are filled in, registration finishes the screen and returns
		// the mobile and password as extras with result 20.
		waitFor(reg::isFinishing);
		assertNotInUrls("pw2");
		Intent data = shadowOf(reg).getResultIntent();
		assertEquals(20, shadowOf(reg).getResultCode());
		assertEquals(m, data.getStringExtra("LoginMobile"));
		assertEquals("pw2", data.getStringExtra("LoginPassword"));
		// Handing that result to the login screen makes it log in with those extras; the expected
		// uid is fetched by logging in over HTTP.
		shadowOf(login).receiveResult(req.intent, 20, data);
		assertLoggedIn(login, "zhao", post("/api/login", "m=" + m + "&p=pw2").getString("u_id"));

		// Asking again for a code on a registered number is refused, and the button stays enabled
		// because no countdown starts.
		NewRegActivity again = open(NewRegActivity.class, new Intent(app(), NewRegActivity.class));
		type(again, R.id.mobile_num, m);
		click(again, R.id.layout_t3);
		waitForToast("该手机号已注册");
		assertTrue(again.findViewById(R.id.layout_t3).isEnabled());
	}

	// Job 17: Weibo sign-in posts the uid to API_SNSLogin and logs in with it as the name
	@Test
	public void weiboLoginSavesUser() throws Exception {
		NewLoginActivity a = open(NewLoginActivity.class, new Intent(app(), NewLoginActivity.class));
		// Signing in needs no typed input; the stored name must be all digits, and posting it as
		// sns with snst=sina must give the uid the app saved.
		click(a, R.id.layout_t2);
		waitFor(a::isFinishing);
		String uid = savedUser().getName();
		assertTrue(uid.matches("\\d+"));
		assertLoggedIn(a, uid, post("/api/snslogin", "sns=" + uid + "&snst=sina").getString("u_id"));
		assertEquals(uid, app().getLoginName());
	}

	// Job 18: QQ sign-in completes and shows its reply
	@Test
	public void qqLoginToastsReply() throws Exception {
		NewLoginActivity a = open(NewLoginActivity.class, new Intent(app(), NewLoginActivity.class));
		// The reply is toasted as JSON right after the click, with no waiting; only a non-empty
		// openid is checked.
		click(a, R.id.layout_t3);
		assertFalse(new JSONObject(toast()).getString("openid").isEmpty());
	}

	// Job 22: old screen switches panels and checks registration fields in order, then registers
	@Test
	public void oldScreenRegisters() throws Exception {
		RegAndLoginActivity a = open(RegAndLoginActivity.class, new Intent(app(), RegAndLoginActivity.class));
		// The register button swaps the login panel for the registration panel, and back on that
		// panel swaps them again instead of finishing.
		click(a, R.id.btnregister);
		assertFalse(shown(a.findViewById(R.id.linlogin)));
		assertTrue(shown(a.findViewById(R.id.linregister)));
		click(a, R.id.btnBack);
		assertTrue(shown(a.findViewById(R.id.linlogin)));
		assertFalse(shown(a.findViewById(R.id.linregister)));
		assertFalse(a.isFinishing());
		click(a, R.id.btnregister);
		String m = mobile();
		String[] toasts = {"请输入手机号码！", "请输入真实姓名！", "请输入密码！", "请输入确认密码！", "两次输入密码不一致！"};
		int[] ids = {R.id.editText_RegMobile, R.id.editText_RegName, R.id.editText_RegPassword, R.id.editText_RegPassword2,
				R.id.editText_RegPassword2};
		String[] values = {m, "sun", "pw3", "pw4", "pw3"};
		// Each round clicks submit, expects the message for the first empty or wrong field and
		// then fills that field; the confirm field first gets pw4 so the mismatch message shows,
		// then pw3.
		for (int i = 0; i < ids.length; i++) {
			click(a, R.id.btnsubmitReg);
			assertEquals(toasts[i], toast());
			type(a, ids[i], values[i]);
		}
		// With every field valid, a failed request must leave the screen open; the retry with the
		// backend up registers and logs in.
		clickWhileBackendDown(a, R.id.btnsubmitReg);
		click(a, R.id.btnsubmitReg);
		waitFor(a::isFinishing);
		assertLoggedIn(a, "sun", post("/api/login", "m=" + m + "&p=pw3").getString("u_id"));
		assertEquals(m, savedUser().getMobile());

		RegAndLoginActivity b = open(RegAndLoginActivity.class, new Intent(app(), RegAndLoginActivity.class));
		// Pressing back on the login panel finishes the activity.
		click(b, R.id.btnBack);
		assertTrue(b.isFinishing());
	}

	// Job 22: old screen's login needs both fields, shows the err and logs in
	@Test
	public void oldScreenLogsIn() throws Exception {
		String m = mobile();
		RegAndLoginActivity a = open(RegAndLoginActivity.class, new Intent(app(), RegAndLoginActivity.class));
		type(a, R.id.editText_Mobile, m);
		// A mobile alone is not enough: both fields are needed before any request.
		click(a, R.id.btnlogin);
		assertEquals("请输入手机号码和密码！", toast());
		type(a, R.id.editText_Password, "bad");
		// The backend goes down before the account exists, so the failure path is tested first;
		// the account is then created, and first a wrong, then the right password is tried.
		clickWhileBackendDown(a, R.id.btnlogin);
		String uid = post("/api/register", "m=" + m + "&p=pw5&n=zhou").getString("u_id");
		click(a, R.id.btnlogin);
		waitForToast("密码错误");
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertFalse(a.isFinishing());
		type(a, R.id.editText_Password, "pw5");
		click(a, R.id.btnlogin);
		assertLoggedIn(a, "zhou", uid);
	}
}
