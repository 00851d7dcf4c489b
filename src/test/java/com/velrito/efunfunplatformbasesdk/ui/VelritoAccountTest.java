/*
 * Exercises the account screens against the test platform server from AppTestSupport:
 * registration, finding an account back by email or from a guest, and binding a guest to a named
 * account. Tests drive activities under Robolectric: submit types into fields and clicks, then
 * idleUntil waits for a toast, a dialog or a message sent to Unity. setUp mounts external storage,
 * clears Unity messages and both platform listeners, and sets ANDROID_ID to this instance's
 * machine code, so that guests made by guest() belong to this device. Bind results are checked
 * both through the VelritoBasePlatform singleton and through the files under dir.
 */
package com.velrito.efunfunplatformbasesdk.ui;

import static com.valvivik.xm.bb.AppTestSupport.idleUntil;
import static com.valvivik.xm.bb.AppTestSupport.lastSent;
import static com.valvivik.xm.bb.AppTestSupport.server;
import static com.valvivik.xm.bb.AppTestSupport.startNext;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.unity3d.player.UnityPlayer;
import com.valvivik.xm.bb.R;
import com.valvivik.xm.bb.Unity3DAcitvity;
import com.velrito.efunfunplatformbasesdk.dto.VelritoServerInfo;
import com.velrito.efunfunplatformbasesdk.dto.VelritoUser;
import com.velrito.efunfunplatformbasesdk.util.FileUtil;
import com.velrito.efunfunplatformbasesdk.util.VelritoBasePlatform;
import com.velrito.efunfunplatformbasesdk.util.VelritoConstant;
import com.velrito.efunfunplatformbasesdk.util.VelritoSDKUtil;
import com.velrito.server.PlatformServer;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Registration, finding an account back, binding a guest. */
@RunWith(RobolectricTestRunner.class)
public class VelritoAccountTest {

	/**
	 * Field ids in the order submit fills them: account name, password, confirmation.
	 */
	private static final int[] REG = { R.id.eff_reg_input_name, R.id.eff_reg_input_pw, R.id.eff_reg_input_conpw };
	/**
	 * Five fields filled in order: guest uid, recovery code, new account, password, confirmation.
	 */
	private static final int[] TRY = { R.id.eff_et_uid, R.id.eff_et_recovery, R.id.eff_et_account, R.id.eff_et_password, R.id.eff_et_surepass };
	private static final int[] BIND = { R.id.eff_bind_input_name, R.id.eff_bind_input_pw, R.id.eff_bind_input_conpw };
	// this test's device: guests it makes and the app's machine code
	private final String machine = "m-" + System.nanoTime();
	/**
	 * Folder on the SD card where assertBound reads the bind flag, the bound account and the
	 * account's png.
	 */
	private final String dir = FileUtil.getSdCardPath() + "/velrito/BB";
	/**
	 * A singleton whose state outlives each test, which is why setUp clears its listeners.
	 */
	private final VelritoBasePlatform platform = VelritoBasePlatform.getInstance();
	private PlatformServer s;

	@Before
	public void setUp() throws Exception {
		// External storage is marked mounted because these tests read and write files under dir on
		// the SD card.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		s = server();
		UnityPlayer.sent.clear();
		platform.setBindListener(null);
		platform.setLoginListener(null);
		// Guests whose machineId equals machine belong to this device from the app's point of
		// view.
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, machine);
	}

	/** Types the texts into the fields of ids under root, then clicks submit. */
	private static void submit(Object root, int submit, int[] ids, String... texts) {
		// Accepts either an Activity, searched through its decor view, or a View. texts needs at
		// least ids.length entries; extra ones are ignored, as with the expected-toast column
		// passed in registrationChecksAndHeldAccount.
		View v = root instanceof Activity ? ((Activity) root).getWindow().getDecorView() : (View) root;
		for (int i = 0; i < ids.length; i++) {
			((EditText) v.findViewById(ids[i])).setText(texts[i]);
		}
		// The click comes only after every field is set, so submit handlers read the complete
		// form.
		v.findViewById(submit).performClick();
	}

	private static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	private static AlertDialog dialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static String title() {
		// Needs an alert dialog to have been shown; with none, dialog() is null and this throws.
		return shadowOf(dialog()).getTitle().toString();
	}

	/** Clicks the latest dialog's positive button (the click goes through the main looper). */
	private static void press() {
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private PlatformServer.Account guest(String state) {
		// A null name makes a guest; the second argument is its password, "rec" plus up to five
		// digits taken from nanoTime.
		PlatformServer.Account g = s.addAccount(null, "rec" + System.nanoTime() % 100000);
		g.machineId = machine;
		// Callers pass "1" for a guest still unbound and "0" for one already bound; binding tests
		// expect the server to move "1" to "0".
		g.state = state;
		return g;
	}

	/**
	 * Checks the bind both through the platform API and on disk: the flag file holds "true", the
	 * account file holds the name, and velrito_<account>.png exists.
	 */
	private void assertBound(String account) throws Exception {
		assertTrue(platform.isBind(RuntimeEnvironment.getApplication()));
		assertEquals(account, platform.getBindAccount(RuntimeEnvironment.getApplication()));
		assertEquals("true", FileUtil.readFile(dir, "isBindState_file.db"));
		assertEquals(account, FileUtil.readFile(dir, "bindAccount_file.db"));
		assertTrue(new File(dir, "velrito_" + account + ".png").exists());
	}

	@Test
	public void registerFromLoginScreenLogsIn() throws Exception {
		Unity3DAcitvity game = Robolectric.buildActivity(Unity3DAcitvity.class).setup().get();
		// VelritoLogin on the game starts the login screen; startNext takes the next activity
		// started and brings it up.
		game.VelritoLogin();
		startNext(VelritoLoginActivity.class).findViewById(R.id.velrito_login_regist).performClick();
		VelritoRegActivity reg = startNext(VelritoRegActivity.class);
		ViewPager pager = reg.findViewById(R.id.eff_reg_vp);
		// The email tab moves the pager to page 1, and moving the pager back to 0 checks the phone
		// tab and hides the email underline, so tabs and pager stay in step both ways.
		reg.findViewById(R.id.eff_email_reg).performClick();
		assertEquals(1, pager.getCurrentItem());
		pager.setCurrentItem(0);
		assertEquals(R.id.eff_phone_reg, ((RadioGroup) reg.findViewById(R.id.eff_title)).getCheckedRadioButtonId());
		assertEquals(View.GONE, reg.findViewById(R.id.eff_email_reg_line).getVisibility());
		// Page 1 holds the email form; a successful registration logs straight in, which shows up
		// as an OnLogin message to Unity.
		submit(pager.getChildAt(1), R.id.eff_submit, REG, "newplayer@mail.example", "secret1", "secret1");
		idleUntil(() -> lastSent("OnLogin") != null);
		PlatformServer.Account a = s.findAccount(x -> "newplayer@mail.example".equals(x.name));
		assertEquals("secret1", a.password);
		// The OnLogin payload carries the uid the server gave the new account.
		assertTrue(lastSent("OnLogin").contains("\"userid\":\"" + a.uid + "\""));
		assertTrue(reg.isFinishing());
	}

	@Test
	public void registrationChecksAndHeldAccount() throws Exception {
		VelritoRegActivity reg = Robolectric.buildActivity(VelritoRegActivity.class).setup().get();
		ViewPager pager = reg.findViewById(R.id.eff_reg_vp);
		String phone = "0912345678";
		// Each row holds account, password, confirmation and the expected toast; 33 characters is
		// one past the 32 limit.
		String[][] cases = { { "", "", "", "Please enter an account." }, { phone, "", "", "Please enter a password." },
				{ phone, "secret1", "", "Please confirm the password." },
				{ phone, "12345", "12345", "The password must be at least 6 characters." },
				{ phone, "x".repeat(33), "x", "The password must be at most 32 characters." },
				{ phone, "secret1", "secret2", "The passwords do not match." },
				{ "abc", "secret1", "secret1", "The email or account must be 6-32 characters." },
				{ "bad@mail.", "secret1", "secret1", "Invalid email address." },
				{ "bad name", "secret1", "secret1", "Invalid account: use letters and digits only." } };
		for (String[] c : cases) {
			// the last three check the email page's account format
			submit(pager.getChildAt(c[0].equals(phone) || c[0].isEmpty() ? 0 : 1), R.id.eff_submit, REG, c);
			assertEquals(c[3], toast());
		}
		// None of the rejected inputs opened a dialog.
		assertNull(ShadowDialog.getLatestDialog());
		// Added straight to the server so the next registration gets past local checks and is
		// refused by the server instead.
		s.addAccount("heldplayer", "secret1");
		submit(pager.getChildAt(1), R.id.eff_submit, REG, "heldplayer", "secret9", "secret9");
		idleUntil(() -> "This account already exists.".equals(toast()));
	}

	@Test
	public void officialFindBackSendsMailAndHoldsSubmit() throws Exception {
		s.addAccount("mailowner", "secret1").email = "owner@mail.example";
		Robolectric.buildActivity(VelritoLoginActivity.class).setup().get().findViewById(R.id.velrito_login_forget_password).performClick();
		VelritoFindBackAccountActivity find = startNext(VelritoFindBackAccountActivity.class);
		TextView button = find.findViewById(R.id.eff_bt_commit);
		submit(find, R.id.eff_bt_commit, new int[] { R.id.eff_find_back_mail }, "nobody@mail.example");
		idleUntil(() -> "This email is not registered.".equals(toast()));
		// an error page for an answer: the request failed
		String forget = "/GameAccess/Login/forget_password_mobile.jsp";
		// route returns the previous handler, which the finally block puts back so later steps and
		// tests get real answers.
		PlatformServer.Handler answer = s.route(forget, p -> "<html>Service unavailable</html>");
		try {
			submit(find, R.id.eff_bt_commit, new int[] { R.id.eff_find_back_mail }, "owner@mail.example");
			idleUntil(() -> "Request failed. Please try again.".equals(toast()));
		} finally {
			s.route(forget, answer);
		}
		submit(find, R.id.eff_bt_commit, new int[] { R.id.eff_find_back_mail }, "owner@mail.example");
		idleUntil(() -> "An email has been sent. Please check your inbox.".equals(toast()));
		// After a send the button shows a countdown whose label starts with "Send again (5".
		idleUntil(() -> button.getText().toString().startsWith("Send again (5"));
		// Toasts are reset so the following assertNull shows that a click during the countdown
		// sends nothing and gives no message.
		ShadowToast.reset();
		button.performClick();
		assertNull(toast());
		// The latest dialog is not showing, so the held click started no request.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void tryPlayFindBackBindsGuestAndFillsLogin() throws Exception {
		PlatformServer.Account g = guest("1");
		ActivityController<VelritoLoginActivity> login = Robolectric.buildActivity(VelritoLoginActivity.class).setup();
		login.get().findViewById(R.id.velrito_login_forget_password).performClick();
		VelritoFindBackAccountActivity find = startNext(VelritoFindBackAccountActivity.class);
		find.findViewById(R.id.eff_tv_try_play_find_back).performClick();
		// The guest's uid and password go into the uid and recovery-code fields; the rest names
		// the account it becomes.
		submit(find, R.id.eff_bt_commit_try_play, TRY, g.uid, g.password, "found@mail.example", "secret1", "secret1");
		idleUntil(() -> dialog() != null);
		assertEquals("Account recovered", title());
		// press runs twice; the second acts on whichever alert dialog is latest after the first
		// press.
		press();
		press();
		assertBound("found@mail.example");
		// The server renamed the guest to the chosen account, the same object held by g.
		assertEquals("found@mail.example", g.name);
		Intent next = shadowOf(find).getNextStartedActivity();
		assertEquals(VelritoLoginActivity.class.getName(), next.getComponent().getClassName());
		login.newIntent(next); // singleTask: the login screen below gets the intent
		assertEquals("found@mail.example", ((TextView) login.get().findViewById(R.id.velrito_login_auto_complete_text)).getText().toString());
	}

	@Test
	public void tryPlayFindBackBoundGuestAndBoundDevice() throws Exception {
		// bound is a guest already bound ("0"), g one still unbound ("1"); each case expects its
		// own refusal title.
		PlatformServer.Account bound = guest("0"), g = guest("1");
		String[][] cases = { { bound.uid, bound.password, "Guest account already bound" },
				{ g.uid, g.password, "Account already bound" } };
		for (String[] c : cases) {
			VelritoFindBackAccountActivity find = Robolectric.buildActivity(VelritoFindBackAccountActivity.class).setup().get();
			// The latest dialog survives across rounds, so the wait below looks for a different
			// one.
			AlertDialog before = dialog();
			submit(find, R.id.eff_bt_commit_try_play, TRY, c[0], c[1], "other@mail.example", "secret1", "secret1");
			idleUntil(() -> dialog() != before);
			assertEquals(c[2], title());
			press();
			assertTrue(find.isFinishing());
		}
		// Neither refusal bound g; its state stays "1".
		assertEquals("1", g.state);
	}

	/**
	 * Saves the guest as a logged-in user the way the login does, with the session id as the
	 * platform key.
	 */
	private VelritoUser loggedInGuest(Activity context, PlatformServer.Account g) {
		VelritoUser user = new VelritoUser();
		user.setLoginId(g.uid);
		user.setSessionid(g.sessionId);
		user.setState(g.state);
		user.setUserType("guest");
		platform.setKey(g.sessionId);
		platform.saveLoginInfo(context, user, false, null);
		return user;
	}

	/**
	 * The bind screen must already have been started by the caller (BindGuestUser or velritoBind).
	 */
	private VelritoBindActivity bind(String... texts) {
		VelritoBindActivity screen = startNext(VelritoBindActivity.class);
		submit(screen, R.id.eff_bind_submit, BIND, texts);
		return screen;
	}

	@Test
	public void bindGuestUserBindsTheLoggedInGuest() throws Exception {
		PlatformServer.Account g = guest("1");
		Unity3DAcitvity game = Robolectric.buildActivity(Unity3DAcitvity.class).setup().get();
		loggedInGuest(game, g);
		game.BindGuestUser();
		VelritoBindActivity screen = bind("bound@mail.example", "secret1", "secret1");
		idleUntil(() -> "Account bound.".equals(toast()));
		// The server marks the guest bound, the game gets OnLogin for the same uid, and the saved
		// user's state turns "0" as well.
		assertEquals("0", g.state);
		assertTrue(lastSent("OnLogin").contains("\"userid\":\"" + g.uid + "\""));
		assertEquals("0", platform.getSavedUser(game).getState());
		assertBound("bound@mail.example");
		// After a bind started through BindGuestUser the bind screen stays open.
		assertFalse(screen.isFinishing());

		// with no bind listener the bind is saved all the same
		PlatformServer.Account g2 = guest("1");
		// velritoBind with null listener, server and the rest; the bind screen still opens and the
		// bind is saved.
		platform.velritoBind(game, loggedInGuest(game, g2), null, null, null, null, null);
		bind("unheard@mail.example", "secret1", "secret1");
		// Waited on through the saved state, with no toast text expected.
		idleUntil(() -> "0".equals(platform.getSavedUser(game).getState()));
		assertEquals(g2.uid, platform.getSavedUser(game).getLoginId());
		assertBound("unheard@mail.example");
	}

	@Test
	public void bindTypeGoesOnToPayOrCustomerService() throws Exception {
		Unity3DAcitvity game = Robolectric.buildActivity(Unity3DAcitvity.class).setup().get();
		VelritoServerInfo server = new VelritoServerInfo();
		server.setServerid("1");
		server.setName("S1");
		// Each bind type maps to the activity opened after a successful bind.
		Object[][] cases = { { VelritoConstant.PAY_BIND_TYPE, VelritoObvaNiaActivity.class },
				{ VelritoConstant.CS_BIND_TYPE, VelritoCsActivity.class } };
		for (Object[] c : cases) {
			PlatformServer.Account g = guest("1");
			platform.velritoBind(game, loggedInGuest(game, g), server, "role", "7", (String) c[0], u -> { });
			VelritoBindActivity screen = bind("bind" + g.uid, "secret1", "secret1");
			// Both have to hold: the server bound the guest and the bind screen started its next
			// activity.
			idleUntil(() -> "0".equals(g.state) && shadowOf(screen).peekNextStartedActivity() != null);
			assertEquals(((Class<?>) c[1]).getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
		}
	}

	@Test
	public void bindChecksAndServerCodes() throws Exception {
		Unity3DAcitvity game = Robolectric.buildActivity(Unity3DAcitvity.class).setup().get();
		PlatformServer.Account g = guest("1");
		VelritoUser user = loggedInGuest(game, g);
		// Rows are rejected on the client, each with its toast, before any request.
		String[][] checks = { { "abc", "secret1", "secret1", "The account must be 6-32 characters." },
				{ "bad@mail.", "secret1", "secret1", "Invalid email address." },
				{ "goodname", "12345", "12345", "Enter a password of at least 6 characters." },
				{ "goodname", "secret1", "secret2", "The passwords do not match." } };
		for (String[] c : checks) {
			platform.velritoBind(game, user, null, null, null, null, u -> { });
			bind(c);
			assertEquals(c[3], toast());
		}
		assertNull(ShadowDialog.getLatestDialog());
		s.addAccount("takenname", "secret1");
		// Rows give the login id, the wanted name and the server's message: a name already taken,
		// a guest already bound, and an unknown uid.
		String[][] codes = { { g.uid, "takenname", "This account name is already taken." },
				{ guest("0").uid, "freename1", "This guest account is already bound." },
				{ "999999", "freename2", "Guest account not found." } };
		for (String[] c : codes) {
			// One user is reused, with its login id swapped for each case.
			user.setLoginId(c[0]);
			platform.velritoBind(game, user, null, null, null, null, u -> { });
			bind(c[1], "secret1", "secret1");
			idleUntil(() -> c[2].equals(toast()));
		}
		// None of the refused binds changed g's state.
		assertEquals("1", g.state);
	}

	@Test
	public void bindStateReadBackFromSdCard() throws Exception {
		// Files written ahead, as if from an earlier install; the login screen alone does not read
		// them, as the assertFalse shows.
		FileUtil.writeFile(dir, "isBindState_file.db", "true");
		FileUtil.writeFile(dir, "bindAccount_file.db", "sdcard@mail.example");
		VelritoLoginActivity login = Robolectric.buildActivity(VelritoLoginActivity.class).setup().get();
		assertFalse(platform.isBind(login));
		// The guest button finds the stored bind and asks; pressing OK adopts it and fills the
		// account field.
		login.findViewById(R.id.velrito_login_guest_button).performClick();
		assertEquals("Bound account found", title());
		press();
		assertTrue(platform.isBind(login));
		assertEquals("sdcard@mail.example", ((TextView) login.findViewById(R.id.velrito_login_auto_complete_text)).getText().toString());
	}

	@Test
	public void emailAndAccountRules() {
		assertTrue(VelritoSDKUtil.validateEmail("a.b-c_d+e@sub.mail.example"));
		// Rejected: no '@', no dot after '@', a one-letter top-level part, a space, an empty local
		// part, and a trailing dot.
		for (String bad : new String[] { "plain", "a@b", "a@b.c", "a b@mail.example", "@mail.example", "a@mail.example." }) {
			assertFalse(bad, VelritoSDKUtil.validateEmail(bad));
		}
		assertTrue(VelritoSDKUtil.validateAccount("Player_01"));
		// Letters, digits and underscore pass; a space, '-', '@' or an empty string fail.
		for (String bad : new String[] { "player 1", "player-1", "play@er", "" }) {
			assertFalse(bad, VelritoSDKUtil.validateAccount(bad));
		}
	}
}
