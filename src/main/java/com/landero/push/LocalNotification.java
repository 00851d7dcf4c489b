/*
 * Collects scheduled reminders in three lists (fashion, gift, meal), and each entry is a Notify
 * holding an absolute time in milliseconds. Callers set the base times first, SetRegisterTime for
 * fashion and SetLoginTime for gift, because the Add methods read them; meal entries are based on
 * the current clock. RegisterNotifications and RegisterMealNotifications then cancel the matching
 * reminders through Utils, hand only the earliest entry of each list to Utils, and save every
 * entry into the "ntf" preferences file.
 */
package com.landero.push;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.valvivik.xm.bb.Utils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;

public class LocalNotification {

	private Context context = null;
	/**
	 * Both this and loginTime start at 0, so an Add call made before the matching setter counts
	 * its days from the epoch.
	 */
	private long registerTime = 0; 

	private ArrayList<Notify> fashionNTFs = new ArrayList<Notify>();
	private ArrayList<Notify> giftNTFs = new ArrayList<Notify>();
	private ArrayList<Notify> mealNTFs = new ArrayList<Notify>();
	private long loginTime = 0;
	
	public LocalNotification(Context context) {
		 this.context = context;
	}
	
	/**
	 * Keeps the time in memory for AddFashionNotification and persists it under "time" in the
	 * "ntf" preferences.
	 */
	public void SetRegisterTime(long time){
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(time);
		Log.i("BladeBeauty", "Register at " + calendar.toString());
		
		registerTime = time;
		
		// 保存注册时间
		SharedPreferences sp = context.getSharedPreferences("ntf", Context.MODE_PRIVATE);
		SharedPreferences.Editor ed = sp.edit();
		ed.putLong("time", registerTime);
		ed.commit();
	}
	
	public void SetLoginTime(long time){
		loginTime = time;
		SharedPreferences sp = context.getSharedPreferences("ntf", Context.MODE_PRIVATE);
		SharedPreferences.Editor ed = sp.edit();
		ed.putLong("login", loginTime); 
		ed.commit();
	}
	
	/**
	 * Clears only the fashion and gift lists; meal entries stay and are registered again by the
	 * next RegisterMealNotifications.
	 */
	public void Reset(){
		fashionNTFs.clear();
		giftNTFs.clear();
	}
	
	public void AddFashionNotification(int days, String noticeTime, String title, String content){
		Log.i("BladeBeauty", "register fashion notification " + days + " " + noticeTime + " " + title + " " + content);
		Calendar calendar = Calendar.getInstance();
		// Encodes a date as year*1000 plus day of year. A day of year never exceeds 366, so a
		// later date always gives a larger number, even across a change of year.
		int today = calendar.get(Calendar.YEAR) * 1000 + calendar.get(Calendar.DAY_OF_YEAR);

		calendar.setTimeInMillis(registerTime);
		// The lenient Calendar rolls a DATE past the month end into the next month. For example,
		// day of year 40 plus 3 days gives day 43: the entry is kept if today is day 42 and
		// dropped if today is day 43.
		calendar.set(Calendar.DATE, calendar.get(Calendar.DATE) + days);
		
		// Compares whole dates (year and day of year): only a target on a later day than today is kept.
		if(today < calendar.get(Calendar.YEAR) * 1000 + calendar.get(Calendar.DAY_OF_YEAR)){
			DayTime t = GetDayTime(noticeTime);
			// Hour, minute and second are replaced, but the milliseconds of registerTime are kept.
			calendar.set(Calendar.HOUR_OF_DAY, t.hour);
			calendar.set(Calendar.MINUTE, t.minute);
			calendar.set(Calendar.SECOND, t.second);
			Notify n = new Notify();
			n.time = calendar.getTimeInMillis();
			n.title = title;
			n.content = content;
			fashionNTFs.add(n);
		}
	}
	
	public void AddGiftNotification(int days, String noticeTime, String title, String content){
		Log.i("BladeBeauty", "register gift notification" + days + " " + noticeTime + " " + title + " " + content);
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(loginTime);
		// Adds one day more than asked, so days 0 means the day after login at noticeTime; unlike
		// fashion entries, times already past are not filtered out.
		calendar.set(Calendar.DATE, calendar.get(Calendar.DATE) + days + 1);
		DayTime t = GetDayTime(noticeTime);
		calendar.set(Calendar.HOUR_OF_DAY, t.hour);
		calendar.set(Calendar.MINUTE, t.minute);
		calendar.set(Calendar.SECOND, t.second);
		Notify n = new Notify();
		n.time = calendar.getTimeInMillis();
		n.title = title;
		n.content = content;
		giftNTFs.add(n);
	}
	
	public void AddMealNotification(String noticeTime, String title, String content){
		
		Log.i("MealNotification", "register meal notification " + noticeTime + " " + title + " " + content);
		try {
			Calendar calendar = Calendar.getInstance();
			calendar.setTimeInMillis(System.currentTimeMillis());
			
			DayTime t = GetDayTime(noticeTime);
			// Both values are seconds since midnight. For "12:00:00" setTimes is 43200; at
			// 11:59:55 curTimes+10 is 43205, which is above it, so the entry moves to tomorrow.
			// Any moment within ten seconds before the target, or later, gives the next day.
			long setTimes = t.hour * 60 * 60 + t.minute * 60 + t.second;
			long curTimes = calendar.get(Calendar.HOUR_OF_DAY) * 60 * 60 + 
					         calendar.get(Calendar.MINUTE) * 60 + calendar.get(Calendar.SECOND);
			long gapTimes = 10; 
			if(curTimes + gapTimes > setTimes){
				calendar.set(Calendar.DATE, calendar.get(Calendar.DATE) + 1);
			}	
			calendar.set(Calendar.HOUR_OF_DAY, t.hour);
			calendar.set(Calendar.MINUTE, t.minute);
			calendar.set(Calendar.SECOND, t.second);
			Notify n = new Notify();
			n.time = calendar.getTimeInMillis();
			n.title = title;
			n.content = content;
			mealNTFs.add(n);
		}catch(Exception e){
		   Log.i("MealNotification", "e = " + e);
		}
	}
	
	
	/**
	 * Expects "H:M:S". Any other count of colon-separated parts, e.g. "8:30", leaves all fields
	 * zero, which means midnight, and a non-numeric part throws NumberFormatException to the
	 * caller.
	 */
	private DayTime GetDayTime(String time){
		DayTime t = new DayTime();
		String[] strs = time.split(":");
		if(strs.length == 3){
			t.hour = Integer.parseInt(strs[0]);
			t.minute = Integer.parseInt(strs[1]);
			t.second = Integer.parseInt(strs[2]);
		}
		return t;
	}
	
	public void RegisterNotifications(){
		// The cancel runs even when the list is empty, so an empty list ends with no fashion
		// reminder handed to Utils and an empty set saved.
		Utils.UnregisterFashionNotification(context);
		Notify earliest = null;
		int i;
		for (i = 0; i < fashionNTFs.size(); i++) {
			// Picks the earliest time. Only that one is handed to Utils; the rest are kept only in
			// preferences.
			if(earliest == null || earliest.time > fashionNTFs.get(i).time){
				earliest = fashionNTFs.get(i);
			}
		}
		if(earliest != null)
		    Utils.RegisterFashionNotification(context, earliest);
		// Each entry is saved as "time#title#content"; the set drops exact duplicates and keeps no
		// order.
		HashSet<String> sntfs = new HashSet<String>();
		for (i = 0; i < fashionNTFs.size(); i++) {
			Notify ntf = fashionNTFs.get(i);
			String sntf = "";
			sntf += ntf.time;
			sntf += "#";
			sntf += ntf.title;
			sntf += "#";
			sntf += ntf.content;
			sntfs.add(sntf);
		}
		SaveFashionNotifications(sntfs);
		
		// Gift entries go through the same steps and are saved under the key "gitfs".
		Utils.UnregisterGiftNotification(context);
		earliest = null;
		for (i = 0; i < giftNTFs.size(); i++) {
			if(earliest == null || earliest.time > giftNTFs.get(i).time){
				earliest = giftNTFs.get(i);
			}
		}
		if(earliest != null)
		    Utils.RegisterGiftNotification(context, earliest);
		sntfs = new HashSet<String>();
		for (i = 0; i < giftNTFs.size(); i++) {
			Notify ntf = giftNTFs.get(i);
			String sntf = "";
			sntf += ntf.time;
			sntf += "#";
			sntf += ntf.title;
			sntf += "#";
			sntf += ntf.content;
			sntfs.add(sntf);
		}
		SaveGiftNotitications(sntfs);
	}
	
	public void RegisterMealNotifications(){
		// The meal list gets the same cancel, earliest-only register and save as
		// RegisterNotifications, and is stored under "meal".
		Utils.UnregisterMealNotification(context);
		Notify earliest = null;
		int i;
		for (i = 0; i < mealNTFs.size(); i++) {
			if(earliest == null || earliest.time > mealNTFs.get(i).time){
				earliest = mealNTFs.get(i);
			}
		}
		if(earliest != null)
		    Utils.RegisterMealNotification(context, earliest);
		HashSet<String> sntfs = new HashSet<String>();
		for (i = 0; i < mealNTFs.size(); i++) {
			Notify ntf = mealNTFs.get(i);
			String sntf = "";
			sntf += ntf.time;
			sntf += "#";
			sntf += ntf.title;
			sntf += "#";
			sntf += ntf.content;
			sntfs.add(sntf);
		}
		SaveMealNotifications(sntfs);
		Log.i("MealNotification", "SaveMealNotifications success");
	}
	
	@SuppressLint("NewApi")
    private void SaveFashionNotifications(HashSet<String> ntfs){
		SharedPreferences sp = context.getSharedPreferences("ntf", Context.MODE_PRIVATE);
		SharedPreferences.Editor ed = sp.edit();
		ed.remove("fashions");
		ed.commit();

		ed.putStringSet("fashions", ntfs);
		ed.commit();
	}
	
	@SuppressLint("NewApi")
    private void SaveGiftNotitications(HashSet<String> ntfs){
		SharedPreferences sp = context.getSharedPreferences("ntf", Context.MODE_PRIVATE);
		SharedPreferences.Editor ed = sp.edit();
		ed.remove("gitfs");
		ed.commit();

		ed.putStringSet("gitfs", ntfs);
		ed.commit();
	}
	
	@SuppressLint("NewApi")
    private void SaveMealNotifications(HashSet<String> ntfs){
		SharedPreferences sp = context.getSharedPreferences("ntf", Context.MODE_PRIVATE);
		SharedPreferences.Editor ed = sp.edit();
		ed.remove("meal");
		ed.commit();

		ed.putStringSet("meal", ntfs);
		ed.commit();
	}
	
	/**
	 * All fields default to 0, and GetDayTime returns them unchanged for a malformed time.
	 */
	class DayTime{
		public int hour;
		public int minute;
		public int second;
	}
}
