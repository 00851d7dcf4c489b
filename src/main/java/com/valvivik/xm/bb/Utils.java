/*
 * Schedules one-shot wake-up alarms that hand stored fashion, gift and meal notifications to their
 * own broadcast receivers, and reports whether this app's tasks are running or in front. Entries
 * live in the SharedPreferences file "ntf" as string sets of "time#title#content", parsed into
 * Notify objects by the Load methods. The Register and Refresh methods pick the earliest
 * qualifying entry and arm one alarm through the Register method taking a Notify. Each category's
 * PendingIntent uses request code 0 and a fixed receiver, so a new alarm replaces the category's
 * previous one and the Unregister methods can cancel it. Gift and meal refreshes also shift stored
 * times forward and write the set back.
 */
package com.valvivik.xm.bb;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningTaskInfo;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.landero.push.GiftReceiver;
import com.landero.push.MealReceiver;
import com.landero.push.NotificationReceiver;
import com.landero.push.Notify;
import com.landero.push.RefreshNotificationReceiver;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class Utils {

	/**
	 * Only the first task returned is checked, so the result is true only when that task's top
	 * activity belongs to this package; an empty list gives false.
	 */
	public static boolean isAppOnForeground(Context context) {
		ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<RunningTaskInfo> tasksInfo = activityManager.getRunningTasks(Integer.MAX_VALUE);
		if (tasksInfo.size() > 0) {
			return context.getPackageName().equals(tasksInfo.get(0).topActivity.getPackageName());
		}
		return false;
	}

	/**
	 * Every task is scanned, and either its top or its base activity belonging to this package
	 * counts; the loop stops at the first match.
	 */
	public static boolean isAppRunning(Context context) {
		ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<RunningTaskInfo> tasksInfos = activityManager.getRunningTasks(Integer.MAX_VALUE);
		boolean running = false;
		for (RunningTaskInfo info : tasksInfos) {
			if (info.topActivity.getPackageName().equals(context.getPackageName())) {
				running = true;
				break;

			} else if (info.baseActivity.getPackageName().equals(context.getPackageName())) {
				running = true;
				break;
			}
		}
		
		return running;
	}

	/**
	 * Extras are ignored when PendingIntents are matched, so the same receiver and request code 0
	 * find the alarm armed by RegisterFashionNotification.
	 */
	public static void UnregisterFashionNotification(Context context) {
		Intent intent = new Intent(context, NotificationReceiver.class);
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, 0);

		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

		alarmManager.cancel(pendingIntent);
	}

	public static void UnregisterGiftNotification(Context context) {
		Intent intent = new Intent(context, GiftReceiver.class);
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, 0);

		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

		alarmManager.cancel(pendingIntent);
	}

	public static void UnregisterMealNotification(Context context) {
		Intent intent = new Intent(context, MealReceiver.class);
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, 0);

		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

		alarmManager.cancel(pendingIntent);
	}
	
	/**
	 * FLAG_UPDATE_CURRENT refreshes the title and content extras on any matching PendingIntent,
	 * and setting an alarm with an equal PendingIntent replaces the earlier one, so at most one
	 * fashion alarm is pending.
	 */
	public static void RegisterFashionNotification(Context context, Notify ntf) {
		Log.i("BladeBeauty", "register fashion notification " + ntf.time + " " + ntf.title + " " + ntf.content);
		
		Intent intent = new Intent(context, NotificationReceiver.class);
		intent.putExtra("title", ntf.title);
		intent.putExtra("content", ntf.content);
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

		// The Calendar only turns the time into readable text for the log.
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(ntf.time);
		Log.i("BladeBeauty", c.getTime().toString());
		alarmManager.set(AlarmManager.RTC_WAKEUP, ntf.time, pendingIntent);
	}

	public static void RegisterGiftNotification(Context context, Notify ntf) {
		Log.i("BladeBeauty", "register gift notification " + ntf.time + " " + ntf.title + " " + ntf.content);
		
		Intent intent = new Intent(context, GiftReceiver.class);
		intent.putExtra("title", ntf.title);
		intent.putExtra("content", ntf.content);
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

		// The logged time is ten milliseconds later than ntf.time, which the alarm itself uses
		// unchanged.
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(ntf.time + 10);
		Log.i("BladeBeauty", c.getTime().toString());
		alarmManager.set(AlarmManager.RTC_WAKEUP, ntf.time, pendingIntent);
	}
	
	public static void RegisterMealNotification(Context context, Notify ntf) {
		Log.i("BladeBeauty", "register Meal notification " + ntf.time + " " + ntf.title + " " + ntf.content);
		
		Intent intent = new Intent(context, MealReceiver.class);
		intent.putExtra("title", ntf.title);
		intent.putExtra("content", ntf.content);
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(ntf.time + 10);
		Log.i("BladeBeauty", c.getTime().toString());
		alarmManager.set(AlarmManager.RTC_WAKEUP, ntf.time, pendingIntent);
	}
	
	/**
	 * Picks the smallest time strictly after now: with now 1000 and times 900, 1500, 1200 it arms
	 * 1200. On equal times the first one seen stays, since the comparison is strict. An empty or
	 * all-past list arms nothing and leaves any existing alarm in place.
	 */
	public static void RegisterNewFashionNotification(Context context) {
		ArrayList<Notify> ntfs = LoadFashionNotifications(context);
		Notify ntf_ = null;
		
		Calendar c = Calendar.getInstance();
		long now = c.getTimeInMillis();
		for (int i = 0; i < ntfs.size(); i++) {
			c.setTimeInMillis(ntfs.get(i).time);
			if (c.getTimeInMillis() > now) {
    			if (ntf_ == null) {
    				ntf_ = ntfs.get(i);
    			}
    			else if (ntf_.time > ntfs.get(i).time) {
    				ntf_ = ntfs.get(i);
    			}
    		}
		}
		
		if (ntf_ != null) { 
			Utils.RegisterFashionNotification(context, ntf_);
		}
	}
	
	/**
	 * Unlike RegisterNewFashionNotification, entries are judged by calendar day, and the loaded
	 * entries are not saved back.
	 */
	public static void RefreshFashionNotifications(Context context) {
		//先取消所有pending中的通知
		Utils.UnregisterFashionNotification(context);
		
		ArrayList<Notify> ntfs = LoadFashionNotifications(context);
		Notify ntf_ = null;
		
		Calendar c = Calendar.getInstance();
		// Compares whole dates (year and day of year): an entry counts only if its day is after today.
		int now = c.get(Calendar.YEAR) * 1000 + c.get(Calendar.DAY_OF_YEAR);
		
		for (int i = 0; i < ntfs.size(); i++) {
			c.setTimeInMillis(ntfs.get(i).time);
			// DAY_OF_YEAR never exceeds 366, so year times 1000 keeps keys ordered: with today at
			// year Y day 45, an entry later today gives the same key and is skipped, while one on
			// day 46 qualifies.
			if (c.get(Calendar.YEAR) * 1000 + c.get(Calendar.DAY_OF_YEAR) > now) {
    			if (ntf_ == null) {
    				ntf_ = ntfs.get(i);
    			}
    			else if (ntf_.time > ntfs.get(i).time) {
    				ntf_ = ntfs.get(i);
    			}
    		}
		}
		
		if (ntf_ != null) { 
			Utils.RegisterFashionNotification(context, ntf_);
		}
	}
	
	public static void RegisterNewGiftNotification(Context context) {
		ArrayList<Notify> ntfs = LoadGiftNotifications(context);
		Notify ntf_ = null;
		
		Calendar c = Calendar.getInstance();
		long now = c.getTimeInMillis();
		for (int i = 0; i < ntfs.size(); i++) {
			c.setTimeInMillis(ntfs.get(i).time);
			if (c.getTimeInMillis() > now) {
    			if (ntf_ == null) {
    				ntf_ = ntfs.get(i);
    			}
    			else if (ntf_.time > ntfs.get(i).time) {
    				ntf_ = ntfs.get(i);
    			}
    		}
		}
		
		if (ntf_ != null) { 
			Utils.RegisterGiftNotification(context, ntf_);
		}
	}
	
		/**
		 * Each call moves every stored gift entry forward one day, past or future, then arms the
		 * earliest whose new day is after today and saves all shifted entries.
		 */
		public static void RefreshGiftNotification(Context context) {
			//先取消所有pending中的通知
			Utils.UnregisterGiftNotification(context);
			
			ArrayList<Notify> ntfs = LoadGiftNotifications(context);
			Notify ntf_ = null;
			
			Calendar c = Calendar.getInstance();
			int now = c.get(Calendar.YEAR) * 1000 + c.get(Calendar.DAY_OF_YEAR);
			
			for (int i = 0; i < ntfs.size(); i++) {
				c.setTimeInMillis(ntfs.get(i).time);
				// Calendar is lenient by default, so day 31 plus one rolls into day 1 of the next
				// month, keeping the time of day.
				c.set(Calendar.DAY_OF_MONTH, c.get(Calendar.DAY_OF_MONTH) + 1);
				// The loaded Notify is changed in place so the save below writes the shifted time.
				ntfs.get(i).time = c.getTimeInMillis();
				
				if (c.get(Calendar.YEAR) * 1000 + c.get(Calendar.DAY_OF_YEAR) > now) {
	    			if (ntf_ == null) {
	    				ntf_ = ntfs.get(i);
	    			}
	    			else if (ntf_.time > ntfs.get(i).time) {
	    				ntf_ = ntfs.get(i);
	    			}
	    		}
			}
			
			if (ntf_ != null) { 
				Utils.RegisterGiftNotification(context, ntf_);
			}
			
			//保存时间加一天后的通知
			HashSet<String> sntfs = new HashSet<String>();
			for (int i = 0; i < ntfs.size(); i++) {
				Notify ntf = ntfs.get(i);
				String sntf = "";
				sntf += ntf.time;
				sntf += "#";
				sntf += ntf.title;
				sntf += "#";
				sntf += ntf.content;
				
				sntfs.add(sntf);
			}
			
			SaveGiftNotitications(context, sntfs);
		}
	
	/**
	 * Overload of RegisterMealNotification(Context, Notify), using the same earliest-future
	 * selection as the other RegisterNew methods.
	 */
	public static void RegisterMealNotification(Context context) {
		ArrayList<Notify> ntfs = LoadMealNotifications(context);
		Notify ntf_ = null;
		
		Calendar c = Calendar.getInstance();
		long now = c.getTimeInMillis();
		for (int i = 0; i < ntfs.size(); i++) {
			c.setTimeInMillis(ntfs.get(i).time);
			if (c.getTimeInMillis() > now) {
    			if (ntf_ == null) {
    				ntf_ = ntfs.get(i);
    			}
    			else if (ntf_.time > ntfs.get(i).time) {
    				ntf_ = ntfs.get(i);
    			}
    		}
		}
		
		if (ntf_ != null) { 
			Utils.RegisterMealNotification(context, ntf_);
		}
	}
	
	/**
	 * Only entries at or before now move forward, a day at a time until they are ahead of now, so
	 * an entry missed for several days keeps its time of day and is never armed in the past.
	 */
	public static void RefreshMealNotification(Context context) {
		//先取消所有pending中的通知
		Utils.UnregisterMealNotification(context);
		
		ArrayList<Notify> ntfs = LoadMealNotifications(context);
		Notify ntf_ = null;
		
		Calendar c = Calendar.getInstance();
		long nowTime = c.getTimeInMillis();
		
		//时间过了就叫他+1
		for (int i = 0; i < ntfs.size(); i++) {
			// With an entry at 08:00 two days ago and now 10:00 today, it steps to yesterday
			// 08:00, then today 08:00 (still not after now), then tomorrow 08:00 and stops.
			while(ntfs.get(i).time <= nowTime)
			{
				c.setTimeInMillis(ntfs.get(i).time);
				c.set(Calendar.DAY_OF_MONTH, c.get(Calendar.DAY_OF_MONTH) + 1);
				ntfs.get(i).time = c.getTimeInMillis();
			}
		}
		
		// After shifting, every entry is after now, so no time filter is needed and any non-empty
		// list arms one alarm.
		for (int i = 0; i < ntfs.size(); i++) {
			
			if (ntf_ == null) {
				ntf_ = ntfs.get(i);
			}
			else if (ntf_.time > ntfs.get(i).time) {
				ntf_ = ntfs.get(i);
			}
    		
		}
		
		if (ntf_ != null) { 
			Utils.RegisterMealNotification(context, ntf_);
		}
		
		//保存时间加一天后的通知
		HashSet<String> sntfs = new HashSet<String>();
		for (int i = 0; i < ntfs.size(); i++) {
			Notify ntf = ntfs.get(i);
			String sntf = "";
			sntf += ntf.time;
			sntf += "#";
			sntf += ntf.title;
			sntf += "#";
			sntf += ntf.content;
			
			sntfs.add(sntf);
		}
		
		SaveMealNotitications(context, sntfs);
	}
	
	/**
	 * Writes under the key "gitfs", which LoadGiftNotifications reads, so both spellings must stay
	 * matched. Clearing the key and then putting the set are two separate synchronous commits.
	 */
	@SuppressLint("NewApi")
	private static void SaveGiftNotitications(Context context, HashSet<String> ntfs) {
		SharedPreferences sp = context.getSharedPreferences("ntf", Context.MODE_PRIVATE);
		SharedPreferences.Editor ed = sp.edit();
		ed.remove("gitfs");
		ed.commit();
		ed.putStringSet("gitfs", ntfs);
		ed.commit();
	}
	
	/**
	 * Same two-step write as SaveGiftNotitications, under the key "meal" read by
	 * LoadMealNotifications.
	 */
	@SuppressLint("NewApi")
	private static void SaveMealNotitications(Context context, HashSet<String> ntfs) {
		
		SharedPreferences sp = context.getSharedPreferences("ntf", Context.MODE_PRIVATE);
		SharedPreferences.Editor ed = sp.edit();
		ed.remove("meal");
		ed.commit();
		ed.putStringSet("meal", ntfs);
		ed.commit();
		
	}
	
	/**
	 * A missing key returns the empty default set and so an empty list. split drops trailing empty
	 * strings, so an entry with empty content has two fields and is skipped, as is any other count
	 * but three. A non-numeric time makes Long.parseLong throw. List order follows set iteration,
	 * so callers select by time, not position.
	 */
	@SuppressLint("NewApi")
	public static ArrayList<Notify> LoadFashionNotifications(Context context) {
		ArrayList<Notify> ntfs = new ArrayList<Notify>();
		
		SharedPreferences sp = context.getSharedPreferences("ntf", Context.MODE_PRIVATE);
		Set<String> sntfs = new HashSet<String>();
		sntfs = sp.getStringSet("fashions", sntfs);
		
		if (sntfs.size() <= 0) {
    		return ntfs;
    	}
    			
    	String[] entries = sntfs.toArray(new String[sntfs.size()]);
    	for (int i = 0; i < entries.length; i++) {
    		String[] fields = entries[i].split("#");
    		if (fields.length == 3) {
    			Notify ntf = new Notify();
    			ntf.time = Long.parseLong(fields[0]);
    			ntf.title = fields[1];
    			ntf.content = fields[2];
    			ntfs.add(ntf);
    		}
    	}
    	
		return ntfs;
	}
	
	/**
	 * Same parsing as LoadFashionNotifications, reading the key "gitfs".
	 */
	@SuppressLint("NewApi")
	public static ArrayList<Notify> LoadGiftNotifications(Context context) {
		ArrayList<Notify> ntfs = new ArrayList<Notify>();
		
		SharedPreferences sp = context.getSharedPreferences("ntf", Context.MODE_PRIVATE);
		Set<String> sntfs = new HashSet<String>();
		sntfs = sp.getStringSet("gitfs", sntfs);
		
		if (sntfs.size() <= 0) {
    		return ntfs;
    	}
    			
    	String[] entries = sntfs.toArray(new String[sntfs.size()]);
    	for (int i = 0; i < entries.length; i++) {
    		String[] fields = entries[i].split("#");
    		if (fields.length == 3) {
    			Notify ntf = new Notify();
    			ntf.time = Long.parseLong(fields[0]);
    			ntf.title = fields[1];
    			ntf.content = fields[2];
    			ntfs.add(ntf);
    		}
    	}
    	
		return ntfs;
	}
	
		/**
		 * Same parsing as LoadFashionNotifications, reading the key "meal".
		 */
		@SuppressLint("NewApi")
		public static ArrayList<Notify> LoadMealNotifications(Context context) {
			ArrayList<Notify> ntfs = new ArrayList<Notify>();
			
			SharedPreferences sp = context.getSharedPreferences("ntf", Context.MODE_PRIVATE);
			Set<String> sntfs = new HashSet<String>();
			sntfs = sp.getStringSet("meal", sntfs);
			
			if (sntfs.size() <= 0) {
	    		return ntfs;
	    	}
	    			
	    	String[] entries = sntfs.toArray(new String[sntfs.size()]);
	    	for (int i = 0; i < entries.length; i++) {
	    		String[] fields = entries[i].split("#");
	    		if (fields.length == 3) {
	    			Notify ntf = new Notify();
	    			ntf.time = Long.parseLong(fields[0]);
	    			ntf.title = fields[1];
	    			ntf.content = fields[2];
	    			ntfs.add(ntf);
	    		}
	    	}
	    	
			return ntfs;
		}
		
		/**
		 * Arms a single, non-repeating alarm for RefreshNotificationReceiver. Calling again
		 * replaces it, because the PendingIntent matches on receiver and request code 0.
		 */
		public static void AddRefreshNotificationAlarm(Context context) {
			Intent intent = new Intent(context, RefreshNotificationReceiver.class);
			PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

			AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			
			// Schedule for 00:10 of the next day
			Calendar c = Calendar.getInstance();
			// The day is advanced before the time fields are set, and lenient rollover carries the
			// last day of a month or year into the next one.
			c.set(Calendar.DAY_OF_MONTH, c.get(Calendar.DAY_OF_MONTH) + 1);
			c.set(Calendar.MINUTE, 10);
			c.set(Calendar.SECOND, 0);
			c.set(Calendar.MILLISECOND, 0);
			c.set(Calendar.HOUR_OF_DAY, 0);
			alarmManager.set(AlarmManager.RTC_WAKEUP, c.getTimeInMillis(), pendingIntent);
		}
}
