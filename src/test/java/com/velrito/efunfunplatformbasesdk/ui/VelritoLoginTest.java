/*
 * Drives the game activity's login entry in Robolectric against a local platform server. Each test
 * checks three things: what reaches the game through UnityPlayer.sent, what the server records,
 * and which toasts and dialogs the login screen shows. Every test starts with a new device id,
 * mounted external storage, no active Facebook session and a newly set-up game activity. Each
 * login screen a test opens goes into one list so tearDown can destroy it. Answers that depend on
 * server round trips are awaited with idleUntil rather than asserted at once.
 */
package com.velrito.efunfunplatformbasesdk.ui;

import static com.valvivik.xm.bb.AppTestSupport.idleUntil;
import static com.valvivik.xm.bb.AppTestSupport.lastSent;
import static com.valvivik.xm.bb.AppTestSupport.server;
import static com.valvivik.xm.bb.AppTestSupport.startNext;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.provider.Settings;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListAdapter;

import com.facebook.Session;
import com.unity3d.player.UnityPlayer;
import com.valvivik.xm.bb.R;
import com.valvivik.xm.bb.Unity3DAcitvity;
import com.velrito.core.Form;
import com.velrito.efunfunplatformbasesdk.util.VelritoBasePlatform;
import com.velrito.server.PlatformServer;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowToast;

/** Account, saved-session, guest and Facebook login from the game's VelritoLogin(). */
@RunWith(RobolectricTestRunner.class)
public class VelritoLoginTest {

	private PlatformServer s;
	private Context app;
	private Unity3DAcitvity game;
	private String machineId;
	/**
	 * Every login screen opened by the running test, whether started by the game or built
	 * directly.
	 */
	private final List<VelritoLoginActivity> screens = new ArrayList<VelritoLoginActivity>();

	@Before
	public void setUp() throws Exception {
		// Handle used to add accounts, swap endpoint handlers and read the login reports the
		// server collected.
		s = server();
		// Drops messages recorded by earlier tests, so lastSent sees only what this test causes.
		UnityPlayer.sent.clear();
		app = RuntimeEnvironment.getApplication();
		// A new ANDROID_ID per test gives the guest login a machine id of its own; the guest tests
		// find their account by it.
		machineId = "device-" + UUID.randomUUID();
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, machineId);
		// The guest flow writes its recovery picture under external storage, so storage must
		// report mounted.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Session.setActiveSession(null);
		game = Robolectric.buildActivity(Unity3DAcitvity.class).setup().get();
	}

	/** Ends the screens of this test, so that their Facebook callbacks hear no later session. */
	@After
	public void tearDown() {
		for (VelritoLoginActivity screen : screens) {
			ShadowInstrumentation.getInstrumentation().callActivityOnDestroy(screen);
		}
	}

	private VelritoLoginActivity openLogin() {
		// VelritoLogin either logs in at once with a saved session or starts the login activity;
		// startNext builds the started screen, so this helper is used only where a screen is
		// expected.
		game.VelritoLogin();
		return screen(startNext(VelritoLoginActivity.class));
	}

	private VelritoLoginActivity screen(VelritoLoginActivity screen) {
		screens.add(screen);
		return screen;
	}

	private VelritoLoginActivity newScreen() {
		return screen(Robolectric.buildActivity(VelritoLoginActivity.class).setup().get());
	}

	/**
	 * Empty or blank fields are rejected as soon as submit is clicked, while a well-formed pair
	 * goes to the server and is answered later.
	 */
	private static void submit(VelritoLoginActivity login, String name, String password) {
		((EditText) login.findViewById(R.id.velrito_login_auto_complete_text)).setText(name);
		((EditText) login.findViewById(R.id.velrito_login_input_password)).setText(password);
		login.findViewById(R.id.velrito_login_submit).performClick();
	}

	private String text(int id) {
		return app.getString(id);
	}

	/**
	 * A server answer shows its toast only after the request returns, so this waits instead of
	 * reading the toast at once.
	 */
	private static void toastBecomes(String expected) throws InterruptedException {
		idleUntil(() -> expected.equals(ShadowToast.getTextOfLatestToast()));
	}

	/**
	 * Logs in through the screen with a fresh account and leaves its session saved, which
	 * savedSessionLogsInWithoutScreenUntilRefused depends on; the screen must finish once OnLogin
	 * is sent.
	 */
	private PlatformServer.Account accountLogin() throws Exception {
		PlatformServer.Account a = s.addAccount("player" + UUID.randomUUID().toString().substring(0, 8), "secret1");
		VelritoLoginActivity login = openLogin();
		submit(login, a.name, "secret1");
		idleUntil(() -> lastSent("OnLogin") != null);
		assertTrue(login.isFinishing());
		return a;
	}

	@Test
	public void accountLoginSendsUserToGame() throws Exception {
		PlatformServer.Account a = accountLogin();
		// The game receives one JSON string holding user id, session id and user type.
		JSONObject sent = new JSONObject(lastSent("OnLogin"));
		assertEquals(a.uid, sent.getString("userid"));
		assertEquals(a.sessionId, sent.getString("sessionid"));
		assertEquals("velrito", sent.getString("usertype"));
		assertFalse(game.EfunfunisVisitor());
		// Login reports are stored as uid:flag; a screen login reports 0, and a saved-session
		// login reports 1.
		idleUntil(() -> s.loginReports.contains(a.uid + ":0"));
		// A later screen offers the name just used as its first autocomplete entry.
		AutoCompleteTextView account = newScreen().findViewById(R.id.velrito_login_auto_complete_text);
		assertEquals(a.name, account.getAdapter().getItem(0));
	}

	@Test
	public void emptyFieldsAndRefusedLoginsSendNothing() throws Exception {
		PlatformServer.Account a = s.addAccount("refused" + UUID.randomUUID().toString().substring(0, 8), "secret1");
		VelritoLoginActivity login = openLogin();
		// An empty name and a password of one space are both refused locally, so their toasts are
		// there without waiting.
		submit(login, "", "secret1");
		assertEquals(text(R.string.velrito_account_limit), ShadowToast.getTextOfLatestToast());
		submit(login, a.name, " ");
		assertEquals(text(R.string.velrito_password_limit), ShadowToast.getTextOfLatestToast());
		// A wrong password brings the 1005 answer and clears the password field; an unknown name
		// brings 1004.
		submit(login, a.name, "wrong1");
		toastBecomes(text(R.string.velrito_login_1005));
		assertEquals("", ((EditText) login.findViewById(R.id.velrito_login_input_password)).getText().toString());
		submit(login, a.name + "x", "secret1");
		toastBecomes(text(R.string.velrito_login_1004));
		assertNull(lastSent("OnLogin"));
		assertFalse(login.isFinishing());
	}

	@Test
	public void savedSessionLogsInWithoutScreenUntilRefused() throws Exception {
		PlatformServer.Account a = accountLogin();
		UnityPlayer.sent.clear();
		// The session saved by accountLogin lets VelritoLogin send OnLogin without starting any
		// activity.
		game.VelritoLogin();
		idleUntil(() -> lastSent("OnLogin") != null);
		assertTrue(lastSent("OnLogin").contains(a.uid));
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());
		idleUntil(() -> s.loginReports.contains(a.uid + ":1"));

		// a login elsewhere opens a new session on the server, so the saved one is refused
		a.sessionId = "b3RoZXItc2Vzc2lvbg==";
		UnityPlayer.sent.clear();
		game.VelritoLogin();
		// Once the server no longer matches the saved session, the game opens the login screen
		// after the round trip, so the test waits for the started activity before taking it.
		idleUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
		screen(startNext(VelritoLoginActivity.class));
		assertNull(lastSent("OnLogin"));
	}

	@Test
	public void guestLoginSavesRecoveryImageThenLogsIn() throws Exception {
		// The picture is deleted first, so its existence later shows that this run wrote it.
		File image = new File(Environment.getExternalStorageDirectory(), "velrito/BB/velrito_uid_recovery.png");
		image.delete();
		VelritoLoginActivity login = openLogin();
		login.findViewById(R.id.velrito_login_guest_button).performClick();
		// A guest login with no recent guest time shows the find-back warning, and only its
		// confirmation starts the guest registration.
		AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(text(R.string.eff_find_back_dialog_message), shadowOf(warning).getMessage().toString());
		warning.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The picture is saved before OnLogin is sent, and it must decode as a bitmap.
		idleUntil(image::exists);
		assertNull(lastSent("OnLogin"));
		assertNotNull(BitmapFactory.decodeFile(image.getPath()));
		PlatformServer.Account guest = s.findAccount(x -> machineId.equals(x.machineId));
		assertEquals("1", guest.state);
		// A second dialog reports the saved picture; the guest is sent to the game only after it
		// is confirmed.
		AlertDialog saved = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(text(R.string.eff_find_back_picture_have_save), shadowOf(saved).getMessage().toString());
		saved.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idleUntil(() -> lastSent("OnLogin") != null);
		assertTrue(lastSent("OnLogin").contains(guest.uid));
		assertTrue(game.EfunfunisVisitor());
		idleUntil(() -> s.loginReports.contains(guest.uid + ":0"));

		// a record the server refuses saves no picture, says so and logs in
		image.delete();
		UnityPlayer.sent.clear();
		String record = "/mebileRecord.do?method=touristLoginRecord";
		// route returns the handler it replaces, which the finally block puts back so later tests
		// see the normal record answer.
		PlatformServer.Handler answer = s.route(record, p -> PlatformServer.json("code", "1001", "message", "no such guest"));
		try {
			// No dialog is confirmed here: after the refused record the screen goes on to OnLogin
			// by itself.
			newScreen().findViewById(R.id.velrito_login_guest_button).performClick();
			idleUntil(() -> lastSent("OnLogin") != null);
		} finally {
			s.route(record, answer);
		}
		assertEquals(text(R.string.eff_find_back_save_img_fail), ShadowToast.getTextOfLatestToast());
		assertFalse(image.exists());
	}

	@Test
	public void guestWarningOutsideThreeDaysAndBoundDeviceGoesToAccount() throws Exception {
		VelritoLoginActivity login = openLogin();
		// One hour ago lies inside the three-day window, so the guest button logs in with no
		// warning dialog.
		long now = System.currentTimeMillis();
		// getPreferences is private to the activity class, so every later newScreen reads the same
		// guest_login_time.
		login.getPreferences(Context.MODE_PRIVATE).edit().putLong("guest_login_time", now - 3600000L).commit();
		login.findViewById(R.id.velrito_login_guest_button).performClick();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		idleUntil(() -> lastSent("OnLogin") != null);
		assertNotNull(s.findAccount(x -> machineId.equals(x.machineId)));

		login = newScreen();
		// 3 × 24 × 3600000 = 259200000 ms plus 60000 puts the last guest login one minute outside
		// the window, so the warning returns.
		login.getPreferences(Context.MODE_PRIVATE).edit().putLong("guest_login_time", now - 3L * 24 * 3600000 - 60000).commit();
		login.findViewById(R.id.velrito_login_guest_button).performClick();
		assertEquals(text(R.string.eff_find_back_dialog_title), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

		// Once the device is marked bound to an account, the guest button offers that account
		// instead of a guest login.
		VelritoBasePlatform.getInstance().setIsBindState(app, true);
		VelritoBasePlatform.getInstance().setBindAccount(app, "bound_player");
		login = newScreen();
		login.findViewById(R.id.velrito_login_guest_button).performClick();
		AlertDialog bound = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(text(R.string.eff_find_back_have_account), shadowOf(bound).getTitle().toString());
		// Confirming fills in the bound name and moves focus to the password field.
		bound.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		EditText account = login.findViewById(R.id.velrito_login_auto_complete_text);
		idleUntil(() -> "bound_player".equals(account.getText().toString()));
		assertTrue(login.findViewById(R.id.velrito_login_input_password).hasFocus());
	}

	@Test
	public void facebookLoginThroughPartnerAccount() throws Exception {
		String fbId = "fb" + UUID.randomUUID();
		// The Facebook user id for this login is given through the facebook.user.id property,
		// which is cleared in finally so other tests run without it.
		System.setProperty("facebook.user.id", fbId);
		try {
			openLogin().findViewById(R.id.velrito_login_fb_button).performClick();
			idleUntil(() -> lastSent("OnLogin") != null);
		} finally {
			System.clearProperty("facebook.user.id");
		}
		// The server keeps the Facebook id as the account's partner id; OnLogin carries that
		// account's uid with user type fb.
		PlatformServer.Account a = s.findAccount(x -> fbId.equals(x.partnerId));
		assertTrue(lastSent("OnLogin").contains(a.uid));
		assertEquals("fb", new JSONObject(lastSent("OnLogin")).getString("usertype"));

		UnityPlayer.sent.clear();
		// With no id property and the session cleared, the login gets no graph user, shows that
		// message and sends nothing.
		Session.setActiveSession(null);
		newScreen().findViewById(R.id.velrito_login_fb_button).performClick();
		toastBecomes("facebook GraphUser is null.");
		assertNull(lastSent("OnLogin"));
	}

	@Test
	public void historyKeepsTenNamesNewestFirst() throws Exception {
		// Seeds a full history of ten comma-ended names, name9 first down to name0.
		StringBuilder history = new StringBuilder();
		for (int i = 9; i >= 0; i--) {
			history.append("name").append(i).append(',');
		}
		app.getSharedPreferences("velrito_user", Context.MODE_PRIVATE).edit().putString("userNameHistory", history.toString()).commit();
		VelritoLoginActivity login = openLogin();
		// Even a refused login records the name: newest goes to the front and name0 drops off the
		// end.
		submit(login, "newest", "secret1");
		toastBecomes(text(R.string.velrito_login_1004));
		// The same text is about to show again, so the toast is reset to make toastBecomes wait
		// for the new one.
		ShadowToast.reset();
		// A name already in the list is neither added again nor moved, so the list ends as newest
		// followed by name9 down to name1.
		submit(login, "name5", "secret1");
		toastBecomes(text(R.string.velrito_login_1004));
		ListAdapter names = ((AutoCompleteTextView) newScreen()
				.findViewById(R.id.velrito_login_auto_complete_text)).getAdapter();
		assertEquals(10, names.getCount());
		assertEquals("newest", names.getItem(0));
		assertEquals("name9", names.getItem(1));
		assertEquals("name1", names.getItem(9));
	}

	@Test
	public void failureMessagePerRequestType() {
		VelritoLoginActivity login = newScreen();
		// Each row is request type, answer code and expected toast; a code with no message of its
		// own on type 6 falls back to the failure text, the error-code label and the number, e.g.
		// 1007.
		Object[][] cases = { { 1, 1006, text(R.string.velrito_login_1006) }, { 3, 1007, text(R.string.velrito_login_1007) },
				{ 6, 1005, text(R.string.velrito_partner_1005) },
				{ 6, 1007, text(R.string.velrito_fail_login) + text(R.string.velrito_error_code) + 1007 } };
		for (Object[] c : cases) {
			Map<String, Object> data = new HashMap<String, Object>();
			data.put("code", c[1]);
			// requestSuccess is called directly, and the answer's code decides the toast.
			login.requestSuccess(new Form(true, (Integer) c[0], data));
			assertEquals(c[2], ShadowToast.getTextOfLatestToast());
		}
		// requestFail gives the network-failure toast.
		login.requestFail(new Form(false, 1, new HashMap<String, Object>()));
		assertEquals(text(R.string.velrito_network_fail), ShadowToast.getTextOfLatestToast());
	}
}
