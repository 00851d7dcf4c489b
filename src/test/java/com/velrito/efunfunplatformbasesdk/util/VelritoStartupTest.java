/*
 * Checks start-up work outside login: the one-time ad install report that VelritoAdUtil sends to
 * the platform server, the install referrer broadcast, the splash activity's ad SDK calls and
 * WeChat sharing through WxShareUtil. Results are read from reports collected by the server, from
 * ShadowLog entries written under each SDK's tag, and from toasts. Before each test the static
 * instances of VelritoAdUtil and WxShareUtil are cleared by reflection to act like a new process.
 * After each test velrito.server points back at the shared server, because some tests redirect it
 * or drop it.
 */
package com.velrito.efunfunplatformbasesdk.util;

import static com.valvivik.xm.bb.AppTestSupport.idleUntil;
import static com.valvivik.xm.bb.AppTestSupport.noServer;
import static com.valvivik.xm.bb.AppTestSupport.server;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.os.Looper;
import android.provider.Settings;

import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.valvivik.xm.bb.R;
import com.velrito.efunfunplatformbasesdk.ui.VelritoAdAndVersionActivity;
import com.velrito.server.PlatformServer;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** The ad install report, the install referrer, the splash's ad SDKs and WeChat share. */
@RunWith(RobolectricTestRunner.class)
public class VelritoStartupTest {

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Holds isSend, the flag that records an accepted ad report.
	 */
	private final SharedPreferences prefs = app.getSharedPreferences("velrito", Context.MODE_PRIVATE);
	/**
	 * A machine id unique to each test, which the ad reports are counted by.
	 */
	private final String machineId = "machine-" + System.nanoTime();

	@Before
	public void freshProcess() throws Exception {
		// Clearing the instance and its try count lets each test begin as a fresh process with all
		// three tries left.
		setStatic(VelritoAdUtil.class, "velritoAdUtil", null);
		setStatic(VelritoAdUtil.class, "count", 0);
		setStatic(WxShareUtil.class, "api", null);
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, machineId);
	}

	@After
	public void restore() throws Exception {
		// Points velrito.server back at the shared server after tests that redirected it or called
		// noServer.
		System.setProperty("velrito.server", "http://127.0.0.1:" + server().getPort());
	}

	private static void setStatic(Class<?> type, String name, Object value) throws Exception {
		Field f = type.getDeclaredField(name);
		f.setAccessible(true);
		f.set(null, value);
	}

	/**
	 * Messages of the given tags in log order; all other tags are skipped.
	 */
	private static List<String> logs(String... tags) {
		List<String> out = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
			if (Arrays.asList(tags).contains(item.tag)) {
				out.add(item.msg);
			}
		}
		return out;
	}

	private static VelritoAdAndVersionActivity launch() {
		return Robolectric.buildActivity(VelritoAdAndVersionActivity.class).setup().get();
	}

	@Test
	public void splashSendsTheAdReportOnceAndALaterStartSendsNothing() throws Exception {
		PlatformServer s = server();
		launch();
		// The report runs off the main thread, and isSend is stored only once the server has
		// accepted it.
		idleUntil(() -> prefs.getBoolean("isSend", false));
		assertEquals(1, Collections.frequency(s.adReports, machineId));
		// a later start of the app: a new process, the preference remembers the report
		setStatic(VelritoAdUtil.class, "velritoAdUtil", null);
		// When nothing is sent there is no event to wait for, so the test sleeps a fixed 300 ms
		// and drains the main looper before checking that the count is still 1.
		launch();
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, Collections.frequency(s.adReports, machineId));
	}

	@Test
	public void unsavedReportsStopAfterThreeTries() throws Exception {
		// A second server on a free port whose report endpoint answers with an empty body, which
		// the code does not count as saved.
		PlatformServer down = PlatformServer.start(0);
		AtomicInteger tries = new AtomicInteger();
		down.route("/mobileAdv.do?method=mobile_adv_saveuse", p -> {
			tries.incrementAndGet();
			return "";
		});
		System.setProperty("velrito.server", "http://127.0.0.1:" + down.getPort());
		try {
			// the timer's hourly runs share one count: here each run is started by hand
			for (int i = 1; i <= 3; i++) {
				int n = i;
				VelritoAdUtil.getInstance().sendAdRequest(app);
				// Each run must make exactly one try before the next one starts.
				idleUntil(() -> tries.get() == n);
			}
			assertFalse(prefs.getBoolean("isSend", false));
			// A fourth run sends no request but sets isSend, so tries stay at 3 and reporting
			// stops.
			VelritoAdUtil.getInstance().sendAdRequest(app);
			idleUntil(() -> prefs.getBoolean("isSend", false));
			assertEquals(3, tries.get());
		} finally {
			down.stop();
		}
	}

	@Test
	public void installReferrerReachesAppsFlyerThenInMobi() {
		// Both receivers log onReceive with the intent in URI form, where the referrer value is
		// URL-encoded.
		app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "utm_source=ad"));
		shadowOf(Looper.getMainLooper()).idle();
		List<String> order = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
			if (item.tag.endsWith("Receiver")) {
				order.add(item.tag + " " + item.msg);
			}
		}
		String got = "onReceive(#Intent;action=com.android.vending.INSTALL_REFERRER;S.referrer=utm_source%3Dad;end)";
		// The multi-install receiver must log before the ad tracker receiver.
		assertEquals(Arrays.asList("MultipleInstallBroadcastReceiver " + got, "IMAdTrackerReceiver " + got), order);
	}

	@Test
	public void splashStartsChartboostAtOnceTheOthersTwoSecondsLaterAndPassesBack() throws Exception {
		// splashes of earlier tests end their delayed ad count first
		Thread.sleep(2100);
		// Sleeping past the two-second delay and idling lets the delayed work of earlier splashes
		// run now, so it stays out of this test's cleared log.
		shadowOf(Looper.getMainLooper()).idle();
		ShadowLog.clear();
		// Log entries carry wall-clock milliseconds as their time string, which the timing check
		// compares with start.
		ShadowLog.setTimeSupplier(() -> String.valueOf(System.currentTimeMillis()));
		// no platform server: the check's error dialog keeps the splash open and nothing waits on the main thread
		noServer();
		long start = System.currentTimeMillis();
		VelritoAdAndVersionActivity splash = launch();
		String a = "(VelritoAdAndVersionActivity";
		// Chartboost starts and follows the lifecycle within setup itself, before any delay.
		assertEquals(Arrays.asList("startWithAppId" + a + ", CHARTBOOST_APP_ID_PLACEHOLDER, CHARTBOOST_APP_SIGNATURE_PLACEHOLDER)",
				"onCreate" + a + ")", "onStart" + a + ")", "onResume" + a + ")"), logs("Chartboost"));
		idleUntil(() -> !logs("AdWordsConversionReporter").isEmpty());
		assertEquals(Arrays.asList("setAppsFlyerKey(APPSFLYER_KEY_PLACEHOLDER)", "setCurrencyCode(USD)",
				"sendTracking(com.valvivik.xm.bb)", "initialize(com.valvivik.xm.bb, INMOBI_APP_ID_PLACEHOLDER)",
				"reportWithConversionId(com.valvivik.xm.bb, CONVERSION_ID_PLACEHOLDER, CONVERSION_LABEL_PLACEHOLDER, 1.00, false)"),
				logs("AppsFlyerLib", "InMobi", "AdWordsConversionReporter"));
		// Every delayed SDK entry must come at least 2000 ms after launch.
		for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
			if (item.tag.matches("AppsFlyerLib|InMobi|AdWordsConversionReporter")) {
				assertTrue(Long.parseLong(item.timeString) - start >= 2000);
			}
		}
		assertFalse(splash.isFinishing());
		// Back is passed to Chartboost, and then the splash finishes.
		splash.onBackPressed();
		List<String> cb = logs("Chartboost");
		assertEquals("onBackPressed()", cb.get(cb.size() - 1));
		assertTrue(splash.isFinishing());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void weChatShareSendsWhenRegisteredAndInstalled() throws Exception {
		// Before registerApp the shared api is null, so sending returns false with a not-set-up
		// toast.
		int session = SendMessageToWX.Req.WXSceneSession;
		assertFalse(WxShareUtil.sendText(app, "hello", session));
		assertEquals("WeChat sharing is not set up.", ShadowToast.getTextOfLatestToast());
		WxShareUtil.registerApp(app, "wx_app_1");
		// Once registered but with no WeChat package installed, sending fails with its own toast,
		// and only registerApp reaches the log.
		assertFalse(WxShareUtil.sendWebpage(app, "https://bb.example/news", "News", "Read it", R.drawable.eff_logo, session));
		assertEquals("WeChat is not installed.", ShadowToast.getTextOfLatestToast());
		assertEquals(Arrays.asList("registerApp(wx_app_1)"), logs("IWXAPI"));

		PackageInfo wechat = new PackageInfo();
		wechat.packageName = "com.tencent.mm";
		// A package named com.tencent.mm makes the installed check pass.
		shadowOf(app.getPackageManager()).installPackage(wechat);
		// Resource-based sends complete at once, making four log entries including registerApp.
		assertTrue(WxShareUtil.sendText(app, "hello", session));
		assertTrue(WxShareUtil.sendImg(app, R.drawable.eff_logo, SendMessageToWX.Req.WXSceneTimeline));
		assertTrue(WxShareUtil.sendWebpage(app, "https://bb.example/news", "News", "Read it", R.drawable.eff_logo, session));
		// the url forms download the thumbnail first and send from the handler
		File png = File.createTempFile("thumb", ".png");
		png.deleteOnExit();
		FileOutputStream out = new FileOutputStream(png);
		// A 300×200 PNG reached through a file URL serves as the downloaded thumbnail.
		Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		String url = png.toURI().toString();
		WxShareUtil.sendImg(app, url, session);
		// Counts of 5 and then 6 show that each URL send finished on the handler.
		idleUntil(() -> logs("IWXAPI").size() == 5);
		WxShareUtil.sendWebpage(app, "https://bb.example/event", "Event", "Join", url, session);
		idleUntil(() -> logs("IWXAPI").size() == 6);

		// a thumbnail that is no image (an error page) sends nothing, and its thread does not die of it
		File page = File.createTempFile("error", ".html");
		page.deleteOnExit();
		Files.write(page.toPath(), "<html>Not found</html>".getBytes());
		List<Throwable> crashes = new CopyOnWriteArrayList<>();
		Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
		// Exceptions escaping the download thread are collected instead of ending the run.
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> crashes.add(e));
		// Threads that appear after the send are the download ones, and each is joined for up to 5
		// seconds so the checks run after it ends.
		Set<Thread> before = Thread.getAllStackTraces().keySet();
		WxShareUtil.sendImg(app, page.toURI().toString(), session);
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (!before.contains(t)) {
				t.join(5000);
			}
		}
		Thread.setDefaultUncaughtExceptionHandler(handler);
		assertEquals(Collections.emptyList(), crashes);

		List<String> sent = logs("IWXAPI");
		// The failed thumbnail added no entry, so there are still six.
		assertEquals(6, sent.size());
		// Transaction names end in digits, the timeline send uses scene 1 and the others scene 0,
		// and only the text send has an empty thumbnail.
		String[] expected = { "registerApp\\(wx_app_1\\)",
				"sendReq\\(wx_app_1, text\\d+, scene 0: text hello, title null, description hello, thumb 0 bytes\\)",
				"sendReq\\(wx_app_1, img\\d+, scene 1: image [1-9]\\d* bytes, title null, description null, thumb [1-9]\\d* bytes\\)",
				"sendReq\\(wx_app_1, webpage\\d+, scene 0: webpage https://bb.example/news, title News, description Read it, thumb [1-9]\\d* bytes\\)",
				"sendReq\\(wx_app_1, img\\d+, scene 0: image " + Pattern.quote(url) + ", title null, description null, thumb [1-9]\\d* bytes\\)",
				"sendReq\\(wx_app_1, webpage\\d+, scene 0: webpage https://bb.example/event, title Event, description Join, thumb [1-9]\\d* bytes\\)" };
		for (int i = 0; i < expected.length; i++) {
			// The log line itself is the failure message, so a mismatch shows what was actually
			// sent.
			assertTrue(sent.get(i), sent.get(i).matches(expected[i]));
		}
	}
}
