/*
 * Writes images to external storage and builds picture cards by drawing rendered text onto a
 * template bitmap. drawRect turns HTML text into a bitmap by laying out an off-screen TextView and
 * taking its drawing cache. saveIdRecoveryBitmap and saveVelritoCountBitmap place such pieces on a
 * copy of the template, at positions scaled from a 720×1280 layout, and pass the result to
 * saveBitmap. saveBitmap returns a path relative to the storage root, or NO_SDCARD or
 * HAS_EXCEPTION instead, so callers must check for those markers.
 */
package com.velrito.efunfunplatformbasesdk.util;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.text.Html;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View.MeasureSpec;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

public class VelritoBitmapUtil {

	/**
	 * saveBitmap returns one of these two marker strings in place of a path: this one when any
	 * step throws, NO_SDCARD when storage is not mounted.
	 */
	public static final String HAS_EXCEPTION = "has_exception";
	public static final String NO_SDCARD = "no_sd_card";
	public static boolean hasSDCard() {
		return Environment.MEDIA_MOUNTED.equals(Environment
				.getExternalStorageState());
	}

	public static String getSdCardPath() {
		String filePath = "";
		if (hasSDCard()) {
			filePath = Environment.getExternalStorageDirectory().getPath();
		}
		return filePath;
	}

	public static String saveBitmap(Bitmap bitmap, Context activity) {
		return saveBitmap(bitmap, "", activity);
	}

	public static String saveBitmap(Bitmap bitmap,
			String dir, Context activity) {
		// Supplies the default file name. The two-argument form also passes an empty dir, so its
		// file lands directly in the storage root.
		return saveBitmap(bitmap, dir, "velrito_uid_recovery.png", activity);
	}
	
	public static String saveBitmap(Bitmap bitmap,
			String dir, String fileName, Context activity) {
		String imgPath = "";
		try {
			if (hasSDCard()) {
				String sdCardPath = Environment.getExternalStorageDirectory()
						.getPath();
				
			    String pathStr = sdCardPath + dir+"/";
			    imgPath = pathStr+fileName;
			    
			    //在手机内存中保存一份游戏名称文件
			    FileUtil.writeFile(sdCardPath+dir, "game_name_file.db",
			    		activity.getString(activity.getResources().getIdentifier("game_name", "string", activity.getPackageName())));
			    
			    // mkdirs creates every missing parent folder, e.g. both velrito and BB for dir
			    // /velrito/BB.
			    File imgPathFile = new File(pathStr);
			    if(!imgPathFile.exists()){
			    	imgPathFile.mkdirs();
			    }
			    
			    File file = new File(imgPath);
			    
			    if(!file.exists()){
			    	file.createNewFile();
			    }
				FileOutputStream fos = new FileOutputStream(file);
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
				// The bitmap is recycled right after compressing, so callers must not draw or
				// reuse the bitmap they passed in.
				bitmap.recycle();
				
				Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
				Uri uri = Uri.fromFile(file);
				intent.setData(uri);
				activity.sendBroadcast(intent);
				fos.flush();
				if(fos != null){
					fos.close();
				}
				// On success the result is relative to the storage root: dir /velrito/BB with the
				// default name gives /velrito/BB/velrito_uid_recovery.png.
				imgPath = dir+"/"+fileName;
			} else {
				imgPath = NO_SDCARD;
			}
		} catch (Exception e) {
			VelritoLog.e("Exception", e.toString());
			imgPath = HAS_EXCEPTION;
		}
		return imgPath;
	}

	/**
	 * 加载本地图片
	 */
	 public static Bitmap getLocalBitmap(String url) {
		 Bitmap bitmap = null;
		 // Any failure, such as a missing file, yields null instead of an exception.
		 try {
			 FileInputStream fis = new FileInputStream(new File(url));
			 BitmapDrawable bd = new BitmapDrawable(fis);
			 bitmap = bd.getBitmap();
			 if(fis != null){
				 fis.close();
			 }
		 } catch (Exception e) {
			 e.printStackTrace();
			 bitmap = null;
		 }

		 return bitmap;
	 }

	 public static Bitmap drawRect(Context activity, String text, int width, int height, int backColor, float size) {
		TextView tv = new TextView(activity);
		int textColor = Color.BLACK;
		int gravity = Gravity.CENTER;
		// Text that contains the app's game_name string is drawn white and left-aligned; all other
		// text is black and centred.
		if(text.contains(activity.getString(activity.getResources().getIdentifier("game_name", "string", activity.getPackageName())))){
			textColor = Color.WHITE;
			gravity = Gravity.LEFT;
		}
		tv.setText(Html.fromHtml(text));
		tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
		tv.setDrawingCacheEnabled(true);
		// Both dimensions use EXACTLY, so the cached bitmap is width by height pixels whatever the
		// text length.
		tv.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
		tv.layout(0, 0, tv.getMeasuredWidth(), tv.getMeasuredHeight());
		tv.setBackgroundColor(backColor);
		tv.setTextColor(textColor);
		tv.setGravity(gravity);
		tv.buildDrawingCache();
		// Returns the view's drawing cache, which the callers here recycle once it has been drawn.
		return tv.getDrawingCache();
	}
	
	public static String saveIdRecoveryBitmap(Context activity,Bitmap srcBitmap, String uid, String recovery){
		Bitmap nBitmap = Bitmap.createBitmap(srcBitmap.getWidth(),  
				srcBitmap.getHeight(), Config.RGB_565); 
		
		Canvas canvas = new Canvas(nBitmap); 
		canvas.drawBitmap(srcBitmap, 0, 0, null);
		
		String Game_name_notice_1 = getResString(activity,"eff_find_back_gamename_notice1");
		String Game_name_notice_2 = getResString(activity,"eff_find_back_gamename_notice2");
		
		// The font tag gives the game name its own black colour span, which overrides the white
		// that drawRect picks for text containing that name.
		String gameName = Game_name_notice_1+"<font color=\"#000000\">"
				+getResString(activity,"game_name")+"</font>"+Game_name_notice_2;
		String path = "/velrito/BB";
		
		int width = 720;
		int uidBitmapWidth = 610;
		int uidBitmapHeight = 60;
		int gameNameBitmapWidth = 610;
		int gameNameBitmapHeight = 60;
		int uidBitmapX = 60;
		int uidBitmapY = 460;
		int recoveryBitmapY = 696;
		int gameNameBitmapY = 470;
		int backColor = Color.WHITE;
		
		// Each size is computed with integers and divided before it becomes a float, so fractions
		// are dropped: for a 1000-pixel-wide template, 1000*25/360 gives 69, not 69.44.
		float gameNameSize = srcBitmap.getWidth()*26 / width;
		float textSize = srcBitmap.getWidth()*25 / 360;
		// Boxes scale from the reference layout: for a 1080×1920 template the uid box is
		// 1080*610/720 = 915 by 1920*60/1280 = 90 pixels.
		Bitmap uidBitmap = drawRect(activity, uid, srcBitmap.getWidth()*uidBitmapWidth / 720, 
				srcBitmap.getHeight()*uidBitmapHeight / 1280, backColor, textSize);
		Bitmap recoveryBitmap = drawRect(activity, recovery, srcBitmap.getWidth()*uidBitmapWidth / width, 
				srcBitmap.getHeight()*gameNameBitmapHeight/ 1280,  backColor, textSize);
		// A background colour of 0 is fully transparent, so only the text covers the template
		// behind it.
		Bitmap gameNameBitmap = drawRect(activity, gameName, srcBitmap.getWidth()*gameNameBitmapWidth / width,
				srcBitmap.getHeight()*gameNameBitmapHeight / 1280, 0, gameNameSize);
		
		canvas.drawBitmap(uidBitmap, canvas.getWidth()*uidBitmapX/720, canvas.getHeight()*uidBitmapY/1280, null);
		canvas.drawBitmap(recoveryBitmap, canvas.getWidth()*uidBitmapX/720, canvas.getHeight()*recoveryBitmapY/1280, null);
		// Unlike the other two pieces, this y offset divides by 640. A 1920-high template puts
		// this piece at 1920*470/640 = 1410, below the recovery piece at 1044.
		canvas.drawBitmap(gameNameBitmap, canvas.getWidth()*uidBitmapX/720, canvas.getHeight()*gameNameBitmapY/640, null);
		
		canvas.save(Canvas.ALL_SAVE_FLAG);
		canvas.restore();
		uidBitmap.recycle();
		recoveryBitmap.recycle();
		gameNameBitmap.recycle();
		// Always saved under the default name, so each call replaces the previous card.
		return saveBitmap(nBitmap,path,activity);  
	}
	
	
	public static String saveVelritoCountBitmap(Context activity,Bitmap srcBitmap, String account){
		Bitmap nBitmap = Bitmap.createBitmap(srcBitmap.getWidth(),  
				srcBitmap.getHeight(), Config.RGB_565); 
		
		Canvas canvas = new Canvas(nBitmap); 
		canvas.drawBitmap(srcBitmap, 0, 0, null);
		
		String Findback_gamename_notice_1 = getResString(activity,"eff_find_back_gamename_account_notice1");
		String Findback_gamename_notice_2 = getResString(activity,"eff_find_back_gamename_account_notice2");
		
		String gameName = Findback_gamename_notice_1+"<font color=\"#000000\">"
				+getResString(activity,"game_name")+"</font>"+Findback_gamename_notice_2;
		String path = "/velrito/BB";
		
		int width = 720;
		int accountBitmapWidth = 610;
		int accountBitmapHeight = 60;
		int gameNameBitmapWidth = 610;
		int gameNameBitmapHeight = 90;
		int accountBitmapX = 60;
		int accountBitmapY = 540;
		int gameNameBitmapX = 60;
		int gameNameBitmapY = 770;
		int backColor = Color.WHITE;
		
		// For a 1080-wide template the account text is 1080*19/360 = 57 px and the game name text
		// is 1080*30/720 = 45 px.
		float accountSize = srcBitmap.getWidth()*19 / 360;
		float gameNameSize = srcBitmap.getWidth()*30 / width;
		
		Bitmap accountBitmap = drawRect(activity, account, srcBitmap.getWidth()*accountBitmapWidth / 720, 
				srcBitmap.getHeight()*accountBitmapHeight / 1280, backColor, accountSize);
		
		Bitmap gameNameBitmap = drawRect(activity, gameName, srcBitmap.getWidth()*gameNameBitmapWidth / width,
				srcBitmap.getHeight()*gameNameBitmapHeight / 1280, 0, gameNameSize);
		
		canvas.drawBitmap(accountBitmap, canvas.getWidth()*accountBitmapX/720, canvas.getHeight()*accountBitmapY/1280, null);
		canvas.drawBitmap(gameNameBitmap, canvas.getWidth()*gameNameBitmapX/720, canvas.getHeight()*gameNameBitmapY/1280, null);
		canvas.save(Canvas.ALL_SAVE_FLAG);
		canvas.restore();
		
		accountBitmap.recycle();
		gameNameBitmap.recycle();
		// The account is part of the file name, so account abc gives velrito_abc.png and different
		// accounts keep separate files.
		return saveBitmap(nBitmap,path,"velrito_"+account+".png",activity);  
	}

	private static String getResString(Context activity,String name){
		// Looks the string up by resource name in the app's own package. getIdentifier returns 0
		// for an unknown name, and getString then throws.
		return activity.getString(activity.getResources().getIdentifier(name, "string",activity.getPackageName()));
	}

}
