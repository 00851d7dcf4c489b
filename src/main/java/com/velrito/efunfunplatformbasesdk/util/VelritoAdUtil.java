/*
 * Sends an advertising request carrying the device's machine code, repeating it hourly until the
 * server replies with success or three attempts have run. It then saves a flag in
 * SharedPreferences so that later calls skip the request. sendAdRequest makes a new
 * VelritoAdAction, registers this object as its observer and schedules AdTask on a daemon Timer.
 * AdTask and update both finish by calling stopAdTask, which cancels the timer, resets the counter
 * and saves the flag.
 */
package com.velrito.efunfunplatformbasesdk.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.velrito.core.Form;
import com.velrito.efunfunplatformbasesdk.action.VelritoAdAction;

import java.util.Observable;
import java.util.Observer;
import java.util.Timer;
import java.util.TimerTask;

public class VelritoAdUtil implements Observer {
	/**
	 * Created on the first getInstance call, so its timer, flag and context are shared by every
	 * caller.
	 */
	private static VelritoAdUtil velritoAdUtil;
	private final String tag = "VelritoAdUtil";
	private VelritoAdAction action;
	private Timer timer;
	private String VELRITO = VelritoConfig.VELRITO;
	private Context context;
	private boolean isSend;
	private static final int maxTimes = 3;
	/**
	 * Static and shared by every scheduled AdTask; only stopAdTask resets it to 0.
	 */
	private static int count = 0;
	
	public static VelritoAdUtil getInstance(){
		if (velritoAdUtil == null) {
			velritoAdUtil = new VelritoAdUtil();
		}
		return velritoAdUtil;
	}
	
	private VelritoAdUtil() {
		timer = new Timer(true);
	}

	public void sendAdRequest(final Context context){
		String machineId = VelritoSDKUtil.getMachineCode(context);
		action = new VelritoAdAction(context);
		action.addObserver(this);
		this.context = context;
		if (!isSendSuccess(context)) {
			if (timer != null) {
				// The first attempt runs at once, then every 3,600,000 ms (one hour). Once
				// stopAdTask has set the timer to null, later calls schedule nothing.
				timer.schedule(new AdTask(context, machineId), 0, 1000 * 3600);
			}
		}
	}
	
	private boolean isSendSuccess(Context context){
		SharedPreferences sp = context.getSharedPreferences(VELRITO, Context.MODE_PRIVATE);
		return sp.getBoolean("isSend", false);
	}

	class AdTask extends TimerTask{
		private Context context;
		private String machineId;
		
		public AdTask(Context context,String machineId) {
			this.context = context;
			this.machineId = machineId;
		}
		
		@Override
		public void run() {
			// Ticks at 0, 1 and 2 hours each send a request, raising count to 3. The tick at 3
			// hours finds count equal to maxTimes and stops the task.
			if (count < maxTimes) {
				count++;
				action.sendAdAction(machineId);
			} else {
				isSend = true;
				stopAdTask(context);
			}
		}
	}
	
	
	private void stopAdTask(Context context) {
		if (isSend) {
			timer.cancel();
			count = 0;
			SharedPreferences sp = context.getSharedPreferences(VELRITO, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = sp.edit();
			editor.putBoolean("isSend", true);
			editor.commit();
			timer = null;
		}
	}
	
	@Override
	public void update(Observable observable, Object data) {
		Form form = (Form)data;
		if (form.getRequestType() == VelritoConfig.VELRITO_AD_TYPE) {
			if (Integer.valueOf(form.getData().get(VelritoConfig.RES_CODE).toString()) == VelritoConfig.VELRITO_REG_SUCCESS) {
				isSend = true;
				stopAdTask(context);
			}
			
		}
		
	}


}
