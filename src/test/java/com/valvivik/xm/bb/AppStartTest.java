/*
 * Tests the start from the launcher. The splash asks the shared server for a version: version 1
 * opens the game, version 2 shows an update dialog, and an unreachable server shows a retry
 * dialog. A separate test checks what building the game activity sets up: a refresh alarm, a crash
 * handler and the application meta data. restore() runs after every test and puts back the three
 * things these tests change: the server version, the velrito.server property moved by noServer(),
 * and the default uncaught exception handler that the game activity replaces.
 */
package com.valvivik.xm.bb;

import static com.valvivik.xm.bb.AppTestSupport.idleUntil;
import static com.valvivik.xm.bb.AppTestSupport.noServer;
import static com.valvivik.xm.bb.AppTestSupport.server;
import static com.valvivik.xm.bb.AppTestSupport.startNext;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Context;
import android.widget.TextView;

import com.landero.push.RefreshNotificationReceiver;
import com.velrito.efunfunplatformbasesdk.ui.VelritoAdAndVersionActivity;
import com.velrito.server.PlatformServer;

import java.util.Calendar;
import java.util.Locale;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;

/** The app's start from the launcher, and the game activity's start. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

	/**
	 * JUnit creates a new instance for each test, so this is the handler that was in place before
	 * the current test.
	 */
	private final Thread.UncaughtExceptionHandler handlerBefore = Thread.getDefaultUncaughtExceptionHandler();

	@After
	public void restore() throws Exception {
		// Version 1 is the value at which the splash opens the game.
		server().version = 1;
		// Points the app back at the shared server after noServer() moved the property to a closed
		// port.
		System.setProperty("velrito.server", "http://127.0.0.1:" + server().getPort());
		// Needed because building Unity3DAcitvity installs CrashHandler as the default handler.
		Thread.setDefaultUncaughtExceptionHandler(handlerBefore);
	}

	private VelritoAdAndVersionActivity launch() {
		return Robolectric.buildActivity(VelritoAdAndVersionActivity.class).setup().get();
	}

	@Test
	public void currentVersionOpensTheGame() throws Exception {
		server().version = 1;
		VelritoAdAndVersionActivity splash = launch();
		idleUntil(splash::isFinishing);
		// the language list answered en_US,zh_TW,zh_CN: the app's own zh_TW is applied
		assertEquals(Locale.TRADITIONAL_CHINESE, splash.getResources().getConfiguration().locale);
		// The splash asked for the game activity before it finished.
		startNext(Unity3DAcitvity.class);
	}

	@Test
	public void newerVersionShowsTheUpdateDialog() throws Exception {
		PlatformServer s = server();
		// 2 is above the version that opens the game, so the update dialog is shown.
		s.version = 2;
		VelritoAdAndVersionActivity splash = launch();
		idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		TextView message = dialog.findViewById(android.R.id.message);
		assertTrue(message.getText().toString().contains(s.updateText));
		// While the update dialog is showing, the splash stays open.
		assertFalse(splash.isFinishing());
	}

	@Test
	public void unreachableServerShowsTheRetryDialog() throws Exception {
		noServer();
		VelritoAdAndVersionActivity splash = launch();
		idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Update check failed", shadowOf(dialog).getTitle().toString());
		assertEquals("Retry", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
		// The negative button gives up on the check and closes the splash.
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idleUntil(splash::isFinishing);
	}

	@Test
	public void gameActivityArmsRefreshInstallsCrashHandlerAndFactory() {
		Unity3DAcitvity game = Robolectric.buildActivity(Unity3DAcitvity.class).setup().get();
		AlarmManager am = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
		// The refresh alarm is due tomorrow at 00:10 local time and is delivered to
		// RefreshNotificationReceiver.
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(am).getNextScheduledAlarm();
		Calendar at = Calendar.getInstance();
		at.setTimeInMillis(alarm.getTriggerAtMs());
		Calendar tomorrow = Calendar.getInstance();
		tomorrow.add(Calendar.DAY_OF_MONTH, 1);
		assertEquals(tomorrow.get(Calendar.DAY_OF_YEAR), at.get(Calendar.DAY_OF_YEAR));
		assertEquals(0, at.get(Calendar.HOUR_OF_DAY));
		assertEquals(10, at.get(Calendar.MINUTE));
		assertEquals(RefreshNotificationReceiver.class.getName(),
				shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
		assertEquals("https://crash.gameplatform.example/report", game.getApplicationMetaData("DEFAULT_CRASH_REPORT_URL", ""));
		// The same CrashHandler instance is now the default handler, which is why restore() puts
		// the old one back.
		assertSame(CrashHandler.getInstance(), Thread.getDefaultUncaughtExceptionHandler());
		// the factory answers the game: a fresh start has no guest logged in
		assertFalse(game.EfunfunisVisitor());
	}
}
