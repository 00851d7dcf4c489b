/*
 * Hosts the Unity game as its activity and exposes public methods for the game to call, returning
 * most results later through UnityPlayer.UnitySendMessage to the game object named by
 * _callbackObjectName. onCreate builds the state the other methods rely on: the local notification
 * helper, the handler that shows dialogs, the VelritoFactory that the account, service and share
 * calls delegate to, and the push-invite flag read from the launch intent. Device, memory and
 * logging data come from a new SystemInfomation in each method that needs it, and are packed into
 * JSON strings. Push registration waits until both a server id and a user id are known.
 */
package com.valvivik.xm.bb;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Debug;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;

import com.landero.push.LocalNotification;
import com.tencent.android.tpush.XGIOperateCallback;
import com.tencent.android.tpush.XGPushConfig;
import com.tencent.android.tpush.XGPushManager;
import com.testin.agent.TestinAgent;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONObject;

public class Unity3DAcitvity extends UnityPlayerActivity {
    static final String TAG = "bladebeauty";
    /**
     * Message code that the dialog handler acts on; ShowAlertDialog posts its messages with this
     * value.
     */
    private final int kAlertDialogUnityRequest =1;

    /**
     * Created in onCreate. Only the two Register methods check it for null, so the other
     * notification methods need onCreate to have run first.
     */
    private LocalNotification localNotification=null;

    //添加推送参数
    private String serverId="";
    /**
     * Both ids start empty, which RegisterPush treats as not yet known; SetServerId fills them in.
     */
    private  String userId="";

    static final String _callbackObjectName = "SdkObject";
    static final String _callbackLoginMethodName = "OnLogin";
    static final String _callbackShareMethodName = "OnShare";

    /**
     * Text of the dialog about to be shown. The handler writes these fields just before
     * showAlertDialogUnityRequest reads them, and because they are static they keep whatever the
     * last handled message set.
     */
    private static String _alertDialogTitle;
    private static String _alertDialogMessage;
    private static String _alertDialogPosButtonName;
    private static String _alertDialogNegButtonName;
    /**
     * Static, so each onCreate replaces it. ShowAlertDialog can only post to it after that has
     * happened.
     */
    private static Handler _alertDialogProxy;

    /**
     * Set from the "type" extra of the launching intent or of a later one, and read by
     * IsOpenByPushMessageGodInvite.
     */
    private boolean openByPushGodInvite=false;
    private VelritoFactory velritoFactory;
    private static final int PUSH_TYPE_GOD_INVITE = 1;

    Context mContext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Kept as the context for VelritoFactory and for the intent built in ShowHttpNotice.
        mContext = this;

        TestinAgent.init(this);

        long ms = SystemClock.uptimeMillis();
        localNotification = new LocalNotification(this);

        // If the key is absent from existing meta-data, the lookup returns null rather than the
        // default, which is why the null check further down is needed.
        String crashReportUrl = getApplicationMetaData("DEFAULT_CRASH_REPORT_URL", "");

        // Shown dialogs are built inside this handler, so calls that arrive on other threads reach
        // the UI only by posting a message. Only kAlertDialogUnityRequest triggers
        // showAlertDialogUnityRequest; other values are ignored.
        _alertDialogProxy = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {
                    case kAlertDialogUnityRequest:
                        // msg.obj is the four-string array built in ShowAlertDialog, in the order
                        // title, message, positive label, negative label.
                        String[] text = (String[]) msg.obj;
                        _alertDialogTitle = text[0];
                        _alertDialogMessage = text[1];
                        _alertDialogPosButtonName = text[2];
                        _alertDialogNegButtonName = text[3];
                        showAlertDialogUnityRequest();
                        break;
                }
            }
        };

        //设置定时去更新文件
        Utils.AddRefreshNotificationAlarm(this);

        // Crash reporting is set up only for a non-empty URL. Client version and channel are both
        // passed as "undefined".
        if( (crashReportUrl != null) && (!crashReportUrl.isEmpty()) ) {
            RegisterCrashReport(crashReportUrl, "undefined", "android", "undefined");
        }

        velritoFactory = new VelritoFactory(mContext);
        // A missing extra reads as -1, so only an explicit type of 1 marks the launch as a push
        // invite.
        openByPushGodInvite = getIntent().getIntExtra("type", -1) == PUSH_TYPE_GOD_INVITE;

    }

    @Override
    protected void onStart() {
        super.onStart();
		Log.i(TAG, "bladebeauty onStart.....");
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
		Log.i(TAG, "bladebeauty onDestroy.....");
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.i(TAG, "bladebeauty onPause.....");
    }

    @Override
    protected void onResume() {
        super.onResume();

        TestinAgent.onResume(this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The activity is being reused, so the flag is refreshed from the new intent. getIntent()
        // would still return the launching intent here.
        openByPushGodInvite = intent.getIntExtra("type", -1) == PUSH_TYPE_GOD_INVITE;
    }

    /**
     * Maps the default locale to a short code: "tw" for Taiwan Chinese, "cn" for other Chinese,
     * "en" for English and "def" otherwise. The zh_TW test runs first because a zh_TW locale also
     * has the language "zh"; for example, zh_HK falls through to "cn". Any exception leaves the
     * code as "def".
     */
    public String getCurrentSystemlanguage()
    {
        String language = "def" ;
        try
        {
            Locale locale = Locale.getDefault();
            Log.i(TAG, locale.toString());
            //tw, cn, en
            if (locale.toString().contains("zh_TW"))
            {
                language = "tw";
                Log.i(TAG, "SystemLanguage:" + language);
            }
            else if (locale.getLanguage().contains("zh"))
            {
                language = "cn";
                Log.i(TAG, "SystemLanguage:" + language);
            }
            else if (locale.getLanguage().contains("en"))
            {
                language = "en";
                Log.i(TAG, "SystemLanguage:" + language);
            }
            else
            {
                language = "def";
                Log.i(TAG, "SystemLanguage:" + language);
            }
        }
        catch (Exception e)
        {
            Log.i(TAG, e.getMessage());
        }
        return language;
    }


    /**
     * Reads a string from the application's manifest meta-data. If the lookup throws, for example
     * when there is no meta-data at all, valueDefault is returned. A key missing from meta-data
     * that does exist gives null instead.
     */
    String getApplicationMetaData(String fieldName, String valueDefault)
    {
        String ret = valueDefault;
        try {
            ApplicationInfo info = this.getPackageManager().getApplicationInfo(this.getPackageName(), PackageManager.GET_META_DATA);
            ret = info.metaData.getString(fieldName);
        }
        catch (Exception e){
            Log.i(TAG, "getApplicationMetaData failed, field name:" + fieldName);
        }

        return ret;
    }
    private void RegisterCrashReport(String baseUrl, String clientVersion, String platform, String channel) {
        CrashHandler.getInstance().SetReportInfo(baseUrl, clientVersion, platform, channel);
    }

    /**
     * Hands a local APK to the system installer through ACTION_VIEW with the package-archive type.
     * A path to a missing file does nothing. NEW_TASK lets the installer start in its own task.
     */
    private void OpenApk(String apkPath)
    {
        Log.i(TAG, "OpenApk call");
        File apkFile = new File(apkPath);
        if (apkFile.exists()) {
            Intent intent = new Intent();
            //新建 Intent
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setAction(Intent.ACTION_VIEW);
            intent.setDataAndType(Uri.fromFile(apkFile), "application/vnd.android.package-archive");
            startActivity(intent);
        }
    }


    public void SendHttpPost(String url, String content)
    {
        Log.i(TAG, "SendHttpPost call");
        HttpRequest.sendPost(url, content);
    }

    /**
     * Needs onCreate to have run, since _alertDialogProxy is created only there.
     */
    public void ShowAlertDialog(
            String title,
            String content,
            String positiveButtonName,
            String negativeButtonName
    ) {
        Log.i("BladeBeauty", "ShowAlertDialog call");

        // sendMessage queues the request on the looper of the thread that ran onCreate. The dialog
        // is therefore built there and not on the calling thread. Each message carries its own
        // text, so a second call made before the first is handled keeps both.
        Message msg = new Message();
        msg.what = kAlertDialogUnityRequest;
        msg.obj = new String[] { title, content, positiveButtonName, negativeButtonName };
        _alertDialogProxy.sendMessage(msg);
    }

    public void GetDeviceInfomation()
    {
        Log.i("BladeBeauty", "GetDeviceInfomation call");
        SystemInfomation systemInfo = new SystemInfomation(this.getApplicationContext());
        String deviceId = systemInfo.getDeviceId();
        String osVersion = systemInfo.getOsVersion();
        String manufacturer = systemInfo.getManufacturer();
        String deviceModel = systemInfo.getDeviceModel();
        int coreNumbers = systemInfo.getCoreNumbers();
        int maxCoreFreq = systemInfo.getMaxCoreFreq();
        long systemMemoryTotal = systemInfo.getMemoryTotal();

        // Levels start at 1. Level 2 needs more than one core and a max frequency above 1000000.
        // Level 3 also needs a frequency above 1300000 and total memory above 1024*1024 (1048576).
        // Example: 4 cores at 1500000 with memory 2000000 give 3, and the same device with memory
        // 900000 gives 2.
        String performanceLevel = "1";
        String memoryLevel = "1";
        if ( (coreNumbers > 1) && (maxCoreFreq > 1000000) )
        {
            performanceLevel = "2";
            if ( (maxCoreFreq > 1300000) && (systemMemoryTotal > 1024*1024)) {
                performanceLevel = "3";
            }
        }

        // Memory level is 1 up to 1000000, 2 above that and below 1666666, and 3 from 1666666 up.
        // Example: 1500000 gives 2. The units are whatever SystemInfomation reports.
        if (systemMemoryTotal>1000000)
        {
            if (systemMemoryTotal<1666666)
            {
                memoryLevel ="2";
            }
            else
            {
                memoryLevel = "3";
            }
        }

        try
        {
            JSONObject json = new JSONObject();
            json.put("device_id", deviceId);
            json.put("os_version", "android."+osVersion);
            json.put("device_manufacturer", manufacturer);
            json.put("device_model", deviceModel);
            json.put("performance_level", performanceLevel);
            json.put("memory_level", memoryLevel);
            String results = json.toString();

            Log.i("BladeBeauty", "Call GetSystemInfomation, results:" + results);

            // The game receives the result as a JSON string. If building it throws, the game gets
            // no callback at all.
            UnityPlayer.UnitySendMessage(_callbackObjectName, "OnGetDeviceInfomation", results);
        }
        catch (Exception e) {
            Log.i("BladeBeauty", "GetDeviceInfomation failed, error message:" + e.getMessage());
        }
    }

    public void GetMemoryInfomation()
    {
        Log.i("BladeBeauty", "GetMemoryInfomation call");
        SystemInfomation systemInfo = new SystemInfomation(this.getApplicationContext());
        long systemMemoryTotal = systemInfo.getMemoryTotal();
        long systemMemoryFree = systemInfo.getMemoryFree();
        Debug.MemoryInfo mi = systemInfo.getAppMemoryInfo();
        // Sum of the app's Dalvik, native and other PSS, which Debug.MemoryInfo reports in
        // kilobytes.
        int applicationMemoryUse = mi.dalvikPss + mi.nativePss + mi.otherPss;

        try
        {
            JSONObject json = new JSONObject();
            json.put("sys_mem_total", systemMemoryTotal);
            json.put("sys_mem_free", systemMemoryFree);
            json.put("app_mem_use", applicationMemoryUse);
            String results = json.toString();

            Log.i("BladeBeauty", "Call GetSystemInfomation, results:" + results);

            UnityPlayer.UnitySendMessage(_callbackObjectName, "OnGetMemoryInfomation", results);
        }
        catch (Exception e) {
            Log.i("BladeBeauty", "GetMemoryInfomation failed, error message:" + e.getMessage());
        }
    }

	/**
	 * Same PSS sum as GetMemoryInfomation, but returned directly to the caller instead of sent as
	 * a message.
	 */
	public int GetApplicationMemoryUse()
	{
		SystemInfomation systemInfo = new SystemInfomation(this.getApplicationContext());
        Debug.MemoryInfo mi = systemInfo.getAppMemoryInfo();
		return mi.dalvikPss + mi.nativePss + mi.otherPss;
	}

    public void RetrieveExternalStoragePath()
    {
    	// Sends the absolute path of the primary external storage directory to the game.
    	UnityPlayer.UnitySendMessage(_callbackObjectName, "OnRetrieveExternalStoragePath", Environment.getExternalStorageDirectory().getAbsolutePath());
    }

    /**
     * Reads the static dialog fields set by the handler, so it is meant to run from handleMessage
     * right after they are written. The dialog is not cancelable, so back does not dismiss it. The
     * game hears "ok", or "cancel" when a negative label was given.
     */
    void showAlertDialogUnityRequest() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(_alertDialogTitle);
        builder.setMessage(_alertDialogMessage);
        builder.setCancelable(false);

        builder.setPositiveButton(_alertDialogPosButtonName,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        UnityPlayer.UnitySendMessage(_callbackObjectName, "OnAlertDialogCallback", "ok");
                    }
                });

		// A null or empty negative label gives a dialog with a single button.
		if ( (_alertDialogNegButtonName != null) && (!_alertDialogNegButtonName.isEmpty()) ) {
			builder.setNegativeButton(_alertDialogNegButtonName,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							UnityPlayer.UnitySendMessage(_callbackObjectName, "OnAlertDialogCallback", "cancel");
						}
					}
			);
		}

        builder.create().show();
    }


    /**
     * Returns true whatever type is passed.
     */
    public boolean IsPlatformInstalled(String type) {
        return true;
    }

    /**
     * Re-encodes image bytes as JPEG and sends the result back under the method name
     * ChangePngToJpg. picBytes must not be null, since Bytes2Bimap reads its length. Empty or
     * undecodable input gives a null Bitmap and so an empty payload.
     */
    public void ChangePngToJpg(byte[] picBytes)
    {
        byte[] reBytes = Bitmap2Bytes(Bytes2Bimap(picBytes));

        // The JPEG bytes reach the game as Base64 text.
        UnityPlayer.UnitySendMessage(_callbackObjectName, "ChangePngToJpg", Base64.encodeToString(reBytes, Base64.NO_WRAP));
    }

    // 将Bitmap转换成字节数组
    private byte[] Bitmap2Bytes(Bitmap bm) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // The image is re-encoded as JPEG at quality 50; no image gives no bytes.
        if (bm != null) {
            bm.compress(Bitmap.CompressFormat.JPEG, 50, baos);
        }
        return baos.toByteArray();
    }

    // 将字节数组转换成Bitmap
    private  Bitmap Bytes2Bimap(byte[] bytes) {
        // An empty array, or bytes that are no image, give a null Bitmap.
        if (bytes.length != 0) {
            return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        }
        else {
            return null;
        }
    }

    /*判断是否模拟器*/
    public boolean IsEmulator()
    {
        SystemInfomation systemInfo = new SystemInfomation(this.getApplicationContext());
        return systemInfo.IsEmulator();
    }

    /**
     * Acts only when the server id changes. A repeat call for the same server with a different
     * userId neither stores the new user nor re-registers push. serverName goes only to
     * velritoFactory.
     */
    public void SetServerId(String serverId,String userId,String serverName)
    {
        if(!TextUtils.equals(this.serverId, serverId))//表示选择了不同的服务器
        {
            this.serverId = serverId;
            this.userId = userId;
            //再绑定新的
            RegisterPush();
            velritoFactory.VelritoSaveServerInfo(serverId, serverName);
        }
    }


    /**
     * Binds push to the account serverId_userId; for example, server "12" and user "345" give
     * "12_345". Nothing happens while either id is still empty. The callback only logs the
     * outcome.
     */
    public void RegisterPush()
    {
        if(!"".equals(this.serverId) && !"".equals(this.userId))//两个id同时不为空，才能注册
        {
            final String account = new StringBuilder(String.valueOf(serverId)).append("_").append(userId).toString();
            XGPushManager.registerPush(getApplicationContext(), account, new XGIOperateCallback() {
                @Override
                public void onSuccess(Object data, int flag) {
                    Log.i("BladeBeauty", "registerPush onSuccess: token" + data);
                }

                @Override
                public void onFail(Object data, int errCode, String msg) {
                    Log.i("BladeBeauty", "registerPush onFail argo= " + data + ", arg1=" + errCode);
                }
            });
            XGPushConfig.enableDebug(getApplicationContext(),false);
            Log.i("BladeBeauty", "registerPush " + account);
        }

    }

    public boolean IsOpenByPushMessageGodInvite(){
        return openByPushGodInvite;
    }

    public void ResetNotificatoins() {
        localNotification.Reset();
    }

    public void AddFashionNotification(int days, String time, String title, String content){
        localNotification.AddFashionNotification(days, time, title, content);
    }

    public void AddGiftNotification(int days, String time, String title, String content) {
        localNotification.AddGiftNotification(days, time, title, content);
    }

    /**
     * Meal notifications are registered as soon as one is added. Fashion and gift notifications
     * wait for RegisterNotifications.
     */
    public void AddMealNotification(String time, String title, String content){
        Log.i("MealNotification", time + ":" + title + ":" + content);
        localNotification.AddMealNotification(time, title, content);
        RegisterMealNotifications();
    }

    void RegisterMealNotifications(){
        if(localNotification != null){
            localNotification.RegisterMealNotifications();
        }
    }

    /**
     * The login time is taken as the current time on every call, so it is refreshed whenever the
     * game reports the register time.
     */
    public void SetRegisterTime(long registerTime){
        localNotification.SetRegisterTime(registerTime);
        Calendar calendar = Calendar.getInstance();
        localNotification.SetLoginTime(calendar.getTimeInMillis());
    }

    public void RegisterNotifications() {
        if(localNotification != null) {
            localNotification.RegisterNotifications();
        }
    }

    /**
     * Collects identifiers, network type, CPU, memory and display metrics into one JSON string for
     * the game. Numbers are appended to "" so they arrive as strings. A getter that throws ends
     * the method with no callback, and the numbered log lines show how far it got.
     */
    public void GetTLogInfo()
    {
        DisplayMetrics metric = new DisplayMetrics();
        // Fills metric from the default display of this activity's window.
        this.getWindowManager().getDefaultDisplay().getMetrics(metric);

        Log.i("BladeBeauty", "Call OnGetTLogInfomation, metric :" + metric);
        SystemInfomation systemInfo = new SystemInfomation(this.getApplicationContext());


        Log.i("BladeBeauty", "Call OnGetTLogInfomation, systemInfo :" + systemInfo);

        try
         {
            JSONObject json = new JSONObject();

            json.put("provider", systemInfo.getProvidersName());
            Log.i("BladeBeauty", "Call OnGetTLogInfomation, 1");

            json.put("device_id", systemInfo.getDeviceId());
            Log.i("BladeBeauty", "Call OnGetTLogInfomation, 2");

            json.put("tel_imei", systemInfo.getTelephonyIMEI());
            Log.i("BladeBeauty", "Call OnGetTLogInfomation, 3");

            json.put("mac_id", systemInfo.getLocalMacAddress());
            Log.i("BladeBeauty", "Call OnGetTLogInfomation, 4");

            json.put("device_model", systemInfo.getModel());
            Log.i("BladeBeauty", "Call OnGetTLogInfomation, 5");

            json.put("os_version", systemInfo.getOsVersion());
            Log.i("BladeBeauty", "Call OnGetTLogInfomation, 6");

            json.put("network_type", systemInfo.GetNetworkInfo());
            Log.i("BladeBeauty", "Call OnGetTLogInfomation, 7");

            // Joins the CPU string, max core frequency and core count with "|", for example
            // cpu|1500000|4.
            String CpuInfo = systemInfo.getCpuString() +"|" +
                    systemInfo.getMaxCoreFreq() + "|" +
                    systemInfo.getCoreNumbers();
            Log.i("BladeBeauty", "Call OnGetTLogInfomation, 8");
            json.put("cpu_info", CpuInfo);

            json.put("total_memory", systemInfo.getMemoryTotal() + "");

            json.put("width_pixels", metric.widthPixels + "");
            json.put("height_pixels", metric.heightPixels + "");
            json.put("density", metric.density + "");
            json.put("density_dpi", metric.densityDpi + "");

            String results = json.toString();
            Log.i("BladeBeauty", "Call OnGetTLogInfomation, results ok :" + results);

            UnityPlayer.UnitySendMessage(_callbackObjectName, "OnGetTLogInfomation", results);

        }
        catch (Exception e) {
             Log.i("BladeBeauty", "Call OnGetTLogInfomation, results:" + e);
        }
     }
    public void ShowHttpNotice(String url)
    {
        // Opens MyWebViewClient with the URL passed in the "dfurl" extra.
        Intent intent =new Intent(mContext,MyWebViewClient.class);
        intent.putExtra("dfurl", url);
        startActivity(intent);
    }
    /**
     * This and the methods below pass straight through to velritoFactory, which is created in
     * onCreate, so they need onCreate to have run.
     */
    public void VelritoLogin()
    {
        velritoFactory.Login();
    }

    public void ChangeService()
    {
        velritoFactory.ChangeService();
    }
    public void BindGuestUser()
    {
        velritoFactory.BindGuestUser();
    }

    //游戏内置客服
    public void ServiceView(String RoleName)
    {
        velritoFactory.ServiceView(RoleName);
    }

    public  void ObvaNia(String RoleName,String roleId)
    {
        velritoFactory.ObvaNia(RoleName, roleId);
    }

    public void VelritoFBShare(String title,String caption,String description,String link,String pictureUrl)
    {
        velritoFactory.VelritoFBShare(title,caption,description,link,pictureUrl);
    }

    //判断是否是游客
    public boolean EfunfunisVisitor()
    {
        return velritoFactory.IsVisitor();
    }

    public  void  VelritoFBFansView()
    {
        velritoFactory.VelritoFBFunsView();
    }
}
