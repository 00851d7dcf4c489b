/*
 * Tests each method that the game's scripts call on Unity3DAcitvity. Before each test a fresh
 * activity is built and the record of sent messages is cleared, so each test can call one method
 * and read the text or JSON the game was sent through lastSent. Device values come from
 * Robolectric shadows; levelBoundaries also swaps in ShadowSystemInfomation, so that it can set
 * the core count, frequency and memory that decide the reported levels. Tests that need the
 * network use the shared server and read what it recorded.
 */
package com.valvivik.xm.bb;

import static com.valvivik.xm.bb.AppTestSupport.idleUntil;
import static com.valvivik.xm.bb.AppTestSupport.lastSent;
import static com.valvivik.xm.bb.AppTestSupport.server;
import static com.valvivik.xm.bb.AppTestSupport.startNext;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.facebook.Session;
import com.facebook.SessionState;
import com.unity3d.player.UnityPlayer;
import com.velrito.efunfunplatformbasesdk.dto.VelritoServerInfo;
import com.velrito.efunfunplatformbasesdk.dto.VelritoUser;
import com.velrito.efunfunplatformbasesdk.ui.VelritoFacebookShareActivity;
import com.velrito.efunfunplatformbasesdk.util.VelritoBasePlatform;
import com.velrito.efunfunplatformbasesdk.util.VelritoConfig;
import com.velrito.server.PlatformServer;

import java.io.ByteArrayOutputStream;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The game's calls on Unity3DAcitvity, made as the game's scripts make them. */
@RunWith(RobolectricTestRunner.class)
public class Unity3DAcitvityTest {

	private Unity3DAcitvity game;

	/** The device's core count, max frequency (kHz) and total memory (kB), as a test sets them. */
	@Implements(SystemInfomation.class)
	public static class ShadowSystemInfomation {
		/**
		 * Static, so that a test can set the values before the activity creates its own
		 * SystemInfomation.
		 */
		static int cores, freq;
		static long memory;

		@Implementation
		public int getCoreNumbers() {
			return cores;
		}

		@Implementation
		public int getMaxCoreFreq() {
			return freq;
		}

		@Implementation
		public long getMemoryTotal() {
			return memory;
		}
	}

	@Before
	public void launch() {
		UnityPlayer.sent.clear();
		// setup() runs create, start and resume, as a launch would.
		game = Robolectric.buildActivity(Unity3DAcitvity.class).setup().get();
	}

	private JSONObject sentJson(String method) throws Exception {
		return new JSONObject(lastSent(method));
	}

	@Test
	public void deviceReport() throws Exception {
		Settings.Secure.putString(game.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4");
		ShadowBuild.setManufacturer("Acme");
		ShadowBuild.setModel("X1");
		ShadowBuild.setVersionRelease("9");
		game.GetDeviceInfomation();
		JSONObject info = sentJson("OnGetDeviceInfomation");
		assertEquals("a1b2c3d4", info.getString("device_id"));
		// The OS version is reported as "android." followed by the release string.
		assertEquals("android.9", info.getString("os_version"));
		assertEquals("Acme", info.getString("device_manufacturer"));
		assertEquals("X1", info.getString("device_model"));
		long memory = new SystemInfomation(game).getMemoryTotal();
		assertTrue(memory > 0);
		// Memory levels: above 1666665 kB gives "3", above 1000000 kB gives "2", and anything else
		// gives "1".
		assertEquals(memory > 1666665 ? "3" : memory > 1000000 ? "2" : "1", info.getString("memory_level"));
	}

	/**
	 * Each neighbouring pair of rows moves one value by one across a threshold. For example, 2
	 * cores at 1300001 kHz with 1048576 kB is level 2, and one kB more is level 3. A single core
	 * gives level 1 even at 2000000 kHz. For memory, 1666665 kB gives level 2 and 1666666 kB gives
	 * level 3.
	 */
	@Test
	@Config(shadows = ShadowSystemInfomation.class)
	public void levelBoundaries() throws Exception {
		// cores, freq, memory -> performance level, memory level
		long[][] cases = { { 1, 2000000, 2000000, 1, 3 }, { 2, 1000000, 1000000, 1, 1 }, { 2, 1000001, 1000001, 2, 2 },
				{ 2, 1300001, 1048576, 2, 2 }, { 2, 1300000, 2000000, 2, 3 }, { 2, 1300001, 1048577, 3, 2 },
				{ 4, 1300001, 1666665, 3, 2 }, { 4, 1300001, 1666666, 3, 3 } };
		for (long[] c : cases) {
			ShadowSystemInfomation.cores = (int) c[0];
			ShadowSystemInfomation.freq = (int) c[1];
			ShadowSystemInfomation.memory = c[2];
			game.GetDeviceInfomation();
			JSONObject info = sentJson("OnGetDeviceInfomation");
			assertEquals(c[3] + "", info.getString("performance_level"));
			assertEquals(c[4] + "", info.getString("memory_level"));
		}
	}

	@Test
	public void memoryReport() throws Exception {
		game.GetMemoryInfomation();
		JSONObject memory = sentJson("OnGetMemoryInfomation");
		long total = memory.getLong("sys_mem_total");
		assertTrue(total > 0);
		// Free memory must be positive and no larger than the total.
		assertTrue(memory.getLong("sys_mem_free") > 0 && memory.getLong("sys_mem_free") <= total);
		// The reported app memory must equal what GetApplicationMemoryUse returns directly.
		assertEquals(game.GetApplicationMemoryUse(), memory.getInt("app_mem_use"));
	}

	@Test
	public void tlogReportAndFailingGetter() throws Exception {
		Settings.Secure.putString(game.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4");
		TelephonyManager phone = (TelephonyManager) game.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(phone).setSimOperatorName("Carrier");
		shadowOf(phone).setDeviceId("356938035643809");
		ConnectivityManager net = (ConnectivityManager) game.getSystemService(Context.CONNECTIVITY_SERVICE);
		// the host's network has no type name; a phone's has
		ReflectionHelpers.setField(net.getActiveNetworkInfo(), "mTypeName", "MOBILE");
		game.GetTLogInfo();
		JSONObject log = sentJson("OnGetTLogInfomation");
		SystemInfomation info = new SystemInfomation(game);
		assertEquals("Carrier", log.getString("provider"));
		assertEquals("a1b2c3d4", log.getString("device_id"));
		assertEquals("356938035643809", log.getString("tel_imei"));
		assertEquals("02:00:00:00:00:00", log.getString("mac_id"));
		assertEquals(Build.MANUFACTURER + " " + Build.MODEL, log.getString("device_model"));
		assertEquals(Build.VERSION.RELEASE, log.getString("os_version"));
		assertEquals("MOBILE", log.getString("network_type"));
		// The CPU field joins the CPU string, the maximum frequency and the core count with '|'.
		assertEquals(info.getCpuString() + "|" + info.getMaxCoreFreq() + "|" + info.getCoreNumbers(), log.getString("cpu_info"));
		assertEquals(info.getMemoryTotal() + "", log.getString("total_memory"));
		assertEquals("160", log.getString("density_dpi"));

		// the IMEI getter throws without READ_PHONE_STATE: the report ends, the game gets nothing
		UnityPlayer.sent.clear();
		// Without the permission, the IMEI getter throws.
		shadowOf(phone).setReadPhoneStatePermission(false);
		game.GetTLogInfo();
		assertNull(lastSent("OnGetTLogInfomation"));
	}

	@Test
	public void storagePathAndEmulator() {
		game.RetrieveExternalStoragePath();
		assertEquals(Environment.getExternalStorageDirectory().getAbsolutePath(), lastSent("OnRetrieveExternalStoragePath"));
		assertEquals(false, game.IsEmulator());
		ShadowBuild.setHardware("ranchu");
		assertEquals(true, game.IsEmulator());
	}

	@Test
	public void alertDialogAnswers() throws Exception {
		// called off the main thread, as the engine calls; the dialog is built on the activity's thread
		Thread engine = new Thread(() -> game.ShowAlertDialog("Update", "Download now?", "Yes", "Later"));
		engine.start();
		engine.join();
		// The engine thread has ended by now; the dialog only appears once the main looper runs.
		idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Update", shadowOf(dialog).getTitle().toString());
		assertEquals("Download now?", shadowOf(dialog).getMessage().toString());
		// The negative button sends "cancel" to the game.
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idleUntil(() -> lastSent("OnAlertDialogCallback") != null);
		assertEquals("cancel", lastSent("OnAlertDialogCallback"));

		// An empty negative label hides that button; the positive button answers "ok".
		game.ShowAlertDialog("Notice", "Saved.", "OK", "");
		// Waits for a dialog other than the first one, so that the first is not read again.
		idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != dialog);
		AlertDialog single = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(View.GONE, single.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
		single.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idleUntil(() -> "ok".equals(lastSent("OnAlertDialogCallback")));
	}

	@Test
	public void httpPostReachesServer() throws Exception {
		PlatformServer s = server();
		// Indexing from the size taken before the call picks out this post among those made by
		// earlier tests.
		int before = s.gamePosts.size();
		game.SendHttpPost("http://apps.gameplatform.example/game/log.do", "role=Ari&level=12");
		idleUntil(() -> s.gamePosts.size() > before);
		Map<String, String> post = s.gamePosts.get(before);
		// The server parses the form body into a map, so each field is checked on its own.
		assertEquals("Ari", post.get("role"));
		assertEquals("12", post.get("level"));
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void pngBecomesJpeg() {
		Bitmap picture = Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888);
		picture.eraseColor(0xFF3366CC);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		picture.compress(Bitmap.CompressFormat.PNG, 100, png);
		// The JPEG comes back to the game as a Base64 string.
		game.ChangePngToJpg(png.toByteArray());
		byte[] jpeg = Base64.decode(lastSent("ChangePngToJpg"), Base64.DEFAULT);
		// A JPEG stream starts with the bytes FF D8, and the picture keeps its 8 by 6 size.
		assertArrayEquals(new byte[] { (byte) 0xFF, (byte) 0xD8 }, new byte[] { jpeg[0], jpeg[1] });
		Bitmap back = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
		assertEquals(8, back.getWidth());
		assertEquals(6, back.getHeight());
	}

	@Test
	public void webNoticeLoadsPage() {
		game.ShowHttpNotice("https://www.gameplatform.example/notice.html");
		MyWebViewClient notice = startNext(MyWebViewClient.class);
		// The notice screen's content view has the WebView as its first child.
		WebView page = (WebView) ((ViewGroup) notice.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals("https://www.gameplatform.example/notice.html", shadowOf(page).getLastLoadedUrl());
	}

	@Test
	public void crashIsReportedThenHandedOn() throws Exception {
		PlatformServer s = server();
		int before = s.crashReports.size();
		Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
		Throwable[] handedOn = new Throwable[1];
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> handedOn[0] = e);
		try {
			// a new launch puts CrashHandler in front of the handler set above
			Robolectric.buildActivity(Unity3DAcitvity.class).setup();
			Thread crashing = new Thread(() -> {
				throw new IllegalStateException("boom in game thread");
			});
			crashing.start();
			// The join is bounded, so a handler that never returns cannot hang the test.
			crashing.join(20000);
		} finally {
			// Restored even if the launch fails, because the default handler is global to the JVM.
			Thread.setDefaultUncaughtExceptionHandler(previous);
		}
		// With no version or channel configured, both are reported as "undefined".
		Map<String, String> report = s.crashReports.get(before);
		assertEquals("undefined", report.get("version"));
		assertEquals("android", report.get("platform"));
		assertEquals("undefined", report.get("channel"));
		assertTrue(report.get("stacktrace").contains("IllegalStateException: boom in game thread"));
		// After sending the report, CrashHandler passes the exception on to the handler that was
		// set before it.
		assertEquals("boom in game thread", handedOn[0].getMessage());
	}

	private VelritoServerInfo serverOfNextBind() {
		// BindGuestUser starts the bind screen, and the server kept by SetServerId travels in its
		// "serverinfo" extra; the extra is null when no server is kept.
		game.BindGuestUser();
		Intent bind = shadowOf(game.getApplication()).getNextStartedActivity();
		return bind.getParcelableExtra("serverinfo");
	}

	@Test
	public void setServerIdRegistersPushAndKeepsServer() {
		game.SetServerId("3", "42", "Dawn");
		// A second call with the same server id neither registers push again nor replaces the kept
		// name.
		game.SetServerId("3", "43", "Renamed");
		assertEquals(1, ShadowLog.getLogsForTag("XGPushManager").size());
		// The push registration name joins the server id and the second argument with '_', e.g.
		// "3_42".
		assertTrue(ShadowLog.getLogsForTag("XGPushManager").get(0).msg.startsWith("registerPush(3_42) token "));
		assertEquals("Dawn", serverOfNextBind().getName());
	}

	@Test
	public void setServerIdNeedsBothIds() {
		// With an empty server id, no server is kept.
		game.SetServerId("", "42", "None");
		assertNull(serverOfNextBind());
		// With an empty second id, server 5 is kept but push is not registered.
		game.SetServerId("5", "", "Five");
		assertEquals("5", serverOfNextBind().getServerid());
		assertEquals(0, ShadowLog.getLogsForTag("XGPushManager").size());
	}

	@Test
	public void changeServiceSwitchesServer() throws Exception {
		PlatformServer.Account account = server().addAccount("switcher01", "secret01");
		VelritoUser user = new VelritoUser();
		user.setLoginId(account.uid);
		VelritoBasePlatform.getInstance().saveLoginInfo(game, user, true, null);
		game.ChangeService();
		idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog list = ShadowAlertDialog.getLatestAlertDialog();
		// Item 1 of the server list is "Dusk", and choosing it sends its id, address and port to
		// the game.
		assertEquals("Dusk", list.getListView().getAdapter().getItem(1));
		shadowOf(list).clickOnItem(1);
		idleUntil(() -> lastSent("OnChangeService") != null);
		JSONObject chosen = sentJson("OnChangeService");
		assertEquals("2", chosen.getString("serverid"));
		assertEquals("Dusk", chosen.getString("name"));
		assertEquals("127.0.0.1", chosen.getString("address"));
		assertEquals("7002", chosen.getString("port"));
		// The chosen server also becomes the one passed to the bind screen.
		assertEquals("Dusk", serverOfNextBind().getName());

		// a user the platform does not hold gets no server: a toast, and the game is not told again
		UnityPlayer.sent.clear();
		// The same user object was saved, so this change reaches the next request; the platform
		// holds no user "0".
		user.setLoginId("0");
		game.ChangeService();
		idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != list);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		idleUntil(() -> game.getString(R.string.velrito_request_faile).equals(ShadowToast.getTextOfLatestToast()));
		assertNull(lastSent("OnChangeService"));
	}

	@Test
	public void facebookShareAndFansPage() throws Exception {
		game.VelritoFBShare("New hero", "Caption", "Come and play", "https://www.gameplatform.example/", "https://www.gameplatform.example/p.png");
		VelritoFacebookShareActivity share = startNext(VelritoFacebookShareActivity.class);
		// The share screen finishes by itself after posting, and then shows the success toast.
		idleUntil(share::isFinishing);
		assertEquals(game.getString(R.string.velrito_fb_share_sucess), ShadowToast.getTextOfLatestToast());
		assertTrue(ShadowLog.getLogsForTag("WebDialog").get(0).msg.contains("name=New hero"));

		// recreated (a rotation) while the login it asked for is still opening: one share
		Session.setActiveSession(null);
		game.VelritoFBShare("Again", "Caption", "Come and play", "https://www.gameplatform.example/", "https://www.gameplatform.example/p.png");
		ActivityController<VelritoFacebookShareActivity> again = Robolectric.buildActivity(VelritoFacebookShareActivity.class,
				shadowOf(game.getApplication()).getNextStartedActivity()).create();
		assertEquals(SessionState.OPENING, Session.getActiveSession().getState());
		again.recreate();
		idleUntil(again.get()::isFinishing);
		assertEquals(2, ShadowLog.getLogsForTag("WebDialog").size());

		game.VelritoFBFansView();
		// The fans page opens in a browser at the configured URL.
		Intent fans = shadowOf(game.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, fans.getAction());
		assertEquals(VelritoConfig.FB_FANS_URL, fans.getDataString());
	}
}
