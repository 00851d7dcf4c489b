/*
 * Shows a grid of in-app items and runs the purchase flow for them through an ObvaNiaUtil billing
 * helper, with a server that issues order ids and records purchases. After the helper's setup, it
 * first looks up purchases the user already owns and re-sends each one to the server as a
 * supplement request, then consumes it. A tap on a grid cell asks the server for an order id,
 * starts the purchase with that id as a Base64 payload, checks the payload on return, posts the
 * purchase to the server and then consumes it. The loading dialog, eff_orderId, currentPostion and
 * the supplement counters are shared by these steps. Results from worker threads reach the UI
 * through the main-looper handler.
 */
package com.obvania.efunfunpaysdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnClickListener;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.AsyncTask.Status;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.appsflyer.AppsFlyerLib;
import com.velrito.efunfunplatformbasesdk.util.VelritoLog;
import com.velrito.trade.util.AndroidHttpAccess;
import com.velrito.trade.util.Base64DecoderException;
import com.velrito.trade.util.VelritoBase64;
import com.velrito.trade.util.VelritoInventory;
import com.velrito.trade.util.ObvaNiaException;
import com.velrito.trade.util.ObvaNiaResult;
import com.velrito.trade.util.ObvaNiaUtil;
import com.velrito.trade.util.ObvaNiaUtil.OnConsumeFinishedListener;
import com.velrito.trade.util.VelritoPurchase;
import com.velrito.trade.util.MD5;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class VelritoGooglePayActivity extends Activity{
	
	private static final String TAG = "ObvaNiaActivity";
	private ObvaNiaUtil mHelper;
	private LinearLayout payBodyLayout;
	private RelativeLayout payListLayout;
	private GridView listView;
	private ObvaNiaAdapter_new adapter;
	private ProgressDialog mLoading;
	private RelativeLayout headLayout;
	private TextView roleText, serverText,promptText;
	private String roleName,serverName,roleId;
	
	/**
	 * Used as the map keys of every request body built by setBodyParams.
	 */
	private String mAuthorization = "authorization";
	private String mToken = "token";
	private WindowManager wm;
	
	/**
	 * coin_skus, coin_price and money_item come from resource arrays in initArray and are matched
	 * by index; product_item is built later from the sku details in setDisplaySKU.
	 */
	private String[] coin_skus = null,
					 coin_price = null, product_item = null,money_item = null 
					 ;
	
	//当前点击的位置
	private int currentPostion = -1;
	protected Button velritoClose;
	private CoinRequestTask coinRequestTask;
	private OrdersRequestTask ordersRequestTask;
	
	//orderId
	private String eff_orderId;
	
	/**
	 * Filled from the intent extras in onCreate and concatenated into every token, signature and
	 * authorization string; a missing extra is null, which Java string concatenation turns into
	 * the text "null".
	 */
	private String sv = "",uid = "",gameCode = "";
	
	/**
	 * These three values are compared with the "code" field of the server's JSON replies: order
	 * creation, purchase posting and supplement posting.
	 */
	private String order_success_code = "2000";
	private String	trade_success_code = "3000";
	private String supple_success_code = "3001";
	/**
	 * Passed to launchPurchaseFlow so that onActivityResult can hand the matching result back to
	 * the helper.
	 */
	private final int request_code = 10000;
	/**
	 * Given to a SupplementOrdersRequestTask started by a tap, so its outcome is shown as one
	 * toast instead of being added to the automatic batch totals.
	 */
	private final int click_supple = 99;
	

	/**
	 * Message codes for the handler; every code except IAB_SETUP_FINSHED dismisses the loading
	 * dialog before it is handled.
	 */
	private static final int DISS_FINISH = 200;
	private static final int DISS_NO_SKU = 201;
	private static final int DISS = 202;
	private static final int DISS_EXCPTION = 203;
	private static final int DISS_NO_INVENTORY = 204;
	private static final int DISS_TRY_EXCPTION = 205;
	private static final int FAIL = -10;
	private static final int IAB_SETUP_FINSHED = 300;
	/**
	 * Number of purchases in the current automatic supplement batch; the success and failure
	 * counters are compared with it to detect the last reply.
	 */
	private int  inventorySize;
	private int supplementSuccessSize = 0;
	private int currentFailtSize = 0;
	
	/**
	 * Collects the product names of failed supplements, and the next buffer the successful ones,
	 * until the batch is complete.
	 */
	private StringBuffer supplementFailMessage = new StringBuffer();
	private  StringBuffer supplementSucceedMessage = new StringBuffer();
	
	/**
	 * The order matters here: findView sets wm, which getScreenWidth and getScreenHeight need, and
	 * it creates mLoading before showLoading and setOnDismissListener use it.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// The layout, like every other resource here, is looked up by name through getIdentifier
		// rather than through a generated R field.
		this.setContentView(this.getVelritoResId("velrito_googlepaypage", "layout"));
		
		sv = this.getIntent().getStringExtra("sv");
		uid = this.getIntent().getStringExtra("uid");
		gameCode = this.getIntent().getStringExtra("gameCode");
		serverName = this.getIntent().getStringExtra("serverName");
		roleName = this.getIntent().getStringExtra("roleName");
		roleId = this.getIntent().getStringExtra("rid");
		
		initArray();
		findView();
		VelritoLog.e("getResources", "orientation = "+this.getRequestedOrientation());
		//初始化View的布局参数
		if (getScreenWidth() > getScreenHeight()) {
			// A display wider than it is tall gets the landscape fractions; otherwise the portrait
			// fractions are used.
			setLandscapeParams();
		} else {
			setPortraitParams();
		}
		
		//创建帮助对象
		mHelper = new ObvaNiaUtil(this);
		
		mHelper.enableDebugLogging(true);
		//初始化  setup
		VelritoLog.e(TAG, "Starting setup.");
		// The dialog stays up through setup; the handler or the inventory listener dismisses it
		// later.
		showLoading();
		mHelper.startSetup(new ObvaNiaUtil.OnIabSetupFinishedListener() {
			public void onIabSetupFinished(ObvaNiaResult result) {
				VelritoLog.e(TAG, "Setup finished.");
				
				boolean isSuccess = result.isSuccess();
				
				// A failed setup posts DISS_FINISH, which shows an alert whose button closes the
				// activity.
				if(!isSuccess){
					handler.sendEmptyMessage(DISS_FINISH);
					return;
				}
	            
				// IAB is fully set up. Now, let's get an inventory of stuff we own.
	            VelritoLog.e(TAG, "Setup successful. Querying inventory.");
	            
	            // The product names must exist before initListView builds the adapter from them.
	            setDisplaySKU();
	            
	            initListView();
	            // IAB_SETUP_FINSHED is the one message that keeps the dialog open, because it
	            // starts the inventory query whose listener dismisses it.
	            handler.sendEmptyMessage(IAB_SETUP_FINSHED);
			}
		});
		
		
		// Dismissing the dialog resets currentPostion to -1 and cancels an unfinished order
		// request. OrdersRequestTask.onPostExecute only launches a purchase while the dialog is
		// showing and currentPostion is not -1, so a dismissal during the request drops that
		// purchase.
		mLoading.setOnDismissListener(new OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				currentPostion = -1;
				
				if(null!=ordersRequestTask&&ordersRequestTask.getStatus()!=Status.FINISHED){
					ordersRequestTask.cancel(true);
				}
				
			}
		});
	}
	
	/**
	 * Returns the first run of digits in content, or "" if there is none; for example,
	 * "gold_60_pack" gives "60". The loop body returns on the first match, so the loop runs at
	 * most once.
	 */
	private String getNumbers(String content) {  
		Pattern pattern = Pattern.compile("\\d+");  
		Matcher matcher = pattern.matcher(content);  
		while (matcher.find()) {  
			return matcher.group(0);  
		}  
		return "";  
	}
	
	/**
	 * Orders the strings by the first digit run found anywhere in each one. For example, ["x100",
	 * "y30"] gives the numbers [100, 30], which sort to [30, 100], and the result is ["y30",
	 * "x100"]. A null or empty list gives null.
	 */
	private List<String> sort(List<String> src){
		if(null==src||0==src.size())
			return null;
		int[] skuNumbers=new int[src.size()];
		for(int j=0;j<src.size();j++)
	    {
	    	// A string with no digits leaves its slot at the int default of 0.
	    	if(getNumbers(src.get(j))!=null && !"".equals(getNumbers(src.get(j)))  )
	    	skuNumbers[j]=Integer.valueOf(getNumbers(src.get(j)));
	    }
        java.util.Arrays.sort(skuNumbers);
	    for(int item:skuNumbers)
	    {
             // Writes each sorted number to standard output.
             System.out.println(item);
	    }
	    List<String> newList= new ArrayList<String>();
	    // For each sorted number, every source string whose number matches is appended, which
	    // rebuilds the list in ascending numeric order.
	    for(int i=0;i<skuNumbers.length;i++){  
			    for(int j=0;j<src.size();j++){  
				    	if(Integer.valueOf(getNumbers(src.get(j)))==skuNumbers[i])  
				    	newList.add(src.get(j));  
			    }  
		}
	    return newList;
	}
	
	/**
	 * Asks the helper for the details of every sku in coin_skus, sorts them, moves the entry whose
	 * productId matches the mooth_card string to the front, and turns each title into a display
	 * name in product_item.
	 */
	private  void setDisplaySKU(){
		
		ArrayList<String> skus = new ArrayList<String>();
        if(coin_skus!=null&&coin_skus.length>0){
				
			for (String string : coin_skus) {
				skus.add(string);
			}
		}
        
        try {
			List<String> skuDetail = mHelper.getAllSkuDetail(skus);
			
			skuDetail = sort(skuDetail);
			
			if(skuDetail!=null&&skuDetail.size()>0){
				
	         	String moothCardId = getString(getResources().getIdentifier("mooth_card", "string", getPackageName()));
	         	
	         	String moothDetail = null;
	         	
	         	// The loop stops on the matching productId; if none matches, moothDetail is left
	         	// holding the last entry, and that entry is the one moved to the front.
	         	for (String detail : skuDetail) {
	         		moothDetail = detail;
					JSONObject o = new JSONObject(detail);
					if(moothCardId.equals(o.optString("productId")))
						break;
				}
	     
	         	// remove and then add at index 0 moves the chosen entry to the front without
	         	// duplicating it.
	         	skuDetail.remove(moothDetail);
	         	skuDetail.add(0, moothDetail);
	         	 
	         	product_item = new String[skuDetail.size()];
	         	
				for (int i = 0; i < skuDetail.size(); i++) {
					JSONObject o = new JSONObject(skuDetail.get(i));
					// Keeps the title text before the first "("; for example, "100 Coins (App)"
					// becomes "100 Coins " with its trailing space.
					product_item[i] = o.optString("title").substring(0,o.optString("title").indexOf("("));
				}
				 
			}else{
				// No sku details: an alert is shown, and its button closes the activity.
				alert(getString(this.getVelritoResId("eff_not_sku")), new OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						finish();
					} 
				});
			}
		} catch (RemoteException e) {
			// A remote or JSON error posts DISS_NO_SKU, which shows a toast and closes the
			// activity.
			e.printStackTrace();
			handler.sendEmptyMessage(DISS_NO_SKU);
		} catch (JSONException e) {
			e.printStackTrace();
			handler.sendEmptyMessage(DISS_NO_SKU);
		}
		
        
	}
	
	//初始化适配器
	private void initListView() {
		// The grid is only filled when both product_item and money_item have entries; otherwise it
		// is hidden.
		if(product_item!=null&&money_item!=null&&product_item.length>0&&money_item.length>0){
			adapter = new ObvaNiaAdapter_new(this,
					product_item, money_item, getScreenHeight(), getScreenWidth());
			listView.setAdapter(adapter);
			listView.setOnItemClickListener(new OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position,
						long id) {
					// The dialog stays up through the whole tap flow; dismissing it cancels the
					// pending order request through the dismiss listener.
					if (!mLoading.isShowing())
						mLoading.show();
					// Cleared so that verifyDeveloperPayload only matches the order id returned
					// for this tap.
					eff_orderId = "";
					// The grid position is used directly as the index into coin_skus.
					currentPostion = position;
					// The inventory lookup and the task starts below run on a new thread rather
					// than on the main thread.
					new Thread(){	
						public void run() {
							String sku = coin_skus[currentPostion];
							try {
								//先查询该单号是否已经购买
								VelritoInventory inventory = mHelper.queryInventory(true,Arrays.asList(sku), null);
								
								
								
								// A sku that is not owned gets a new server order; an owned sku is
								// re-sent to the server as a supplement, marked with click_supple.
								if(inventory!=null&&inventory.getPurchase(sku)==null)
								{
									ordersRequestTask = new OrdersRequestTask();
									ordersRequestTask.execute(0);
									
								}else{
									
									//显示提示框
									if(mLoading!=null&&!mLoading.isShowing()&&!isFinishing()){
										mLoading.show();
									}
									
									SupplementOrdersRequestTask supplementTask = new SupplementOrdersRequestTask(inventory.getPurchase(sku),click_supple);
									supplementTask.execute("");
									
								}
							} catch (ObvaNiaException e) {
								e.printStackTrace();
								// A lookup error posts the generic error toast and also shows the
								// purchase-failure toast.
								handler.sendEmptyMessage(DISS_TRY_EXCPTION);
								payFailHandle(getString(getVelritoResId("eff_purchase_fail")));
							}
							
						};
					}.start();
				}
			});
			listView.setVisibility(View.VISIBLE);
		}else{
			listView.setVisibility(View.GONE);
		}
		
	}
	
	/**
	 * Sizes views as fractions of the screen. For a 1920x1080 screen: header 1920x154, close
	 * button 300x75, body 1843x925, text 43.2px and grid spacing 12px.
	 */
	private void setLandscapeParams() {
		
		setViewLayoutParams(headLayout, getScreenWidth(),
				getScreenHeight() / 7);
		
		//设置退出按钮 宽高
		setViewLayoutParams(velritoClose, (int)(getScreenWidth()*0.15625F), (int)(getScreenHeight() * 0.06944445F));
		
		//设置背景宽高
		setViewLayoutParams(payBodyLayout,
				getScreenWidth() * 96 / 100, getScreenHeight() * 6 / 7);
		
		// The role line is hidden in both orientations, although its text is still set in
		// findView.
		roleText.setVisibility(View.GONE);
		
		//设置字体大小
		roleText.setTextSize(TypedValue.COMPLEX_UNIT_PX,
				getScreenHeight() * 0.04F);
		serverText.setTextSize(TypedValue.COMPLEX_UNIT_PX,
				getScreenHeight() * 0.04F);
		
		promptText.setTextSize(TypedValue.COMPLEX_UNIT_PX,
				getScreenHeight() * 0.04F);
		
		//设置间距
		listView.setVerticalSpacing(getScreenHeight() / 90);
	}
	
	
	/**
	 * 设置竖屏面的布局参数
	 */
	private void setPortraitParams() {

		// The portrait fractions for a 1080x1920 screen: header 1080x192, close button height 75,
		// body 1036x1728, text 51.84px and grid spacing 12px.
		setViewLayoutParams(headLayout, getScreenWidth(),
				getScreenHeight() / 10);
		
		setViewLayoutParams(velritoClose, (int)(getScreenWidth()*0.20833333F), (int)(getScreenHeight() * 0.0390625F));
		
		setViewLayoutParams(payBodyLayout,
				getScreenWidth() * 96 / 100, getScreenHeight() * 90 / 100);
		
		roleText.setVisibility(View.GONE);
		
		roleText.setTextSize(TypedValue.COMPLEX_UNIT_PX,
				getScreenWidth() * 0.048F);
		serverText.setTextSize(TypedValue.COMPLEX_UNIT_PX,
				getScreenWidth() * 0.048F);
		
		listView.setVerticalSpacing(getScreenWidth() / 90);
	}

	/**
	 * Must run before any call to getScreenWidth or getScreenHeight, because those read wm, which
	 * is assigned here.
	 */
	private void findView(){
		wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		payBodyLayout = (LinearLayout) findViewById(this.getVelritoResId("eff_googlepay_content", "id"));
		payListLayout = (RelativeLayout) findViewById(this.getVelritoResId("eff_googlepay_list_root", "id"));
		roleText = (TextView) findViewById(this.getVelritoResId("eff_google_role_text", "id"));
		serverText = (TextView) findViewById(this.getVelritoResId("eff_google_server_text", "id"));
		promptText = (TextView) findViewById(this.getVelritoResId("eff_google_coin_type", "id"));
		
		
		listView = (GridView) findViewById(this.getVelritoResId("eff_googlepay_list", "id"));
		
		// A non-cancelable, indeterminate dialog, so the back key cannot close it while a request
		// is in progress.
		mLoading = new ProgressDialog(this);
		mLoading.setMessage("loading...");
		mLoading.setIndeterminate(true);
		//点返回不能  取消dialog
		mLoading.setCancelable(false);
		
		// Each label is a localized prefix from the string resources followed by the value from
		// the intent.
		roleText.setText(this.getString(this.getVelritoResId("velrito_role_name_pay"))+roleName);
		serverText.setText(this.getString(this.getVelritoResId("velrito_current_server_pay"))+serverName);
		
		headLayout = (RelativeLayout) findViewById(this.getResources().getIdentifier("velrito_login_header_root", "id", this.getPackageName()));
		
		// The close button only finishes the activity; requests that are still running are not
		// cancelled here.
		velritoClose = (Button) findViewById(this.getResources().getIdentifier("velrito_header_back", "id", this.getPackageName()));
		velritoClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});
	}
	
	//初始化  数组
	private void initArray(){
		// The sku array and the price array are read as parallel arrays by getSkuPrice, so they
		// must have the same length and order.
		coin_skus = getResources().getStringArray(
				this.getVelritoResId("eff_sku_list", "array"));//sku
		coin_price = getResources().getStringArray(
				this.getVelritoResId("eff_money_hk_list", "array"));
		money_item = getResources().getStringArray(
				this.getVelritoResId("eff_pay_money_item", "array"));//购买道具的数量
		
	}

	/**
	 * Shows the dialog only if it exists, is not already showing and the activity is not
	 * finishing.
	 */
	private void showLoading() {
		if (mLoading != null && !this.isFinishing() && !mLoading.isShowing()) {
			mLoading.show();
		}
	}

	/**
	 * The isFinishing check means a dialog is not dismissed once the activity is finishing.
	 */
	private void dismissLoading() {
		if (mLoading != null && mLoading.isShowing() && !this.isFinishing()) {
			mLoading.dismiss();
		}
	}

	// Listener that's called when we finish querying the items and subscriptions we own
	private ObvaNiaUtil.QueryInventoryFinishedListener mGotInventoryListener = new ObvaNiaUtil.QueryInventoryFinishedListener() {
		// Starts one supplement task for each owned purchase. inventorySize is set before the
		// tasks start, so the counters can tell when the last reply has arrived. With no
		// purchases, DISS only closes the dialog.
		public void onQueryInventoryFinished(ObvaNiaResult result, VelritoInventory inventory) {
			

			// The dialog is dismissed first and shown again only when there are purchases to
			// re-send.
			dismissLoading();
			
			// Is it a failure?
			if (result.isFailure()) {
				VelritoLog.e(TAG,"Query inventory fail.");
				handler.sendEmptyMessage(DISS_NO_INVENTORY);
				return;
			}
			List<VelritoPurchase> purchasesList = inventory.getAllPurchases();

			if (purchasesList != null && purchasesList.size() > 0) {
				showLoading();
				VelritoLog.e(TAG,"Query inventory was successful. purchasesList size = "+ purchasesList.size());
				inventorySize = purchasesList.size();
				for (VelritoPurchase velritoPurchase : purchasesList) {
					SupplementOrdersRequestTask supplementTask = new SupplementOrdersRequestTask(
							velritoPurchase);
					supplementTask.execute("");
				}
			}else{
				//若  不需要 补单则直接 取消 dialog
	    		handler.sendEmptyMessage(DISS);
			}
		}
	};
	
	// Callback for when a purchase is finished
    ObvaNiaUtil.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new ObvaNiaUtil.OnIabPurchaseFinishedListener() {
        // A user cancel only closes the dialog; any other failure, or a payload that does not
        // match, shows a failure toast. Only a verified purchase is posted to the server.
        public void onIabPurchaseFinished(ObvaNiaResult result, VelritoPurchase purchase) {
            
            if (result.isFailure()) {
    			if(ObvaNiaUtil.IABHELPER_USER_CANCELLED!=result.getResponse())
    				payFailHandle(getString(getVelritoResId("eff_purchase_fail")));
    			else
    				dismissLoading();
    			return;
    		}
    		if (!verifyDeveloperPayload(purchase)) {
    			payFailHandle(getString(getVelritoResId("eff_verify_fail")));
    			return;
    		}

    		coinRequestTask = new CoinRequestTask(purchase);
    		coinRequestTask.execute(0);
        }
    };
    
    /**
     * Decodes the Base64 payload and compares it with eff_orderId. For example, an order id "A1"
     * is sent as its Base64 text by OrdersRequestTask and decodes back to "A1". A decoding error
     * returns false.
     */
    private boolean verifyDeveloperPayload(VelritoPurchase p) {
    	String result = "false";
		String payload = p.getDeveloperPayload();
		String orderId  ;
		try {
			orderId = new String(VelritoBase64.decode(payload));
			if(orderId.equals(eff_orderId))
				result = "true";

		} catch (Base64DecoderException e) {
			e.printStackTrace();
			VelritoLog.e(TAG, "Base64DecoderException.....");
		}
		return result.equals("true");
	}

	
	/**
	 * Builds the two-entry POST body: the authorization text and the token, under the keys held in
	 * mAuthorization and mToken.
	 */
	private Map<String, String> setBodyParams(String author, String tokenString)
	{
		Map<String, String> bodyMap = new HashMap<String, String>();
		bodyMap.put(mAuthorization, author);
		bodyMap.put(mToken, tokenString);
		
		return bodyMap;
	}

	/**
	 * Closes the loading dialog and shows the message as a long toast.
	 */
	private void payFailHandle(String message){
		dismissLoading();
		
		showToast(message);
	}
	
	/**
	 * Returns the coin_price entry at the same index as the sku in coin_skus; a blank or unknown
	 * sku gives "".
	 */
	private String getSkuPrice(String sku){
		if (null == sku||"".equals(sku.trim()))
			return "";
		
		for(int i=0;i<coin_skus.length;i++){
			if(sku.equals(coin_skus[i])){
				return coin_price[i];
			}
		}
		
		return "";
	}
	
	/**
	 * Keeps the characters from index start up to end - 1 of the MD5.getMD5 output, in lower case;
	 * 7 and 23 give 16 characters.
	 */
	private String getTokenMd5(String src,int start,int end){
		return MD5.getMD5(src).substring(start, end).toLowerCase();
	}
    
    /**
     * The payload travels with the purchase and comes back in VelritoPurchase.getDeveloperPayload
     * for verifyDeveloperPayload.
     */
    private void launchPurchase(String sku,String payload){
    	mHelper.launchPurchaseFlow(this, sku, request_code,mPurchaseFinishedListener, payload);
    }
    
    private void showToast(String message){
    	Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

	/**
	 * The helper handles the result first, because it completes the purchase flow and calls
	 * mPurchaseFinishedListener.
	 */
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Pass on the activity result to the helper for handling
        if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
            // not handled, so handle it ourselves (here's where you'd
            // perform any handling of activity results not related to in-app
            // billing...
            super.onActivityResult(requestCode, resultCode, data);
        }
        else {
            VelritoLog.e(TAG, "onActivityResult handled by IABUtil.");
        }
    }
	
		
	/**
	 * Posts one finished purchase to the server on a worker thread; if the reply carries
	 * trade_success_code, the purchase is consumed on the UI thread.
	 */
	private class CoinRequestTask extends AsyncTask<Integer, Integer, String> {
		
		private VelritoPurchase purchase;
		
		public CoinRequestTask(VelritoPurchase purchase) {
			this.purchase = purchase;
		}
		
		@Override
		protected String doInBackground(Integer... params) {
			return sendCoinRequest(purchase);
		}
		
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			
			// A null or empty reply is treated as a failed payment.
			if(null==result||"".equals(result)){
				VelritoLog.e(TAG, "CoinRequestTask result is  null.");
				payFailHandle(getProductName(purchase.getSku())+getString(getVelritoResId("eff_pay_fail")));
				return;
			}
			try {
				final JSONObject resultJson = new JSONObject(result);
				// Only trade_success_code counts as success. Any other code shows a failure toast,
				// and a reply without a code field changes nothing on screen.
				if(resultJson.has("code") && trade_success_code.equals(resultJson.getString("code"))){
					
					dismissLoading();
					// The epoint value from the reply is sent as a "purchase" tracking event.
					if (resultJson.has("epoint")) {
						AppsFlyerLib.sendTrackingWithEvent(getApplicationContext(), "purchase",resultJson.getString("epoint"));
					}
					// consumeAsync is given "30000", which comes back as _code. That value shows
					// the pay-success toast and sends epoint again; any other value shows the
					// supplement-success text.
					mHelper.consumeAsync(purchase, new OnConsumeFinishedListener() {
						
						@Override
						public void onConsumeFinished(VelritoPurchase purchase, ObvaNiaResult result, String _code) {
							dismissLoading();
							if(result.isFailure()){
								
								showToast(getProductName(purchase.getSku())+getString(getVelritoResId("eff_consume_fail")));
								
							}else{
								if(!"30000".equals(_code)){
									showToast(getProductName(purchase.getSku())+getString(getVelritoResId("eff_supplement_success")));
								}else if("30000".equals(_code)){
									showToast(getProductName(purchase.getSku())+getString(getVelritoResId("eff_pay_success")));
									AppsFlyerLib.sendTrackingWithEvent(getApplicationContext(), "purchase",resultJson.optString("epoint"));
								}
							}
							
							
						}

					},"30000");
					
				} else if(resultJson.has("code")){
					VelritoLog.e(TAG, "code = "+resultJson.getString("code"));
					payFailHandle(getProductName(purchase.getSku())+getString(getVelritoResId("eff_pay_fail")));
				}
				
				
			} catch (JSONException e) {
				e.printStackTrace();
				payFailHandle(getProductName(purchase.getSku())+getString(getVelritoResId("eff_pay_fail")));
			}
		}
		
		/**
		 * A null purchase gives "", which onPostExecute treats as failure. Status is 1 when the
		 * purchase state is 0. The token and signature hash fixed concatenations of these fields,
		 * and any change to their order or content changes both.
		 */
		private String sendCoinRequest(VelritoPurchase purchase){
			if(null==purchase)
				return "";
			
			long currentTime = System.currentTimeMillis();
			
			int status = 0;
			
			if(purchase.getPurchaseState()==0){
				status = 1;
			}
			String price = getSkuPrice(purchase.getSku());
			
			String tokenString = uid+purchase.getSku()+currentTime+purchase.getSku()+status+price+sv+eff_orderId+purchase.getOrderId()+getString(getVelritoResId("eff_key_1"));
			
			String token = getTokenMd5(tokenString,7,23);
			
			// The original purchase JSON and the store signature are Base64-encoded, so they can
			// be placed in both the hash input and the colon-separated auth string.
			String signeddata =  VelritoBase64.encode(purchase.getOriginalJson().getBytes());
			
			String google_signature = VelritoBase64.encode(purchase.getSignature().getBytes());
			
			String compdata = purchase.getSku()+purchase.getOrderId()+eff_orderId+";"+sv+price+status+getString(getVelritoResId("eff_key_1"))+token+currentTime+signeddata+google_signature;
			
			String signature = "";
			
			try {
				signature = MD5.getMD5(compdata);
			} catch (Exception e) {
				e.printStackTrace();
				// If hashing throws, the signature stays "" and the request is still sent, after
				// an error toast is posted.
				handler.sendEmptyMessage(DISS_TRY_EXCPTION);
			}
			
			// The authorization is the Base64 of these colon-joined fields, ending in ":velrito";
			// the sku appears twice, as it does in the token.
			String authString = uid+":"+purchase.getOrderId()+":"+eff_orderId+":"+gameCode+":"+sv+":"+purchase.getSku()+":"+purchase.getSku()+":"+status+":"+price+":"+currentTime+":"+signature+":"+signeddata+":"+google_signature+":velrito";
				
			String authorization = VelritoBase64.encode(authString.getBytes());
			
			return AndroidHttpAccess.httpPost(getString(getVelritoResId("eff_url"))+getString(getVelritoResId("eff_url_3"))+getString(getVelritoResId("eff_url_1")), null, setBodyParams(authorization, token));
		}
		
	}

	/**
	 * Asks the server for a new order id for the current user. On order_success_code with an
	 * "oid", it stores that id in eff_orderId and starts the purchase of the tapped sku.
	 */
	private class OrdersRequestTask extends AsyncTask<Integer, Integer, String> {

		@Override
		protected String doInBackground(Integer... params) {
			long currentTime = System.currentTimeMillis();
			
			// The order token hashes uid, gameCode, the current time and the eff_key_0 string, and
			// keeps 16 characters of the result.
			String tokenString = uid+gameCode+currentTime+getString(getVelritoResId("eff_key_0"));
			String token = getTokenMd5(tokenString,7,23);
			
			String compdata = uid+sv+";"+ getString(getVelritoResId("eff_key_0"))+token+currentTime;
			String signature = "";
			
			try {
				signature = MD5.getMD5(compdata);
			} catch (Exception e) {
				VelritoLog.e("Exception", "Exception = "+e.getMessage());
				e.printStackTrace();
				handler.sendEmptyMessage(DISS_TRY_EXCPTION);
			}
			
			String authString = uid+":"+gameCode+":"+sv+":"+currentTime+":"+signature+":velrito";
			
			String authorization = VelritoBase64.encode(authString.getBytes());
						
			Map<String, String> bodyParams = setBodyParams(authorization, token);
			// The role id is sent in addition to the authorization and the token.
			bodyParams.put("rid", roleId);
			return AndroidHttpAccess.httpPost(getString(getVelritoResId("eff_url"))+getString(getVelritoResId("eff_url_3"))+getString(getVelritoResId("eff_url_0")), null, bodyParams);
		}
		
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			
			
			
			// An empty reply, an error code or bad JSON all end in the order-failure toast.
			if(null==result||"".equals(result)){
				VelritoLog.e(TAG, "OrdersRequestTask result is  null.");
				payFailHandle(getString(getVelritoResId("eff_order_fail")));
				return;
			}
			
			try {
				
				JSONObject resultJson = new JSONObject(result);
				if(resultJson.has("code") && order_success_code.equals(resultJson.getString("code"))){
					if(resultJson.has("oid")){
						// Skipped when the dialog was closed or currentPostion was reset during
						// the request, so no purchase starts after the user has backed out.
						if(mLoading.isShowing() && currentPostion !=-1){
							eff_orderId = resultJson.getString("oid");//从  服务器  得到   的对应此次交易的orderId
							launchPurchase(coin_skus[currentPostion], VelritoBase64.encode(eff_orderId.getBytes()));
						}else{
							VelritoLog.e(TAG, "mLoading dissmiss or currentPostion ");
							dismissLoading();
						}
					}
				} else if(resultJson.has("code")){
					VelritoLog.e(TAG, "code = "+resultJson.getString("code"));
					payFailHandle(getString(getVelritoResId("eff_order_fail")));
				}
				
			} catch (JSONException e) {
				e.printStackTrace();
				VelritoLog.e(TAG, "OrdersRequestTask JSONException....");
				payFailHandle(getString(getVelritoResId("eff_order_fail")));
			}
		}
	}
	
	/**
	 * Re-sends a purchase the user already owns and consumes it once the server accepts it. Tasks
	 * with is_click 0 come from the automatic inventory batch and add to the shared counters;
	 * click_supple marks one started by a tap.
	 */
	private  class SupplementOrdersRequestTask extends AsyncTask<String, Integer, String> {

		private VelritoPurchase purchase;
		
		private int is_click = 0;
		
		public SupplementOrdersRequestTask(VelritoPurchase purchase){
			this.purchase = purchase;
		}
		
		public SupplementOrdersRequestTask(VelritoPurchase purchase,int is_click){
			this.purchase = purchase;
			this.is_click = is_click;
		}
		
		@Override
		protected String doInBackground(String... params) {
			return sendSupplementRequest(purchase);
		}
		
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			
			// A null or empty reply counts as one failed supplement.
			if(null==result||"".equals(result)){
				VelritoLog.e(TAG, "code = supplement == null");
				supplementFailPrompt(purchase.getSku());
				return;
			}

			try {
				JSONObject resultJson = new JSONObject(result);
				if(resultJson.has("code")){
					// Both trade_success_code and supple_success_code are accepted; the server's
					// code is passed to consumeAsync and returns as _code.
					if(trade_success_code.equals(resultJson.getString("code"))
							||supple_success_code.equals(resultJson.getString("code"))){
						
						mHelper.consumeAsync(purchase, new OnConsumeFinishedListener() {
							
							@Override
							public void onConsumeFinished(VelritoPurchase purchase, ObvaNiaResult result, String _code) {
								dismissLoading();
								
								// After a successful consume, both values of _code report success.
								if(result.isFailure()){
									supplementFailPrompt(purchase.getSku());
									VelritoLog.e(TAG, "result.isFailure()");
								}else{
									if(!"30000".equals(_code)){
										supplementSucPrompt(purchase.getSku());
										VelritoLog.e(TAG, "code = "+_code);
									}else if("30000".equals(_code)){
										supplementSucPrompt(purchase.getSku());
										VelritoLog.e(TAG, "code = 3000");
									}
								}
								
								
							}
						},resultJson.getString("code"));
					}else{
						VelritoLog.e(TAG, "code === "+resultJson.getString("code"));
						supplementFailPrompt(purchase.getSku());
					}
					
				}
			} catch (JSONException e) {
				e.printStackTrace();
				VelritoLog.e(TAG, "code = supplement JSONException == ");
				supplementFailPrompt(purchase.getSku());
			}
		}

        /**
         * Batch tasks add a failure, record the product name and check whether the batch is
         * complete; a tapped task shows a single failure toast.
         */
        private void supplementFailPrompt(String sku){
        	if(click_supple!=is_click){
        		autoincrementsFail();
    			setFailMessage(getProductName(sku));
    			showSupplementPrompt();
        	}else{
        		payFailHandle(getProductName(sku)+getString(getVelritoResId("eff_supplement_fail")));
        	}
        }
        
        /**
         * Batch tasks add a success and check whether the batch is complete; a tapped task shows a
         * success toast and closes the dialog.
         */
        private void supplementSucPrompt(String sku){
        	if(click_supple!=is_click){
        		autoincrementsSuccess();
    			setSupplementSuccessMessage(getProductName(sku));
    			showSupplementPrompt();
        	}else{
        		showToast(getProductName(sku)+getString(getVelritoResId("eff_supplement_success")));
        		dismissLoading();
        	}
        }
		
		/**
		 * Builds the same kind of signed request as sendCoinRequest, but with the eff_key_2 string
		 * and without eff_orderId, and posts it to the eff_url_2 path.
		 */
		private String sendSupplementRequest(VelritoPurchase purchase){
			int status = 0;

			if(purchase.getPurchaseState()==0){
				status = 1;
			}

			long time = System.currentTimeMillis();

			String price = getSkuPrice(purchase.getSku());

			String tokenString = uid+ sv + purchase.getSku()+purchase.getSku() + price + status + time+ purchase.getOrderId() + getString(getVelritoResId("eff_key_2"));

			String token = getTokenMd5(tokenString,7,23);

			String signeddata =  VelritoBase64.encode(purchase.getOriginalJson().getBytes());

			String google_signature = VelritoBase64.encode(purchase.getSignature().getBytes());

			// getVelritoResId with "string" is the same lookup as the one-argument overload used
			// in the token above.
			String compdata = uid + sv + purchase.getOrderId() + purchase.getSku() + ";" + status + price + getString(getVelritoResId("eff_key_2", "string")) + token + time + signeddata + google_signature;

			String signature = "";

			try {
				signature = MD5.getMD5(compdata);
			} catch (Exception e) {
				e.printStackTrace();
				handler.sendEmptyMessage(DISS_TRY_EXCPTION);
			}
			String authString = uid + ":" + purchase.getOrderId() + ":" + gameCode + ":" + sv + ":" + purchase.getSku()+ ":" + purchase.getSku() + ":" + status+":"+price+":"+time+":"+signature+":"+signeddata+":"+google_signature+":velrito";

			String authorization = VelritoBase64.encode(authString.getBytes());

			return AndroidHttpAccess.httpPost(getString(getVelritoResId("eff_url"))+getString(getVelritoResId("eff_url_3"))+getString(getVelritoResId("eff_url_2")), null, setBodyParams(authorization, token));
		}
		
	}
	
	/**
	 * Returns the product_item entry at the index where sku equals one of the first seven
	 * coin_skus; a blank or unknown sku gives "".
	 */
	private String getProductName(String sku){
		if(sku!=null&&!"".equals(sku.trim())){
			if(sku.equals(coin_skus[0])){
				return product_item[0];
			}
			else if(sku.equals(coin_skus[1])){
				return product_item[1];
			}
			else if(sku.equals(coin_skus[2])){
				return product_item[2];
			}
			else if(sku.equals(coin_skus[3])){
				return product_item[3];
			}
			else if(sku.equals(coin_skus[4])){
				return product_item[4];
			}
			else if(sku.equals(coin_skus[5])){
				return product_item[5];
			}
			else if(sku.equals(coin_skus[6])){
				return product_item[6];
			}
			return "";
		}
		
		return "";
	}
	
	/**
	 * getIdentifier returns 0 when no resource has that name and type.
	 */
	private int getVelritoResId(String resName,String type){
		return this.getResources().getIdentifier(resName, type, this.getPackageName());
	}
	
	/**
	 * The one-argument form always looks up a string resource.
	 */
	private int getVelritoResId(String resName){
		return this.getResources().getIdentifier(resName, "string", this.getPackageName());
	}
	
	/**
	 * Shows a message dialog built from the inflated title view; its button runs listener, and
	 * cancelling the dialog also finishes the activity.
	 */
	private void alert(String message,DialogInterface.OnClickListener listener) {
		
		LayoutInflater li = LayoutInflater.from(this);
		
		View view = li.inflate(getResources().getIdentifier("eff_dialog_title", "layout", getPackageName()), null, false);
		
		TextView textView = (TextView) view.findViewById(getVelritoResId("eff_google_d_title", "id"));
		
		textView.setText(message);
		
		android.app.AlertDialog.Builder bld = new AlertDialog.Builder(this);
		bld.setView(textView);
		bld.setNeutralButton(this.getVelritoResId("eff_pay_ok"), listener);
		
		bld.setOnCancelListener(new OnCancelListener() {
			
			@Override
			public void onCancel(DialogInterface dialog) {
				finish();
			}
		});
		bld.create().show();
	}
	//补单失败计数




private synchronized void autoincrementsFail(){
	// The counters are synchronized because results from several supplement tasks update and read
	// them.
	currentFailtSize++;
}
//补单成功计数




private synchronized void autoincrementsSuccess(){
	supplementSuccessSize++;
}

/**
 * The number of automatic supplement replies handled so far in this batch.
 */
private synchronized int getCurrentSupplementSize(){
	return currentFailtSize+supplementSuccessSize;
}

/**
 * Before the last reply, each name is appended with a comma; the last one gets the success suffix
 * instead. With inventorySize 3 and three successes: "A,", then "B,", then "C" plus the suffix.
 * The counter is increased before this runs.
 */
private void setSupplementSuccessMessage(String subMessage) {
	if (getCurrentSupplementSize() < inventorySize) {
		supplementSucceedMessage.append(subMessage);
		supplementSucceedMessage.append(",");
	} else if (getCurrentSupplementSize() == inventorySize) {
		supplementSucceedMessage.append(subMessage);
		supplementSucceedMessage
				.append(getString(getVelritoResId("eff_supplement_success")));
	}
}

private void setFailMessage(String subMessage) {
	// A product name already in the failure text is not added again.
	if (!supplementFailMessage.toString().contains(subMessage)) {
		if (getCurrentSupplementSize() < inventorySize) {
			supplementFailMessage.append(subMessage);
			supplementFailMessage.append(",");
		} else if (getCurrentSupplementSize() == inventorySize) {
			supplementFailMessage.append(subMessage);
			supplementFailMessage
					.append(getString(getVelritoResId("eff_supplement_fail")));
		}
	}
}

/**
 * Once the counts reach inventorySize, it shows any failure text and then any success text, and
 * resets both counters. DISS is posted on every call, which closes the dialog.
 */
private void showSupplementPrompt(){
	//判断 是否 已经到达大小
	if(getCurrentSupplementSize()>=inventorySize){
		if(supplementFailMessage.toString()!=null&&!"".equals(supplementFailMessage.toString().trim()))
			showToast(supplementFailMessage.toString());
		if(supplementSucceedMessage.toString()!=null&&!"".equals(supplementSucceedMessage.toString().trim()))
			showToast(supplementSucceedMessage.toString());
		
		
		currentFailtSize = 0;
		supplementSuccessSize = 0;
		
	}
	handler.sendEmptyMessage(DISS);
}

/**
 * Bound to the main looper, so messages sent from worker threads are handled on the UI thread.
 */
private Handler handler = new Handler(Looper.getMainLooper()) {
	@Override
	public void handleMessage(android.os.Message msg) {
		if (msg.what != IAB_SETUP_FINSHED)
			dismissLoading();
		
		switch (msg.what) {
		case DISS_FINISH:
			alert(getString(getVelritoResId("eff_v3_nonsupport")), new OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					finish();
				} 
			});
			break;
		case FAIL:
			if(msg.obj!=null){
				String product = (String)msg.obj;
				payFailHandle(product+getString(getVelritoResId("eff_supplement_fail")));
			}
			break;
		case IAB_SETUP_FINSHED:
			//through query all inventory  for supplement orders automatically
    		mHelper.queryInventoryAsync(mGotInventoryListener);
			break;
		case DISS_NO_SKU:
        	// With no sku data there is nothing to sell, so the activity closes after the toast.
        	Toast.makeText(VelritoGooglePayActivity.this, getString(getVelritoResId("eff_not_sku")), Toast.LENGTH_LONG).show();
        	finish();
			break;
		case DISS_EXCPTION:
			showToast(getString(getVelritoResId("velrito_pay_except_text")));
			break;
		case DISS_NO_INVENTORY:
			showToast(getString(getVelritoResId("eff_query_inventory_error")));
			break;
		case DISS_TRY_EXCPTION:
			showToast(getString(getVelritoResId("velrito_try_except_text")));
			break;
		default:
			break;
		}
		
	}
};
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key finishes the activity even while the loading dialog is up.
		if (keyCode == KeyEvent.KEYCODE_BACK)
			finish();
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
    	
		dismissLoading();
		
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if ( newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE )  
        {  
            setLandscape();
        }  
        else if ( newConfig.orientation == Configuration.ORIENTATION_PORTRAIT )  
        {  
            setPortrait();
        }  
	}
	
	private void setLandscape() {
		setLandscapeParams();
		notifyAdapterDataSetChanged();
	}
	/**
	 * Creates the adapter if it does not exist yet; otherwise it gives the adapter the current
	 * screen size and redraws the grid.
	 */
	private void notifyAdapterDataSetChanged(){
		if(product_item!=null&&product_item.length > 0){
			if(adapter == null){
				adapter = new ObvaNiaAdapter_new(this,
						product_item, money_item, getScreenHeight(), getScreenWidth());
				listView.setAdapter(adapter);
			}else{
				adapter.setScreenH(getScreenHeight());
				adapter.setScreenW(getScreenWidth());
				adapter.notifyDataSetChanged();
			}
		}
	}
	
	private void setPortrait() {
		setPortraitParams();
		notifyAdapterDataSetChanged();
		
	}
	
	/**
	 * Reads the default display through wm, so it needs findView to have run first.
	 */
	@SuppressWarnings("deprecation")
	public int getScreenWidth() {
		return wm.getDefaultDisplay().getWidth();
	}

	@SuppressWarnings("deprecation")
	public int getScreenHeight() {
		return wm.getDefaultDisplay().getHeight();

	}
	
	/**
	 * Sets both the width and the height to the given value, which makes the view square.
	 */
	protected void setViewLayoutByHeight(View view, int height) {
		android.view.ViewGroup.LayoutParams params = view.getLayoutParams();
		params.height = height;
		params.width = height;
		view.setLayoutParams(params);
	}

	/**
	 * Changes the view's existing layout params, so the view must already have params from the
	 * inflated layout.
	 */
	private void setViewLayoutParams(View view, int width, int height) {
		android.view.ViewGroup.LayoutParams params = view.getLayoutParams();
		params.height = height;
		params.width = width;
		view.setLayoutParams(params);
	}

}
