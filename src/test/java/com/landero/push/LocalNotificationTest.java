/*
 * Robolectric tests of the reminders and push handling behind Unity3DAcitvity. Game calls store
 * reminders in the "ntf" preferences as "time#title#content" entries and arm an AlarmManager alarm
 * for each receiver. The tests fire those alarms through ShadowAlarmManager, or send broadcasts,
 * and control whether the app counts as running by setting the task list. They then check the
 * posted notifications, the armed times and the stored lists. Each delivery is followed by idle,
 * because receivers run on the main looper only when that looper is drained.
 */
package com.landero.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningTaskInfo;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import com.valvivik.xm.bb.Unity3DAcitvity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowNotificationManager;

/** Reminders armed from the game's calls, their receivers as the alarms fire, and push messages. */
@RunWith(RobolectricTestRunner.class)
public class LocalNotificationTest {

	/**
	 * One hour in milliseconds, used to place stored entries before and after now.
	 */
	private static final long HOUR = 3600000;
	/**
	 * Captured when the test object is built; restore puts it back after each test, so a handler
	 * set during one test does not leak into the next.
	 */
	private final Thread.UncaughtExceptionHandler handlerBefore = Thread.getDefaultUncaughtExceptionHandler();
	private Context app;
	private ShadowAlarmManager alarms;
	private ShadowNotificationManager notes;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		notes = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
	}

	@After
	public void restore() {
		Thread.setDefaultUncaughtExceptionHandler(handlerBefore);
	}

	private static Unity3DAcitvity launch() {
		return Robolectric.buildActivity(Unity3DAcitvity.class).setup().get();
	}

	/** What ActivityManager lists as running: one task per package, the first on top. */
	private void runningTasks(String... packages) {
		List<RunningTaskInfo> tasks = new ArrayList<>();
		for (String p : packages) {
			RunningTaskInfo task = new RunningTaskInfo();
			// Top and base are both set to the package's Main component. Called with no packages,
			// the list is empty, which the tests use to mean the app is not running.
			task.topActivity = task.baseActivity = new ComponentName(p, p + ".Main");
			tasks.add(task);
		}
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(tasks);
	}

	/** The one alarm armed for this receiver, or null. */
	private ScheduledAlarm armed(Class<?> receiver) {
		ScheduledAlarm found = null;
		for (ScheduledAlarm a : alarms.getScheduledAlarms()) {
			// Matches alarms by the class name in each PendingIntent's saved Intent; assertNull
			// fails the test if two alarms target the same receiver.
			if (receiver.getName().equals(shadowOf(a.operation).getSavedIntent().getComponent().getClassName())) {
				assertNull(found);
				found = a;
			}
		}
		return found;
	}

	/** "date time" of the alarm armed for this receiver, and its title. */
	private String armedAt(Class<?> receiver) {
		ScheduledAlarm a = armed(receiver);
		// Formats the alarm as the date (%tF) and time (%tT) followed by the title, for example
		// the day after now followed by " 09:00:00 Dress1".
		return at(a.getTriggerAtMs()) + " " + shadowOf(a.operation).getSavedIntent().getStringExtra("title");
	}

	private void fire(Class<?> receiver) {
		// fireAlarm sends the alarm's PendingIntent; idle then runs the receiver.
		alarms.fireAlarm(armed(receiver));
		idle();
	}

	private void broadcast(Intent intent) {
		app.sendBroadcast(intent);
		idle();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The notification posted under id: its title and text, and the activity it opens. */
	private Intent posted(int id, String title, String text) {
		Notification n = notes.getNotification(id);
		assertEquals(title, n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals(text, n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		// The tap must open Unity3DAcitvity. The Intent is returned so tests can read its extras.
		Intent open = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(Unity3DAcitvity.class.getName(), open.getComponent().getClassName());
		return open;
	}

	private SharedPreferences ntf() {
		return app.getSharedPreferences("ntf", Context.MODE_PRIVATE);
	}

	private void store(String key, String... entries) {
		// commit writes synchronously, so the entries are in place before the next broadcast reads
		// them.
		ntf().edit().putStringSet(key, new HashSet<>(Arrays.asList(entries))).commit();
	}

	/** The stored "time#title#content" list: title to its time. */
	private Map<String, String> stored(String key) {
		Map<String, String> m = new HashMap<>();
		for (String e : ntf().getStringSet(key, new HashSet<String>())) {
			// p[0] is the time in milliseconds and p[1] the title; a '#' inside the content only
			// adds more parts and leaves these two as they are.
			String[] p = e.split("#");
			m.put(p[1], at(Long.parseLong(p[0])));
		}
		return m;
	}

	private static String at(long ms) {
		// %<tT reuses the same argument, giving yyyy-MM-dd HH:mm:ss in the default time zone.
		return String.format(Locale.US, "%tF %<tT", ms);
	}

	private static String day(long base, int days) {
		// Adding to DATE rolls over months, so day(base, 1) on a month's last day gives the first
		// of the next month.
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(base);
		c.add(Calendar.DATE, days);
		return String.format(Locale.US, "%tF", c);
	}

	private static String hms(Calendar c) {
		// No zero padding, so a time of 09:05:03 becomes "9:5:3", the same H:M:S form the tests
		// pass to the game.
		return c.get(Calendar.HOUR_OF_DAY) + ":" + c.get(Calendar.MINUTE) + ":" + c.get(Calendar.SECOND);
	}

	@Test
	public void fashionAndGiftRemindersArmTheEarliestAndPostWhenTheAppIsNotRunning() {
		Unity3DAcitvity game = launch();
		long now = System.currentTimeMillis();
		game.SetRegisterTime(now);
		game.AddFashionNotification(3, "20:30:0", "Dress3", "Dress in three days");
		game.AddFashionNotification(1, "9:0:0", "Dress1", "Dress tomorrow");
		game.AddGiftNotification(2, "12:0:0", "Gift3", "Gift in three days");
		game.AddGiftNotification(0, "12:0:0", "Gift1", "Gift tomorrow");
		game.RegisterNotifications();
		// The login time the code stored, which gift days are counted from.
		long login = ntf().getLong("login", 0);
		assertEquals(2, stored("fashions").size());
		// "gitfs" is the key exactly as the gift list is stored.
		assertEquals(2, stored("gitfs").size());
		// The earlier fashion is armed: day 1 at 09:00 comes before day 3 at 20:30.
		assertEquals(day(now, 1) + " 09:00:00 Dress1", armedAt(NotificationReceiver.class));
		// Gift offset 0 lands on the day after login, while fashion offset 1 lands on the day
		// after now, so gift offsets count one day later.
		assertEquals(day(login, 1) + " 12:00:00 Gift1", armedAt(GiftReceiver.class));

		// An empty task list means the app is not running, so firing the alarm posts the
		// notification under id 0.
		runningTasks();
		fire(NotificationReceiver.class);
		posted(0, "Dress1", "Dress tomorrow");
		// re-armed from the stored list: the earliest still ahead of the clock
		assertEquals(day(now, 1) + " 09:00:00 Dress1", armedAt(NotificationReceiver.class));

		// With the app's package on top, the gift alarm is re-armed but posts nothing: only one
		// notification exists, and id 0 still shows Dress1.
		runningTasks(app.getPackageName());
		fire(GiftReceiver.class);
		assertEquals(day(login, 1) + " 12:00:00 Gift1", armedAt(GiftReceiver.class));
		assertEquals(1, notes.size());
		posted(0, "Dress1", "Dress tomorrow");
	}

	@Test
	public void remindersOnTheFirstOfNextMonthAreKeptAndArmed() {
		Unity3DAcitvity game = launch();
		Calendar first = Calendar.getInstance();
		// Days until the first of next month; for example, day 28 of a 30-day month gives 30 − 28
		// + 1 = 3.
		int daysToFirst = first.getActualMaximum(Calendar.DATE) - first.get(Calendar.DATE) + 1;
		game.SetRegisterTime(first.getTimeInMillis());
		game.AddFashionNotification(daysToFirst, "10:0:0", "First", "Dress on the first");
		game.RegisterNotifications();
		first.add(Calendar.DATE, daysToFirst);
		String firstAt = day(first.getTimeInMillis(), 0) + " 10:00:00";
		// The stored time is the first of the next month at 10:00, so the roll-over into the new
		// month is kept.
		assertEquals(firstAt, stored("fashions").get("First"));

		// the gift on this month's last day moves to the first of the next on refresh
		Calendar last = (Calendar) first.clone();
		// A copy of first moved back one day to this month's last day and set to 10:00:00; its
		// milliseconds remain, and at() does not print them.
		last.add(Calendar.DATE, -1);
		last.set(Calendar.HOUR_OF_DAY, 10);
		last.set(Calendar.MINUTE, 0);
		last.set(Calendar.SECOND, 0);
		store("gitfs", last.getTimeInMillis() + "#Gift#on the last day");
		runningTasks(app.getPackageName());
		broadcast(new Intent(app, RefreshNotificationReceiver.class));
		// After a refresh while the app runs, the fashion reminder and the gift, moved forward by
		// one day, are both armed for the same instant.
		assertEquals(firstAt + " First", armedAt(NotificationReceiver.class));
		assertEquals(firstAt + " Gift", armedAt(GiftReceiver.class));
	}

	@Test
	public void mealReminderArmsItsTimeAndPostsId1WhenTheAppIsNotRunning() {
		Unity3DAcitvity game = launch();
		Calendar lunch = Calendar.getInstance();
		// Two minutes ahead keeps the meal later today; hms drops the milliseconds, and at() does
		// not print them.
		lunch.add(Calendar.MINUTE, 2);
		game.AddMealNotification(hms(lunch), "Lunch", "Lunch is ready");
		// Armed straight away by AddMealNotification, with no RegisterNotifications call.
		assertEquals(at(lunch.getTimeInMillis()) + " Lunch", armedAt(MealReceiver.class));

		runningTasks();
		fire(MealReceiver.class);
		// Meal notifications use id 1, apart from id 0 used by the other reminders.
		posted(1, "Lunch", "Lunch is ready");
		// The clock has not moved, so the same lunch time is armed again.
		assertEquals(at(lunch.getTimeInMillis()) + " Lunch", armedAt(MealReceiver.class));
	}

	@Test
	public void dailyRefreshWhileRunningReArmsFashionAndShiftsGifts() {
		Unity3DAcitvity game = launch();
		long now = System.currentTimeMillis();
		game.SetRegisterTime(now);
		game.AddFashionNotification(2, "10:0:0", "Fashion", "Dress");
		game.AddGiftNotification(1, "10:0:0", "Gift", "Gift");
		game.RegisterNotifications();
		long login = ntf().getLong("login", 0);

		runningTasks(app.getPackageName());
		fire(RefreshNotificationReceiver.class);
		// The fashion time is unchanged by the refresh.
		assertEquals(day(now, 2) + " 10:00:00 Fashion", armedAt(NotificationReceiver.class));
		// The gift moves from the second day after login to the third; the stored list holds the
		// same time.
		assertEquals(day(login, 3) + " 10:00:00 Gift", armedAt(GiftReceiver.class));
		assertEquals(day(login, 3) + " 10:00:00", stored("gitfs").get("Gift"));

		runningTasks();
		// A refresh while the app is not running leaves the gift on the third day.
		broadcast(new Intent(app, RefreshNotificationReceiver.class));
		assertEquals(day(login, 3) + " 10:00:00", stored("gitfs").get("Gift"));
	}

	@Test
	public void bootReArmsTheEarliestStoredReminderAhead() {
		long now = System.currentTimeMillis();
		// Written directly, with no activity launched. The test expects Soon, one hour ahead, to
		// be armed, not the past entry, the later one, or the entry a minute ahead whose content
		// holds a '#'.
		store("fashions", (now - HOUR) + "#Past#gone", (now + 2 * HOUR) + "#Later#in two hours",
				(now + HOUR) + "#Soon#in an hour", (now + 60000) + "#Hash#a # inside");
		store("gitfs", (now - HOUR) + "#Past#gone", (now + 3 * HOUR) + "#Gift#in three hours");
		broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		assertEquals(at(now + HOUR) + " Soon", armedAt(NotificationReceiver.class));
		// The past gift is passed over in favour of the one three hours ahead.
		assertEquals(at(now + 3 * HOUR) + " Gift", armedAt(GiftReceiver.class));
	}

	@Test
	public void mealTimesAndTheirShiftOnFiring() {
		Unity3DAcitvity game = launch();
		Calendar now = Calendar.getInstance();
		Calendar close = (Calendar) now.clone();
		close.add(Calendar.SECOND, 5);
		// Five seconds ahead: the test expects the meal on the next day at the same clock time.
		game.AddMealNotification(hms(close), "Close", "under 10 s away");
		game.AddMealNotification("0:0:0", "Midnight", "past today");
		// "12:30" has only two parts, and the test expects it, like "0:0:0", at midnight tomorrow.
		game.AddMealNotification("12:30", "TwoParts", "not H:M:S");
		Map<String, String> meals = stored("meal");
		// If adding 5 s crossed midnight, close is already on the next day, so the expected time
		// stays as it is.
		if (close.get(Calendar.DATE) == now.get(Calendar.DATE)) {
			close.add(Calendar.DATE, 1);
		}
		assertEquals(at(close.getTimeInMillis()), meals.get("Close"));
		assertEquals(day(now.getTimeInMillis(), 1) + " 00:00:00", meals.get("Midnight"));
		assertEquals(day(now.getTimeInMillis(), 1) + " 00:00:00", meals.get("TwoParts"));

		long t = now.getTimeInMillis();
		store("meal", (t - HOUR) + "#Breakfast#an hour ago", (t + 2 * HOUR) + "#Dinner#in two hours");
		runningTasks(app.getPackageName());
		// A MealReceiver broadcast for Breakfast while the app is running.
		broadcast(new Intent(app, MealReceiver.class).putExtra("title", "Breakfast"));
		// Breakfast moves forward one day at the same clock time; substring(10) keeps " HH:mm:ss"
		// from at().
		assertEquals(day(t - HOUR, 1) + at(t - HOUR).substring(10), stored("meal").get("Breakfast"));
		// Dinner, the next entry ahead, is the one armed.
		assertEquals(at(t + 2 * HOUR) + " Dinner", armedAt(MealReceiver.class));
		// The app is running, so nothing is posted.
		assertEquals(0, notes.size());
	}

	private Intent push(String title, String content, String custom) {
		// The push broadcast action, with title, content and custom_content extras, where
		// custom_content carries the JSON.
		return new Intent("com.tencent.android.tpush.action.PUSH_MESSAGE").putExtra("title", title)
				.putExtra("content", content).putExtra("custom_content", custom);
	}

	@Test
	public void pushInTheBackgroundPostsItAndHandsItsTypeOn() {
		// The launcher is on top and the app's task sits behind it, so the app counts as being in
		// the background.
		runningTasks("com.android.launcher3", app.getPackageName());
		broadcast(push("Guild", "Your guild calls", "{\"type\":1}"));
		// The "type" field from custom_content is put on the Intent that the notification opens.
		assertEquals(1, posted(0, "Guild", "Your guild calls").getIntExtra("type", 0));
	}

	@Test
	public void pushTypeDefaultsAndTheForegroundOnlyLogs() {
		runningTasks("com.android.launcher3", app.getPackageName());
		broadcast(push("A", "no type", "{}"));
		// Missing type and, below, non-JSON custom_content both give -1.
		assertEquals(-1, posted(0, "A", "no type").getIntExtra("type", 0));
		broadcast(push("B", "typed", "{\"type\":2}"));
		assertEquals(2, posted(0, "B", "typed").getIntExtra("type", 0));
		broadcast(push("C", "not json", "gift"));
		assertEquals(-1, posted(0, "C", "not json").getIntExtra("type", 0));

		// With the app on top, D is not posted; id 0 still shows C, and only one notification
		// exists.
		runningTasks(app.getPackageName());
		broadcast(push("D", "in game", "{\"type\":3}"));
		posted(0, "C", "not json");
		assertEquals(1, notes.size());
	}

	@Test
	public void godInvitePushTellsTheGameItOpenedIt() {
		runningTasks("com.android.launcher3", app.getPackageName());
		broadcast(push("Invite", "A god invites you", "{\"type\":1}"));
		// A copy of the Intent that the invite notification opens, carrying type 1.
		Intent invite = new Intent(posted(0, "Invite", "A god invites you"));
		// An activity launched from that Intent reports that it was opened by a god invite.
		assertTrue(Robolectric.buildActivity(Unity3DAcitvity.class, invite).setup().get().IsOpenByPushMessageGodInvite());

		broadcast(push("Gift", "A gift", "{\"type\":4}"));
		Intent gift = new Intent(posted(0, "Gift", "A gift"));
		// A plain launch reports false. After that, the flag follows the latest new Intent: true
		// for the invite and false for the type 4 gift.
		ActivityController<Unity3DAcitvity> running = Robolectric.buildActivity(Unity3DAcitvity.class).setup();
		assertFalse(running.get().IsOpenByPushMessageGodInvite());
		assertTrue(running.newIntent(invite).get().IsOpenByPushMessageGodInvite());
		assertFalse(running.newIntent(gift).get().IsOpenByPushMessageGodInvite());
	}
}
