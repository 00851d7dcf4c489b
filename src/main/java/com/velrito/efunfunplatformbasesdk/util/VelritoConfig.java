/*
 * Holds the constants the SDK shares: integer request types that tag each request and its reply,
 * endpoint addresses with test variants, key names for request and response maps, signature
 * strings and result codes. Code matches these by value, as VelritoAdUtil does with
 * VELRITO_AD_TYPE and VELRITO_REG_SUCCESS, so each request type needs a number of its own.
 */
package com.velrito.efunfunplatformbasesdk.util;

public class VelritoConfig {
	/**
	 * The request-type numbers declared here are this one, the 15–20 group below, every *_TYPE
	 * constant and VELRITO_GUEST_TRYPLAY_FINDBACK. Together they use each value from 1 to 26
	 * exactly once, so a new type should take an unused number such as 27.
	 */
	public final static int EEFUNFUN_ROLE_TYPE = 11;
	public final static String VELRITO_ROLE_URL = "http://tsmapps.gamehub.example/interface/gamerole.jsp";
	public static final String RES_AUTHOR = "Authorization";
	
	/**
	 * These question URLs line up with the types 15 to 20 below only by order; nothing in this
	 * class links a URL to its type.
	 */
	public static final String GET_QUESTION_LIST_URL = "http://csapps.gameportal.example/question/gameQuestion.do?method=js_getQuestionListMobile";
	public static final String GET_QUESTION_DETAIL_URL = "http://csapps.gameportal.example/question/gameQuestion.do?method=js_getQuestionMobile";
	
	public static final String SUBMIT_QUESTION_URL = "http://csapps.gameportal.example/question/gameQuestion.do?method=js_questionMobile";
	public static final String USER_RESPONSE_URL = "http://csapps.gameportal.example/question/gameQuestion.do?method=js_answerMobile";
	
	public static final String QUESTION_SOLVE_URL = "http://csapps.gameportal.example/question/gameQuestion.do?method=js_mobile_givemark";
	
	public static final String FB_FANS_URL = "https://www.facebook.com/samplegamepage";
	
	public static final int VELRITO_CS_ALL_QUESTION = 15;
	public static final int VELRITO_CS_SIG_QUESTION = 16;
	public static final int VELRITO_SUBMIT_QUESTION = 17;
	public static final int VELRITO_USER_RESPONSE =18 ;
	public static final int VELRITO_QUESTION_SOLVE = 19;
	public static final int VELRITO_CS_PHONE_TYPE = 20;
	
	/**
	 * Only the key strings are defined here; this class sets no values and no signing rule for
	 * them.
	 */
	public static final String RES_KEY = "key";
	public static final String RES_CRTIME = "crtime";
	public static final String RES_SIGNATURE = "signature";
	
	public static final String RES_GAMECODE = "gamecode";
	public static final String RES_REGFROM = "regfrom";
	public static final String RES_MOBILEFROM = "mobilefrom";
	
	public static final String RES_SYSTEM_LANGUAGE = "systemlanguage";
	public static final String RES_CUSTOM_LANGUAGE = "customlanguage";
	public static final String RES_CK = "ck";
	
	
	/**
	 * 0X19 is hexadecimal for 25, so this type sits next to VELRITO_LOGIN_SERVER_TYPE = 24.
	 */
	public final static int VELRITO_NEW_LOGIN_SERVER_TYPE = 0X19;
	public final static int VELRITO_LOGIN_SERVER_TYPE = 24;
	public final static String VELRITO_LOGIN_SERVER_URL = "http://mobile.gameportal.example/allGame.do?method=getNewestAndAssignServer";
	
	public final static String OPENID_IDENTITY = "identity";
	public final static int VELRITO_LOGIN_TYPE = 1;
	public final static String VELRITO_LOGIN_URL = "https://mobile.gameportal.example/allGame.do?method=anLogin";
	
	public final static int VELRITO_POPUP_BIND_TYPE = 26;
	public final static String VELRITO_POPUP_BIND_URL = "http://mobile.gameportal.example/guessLogin.do?method=popUp";
	
	public final static int VELRITO_PAYLIST_TYPE = 13;
	/**
	 * The address ends with gamecode=, so the game code has to be appended to make a complete
	 * request.
	 */
	public final static String VELRITO_PAYLIST_URL = "http://egdc.gameportal.example/jsp/andMgLang.jsp?gamecode=";
	
	/**
	 * This test counterpart of VELRITO_LOGIN_URL keeps the same method parameter. The guest login
	 * and guest bind test URLs below use a different method name from their non-test pairs.
	 */
	public final static String TEST_VELRITO_LOGIN_URL = "https://tsmobile.gameportal.example/allGame.do?method=anLogin";
	
	public final static int VELRITO_REGISTER_TYPE = 2;
	public final static String VELRITO_REGISTER_URL = "https://mobile.gameportal.example/allGame.do?method=anRegisterAuth";
	public final static String TEST_VELRITO_REGISTER_URL = "https://tsmobile.gameportal.example/allGame.do?method=anRegisterAuth";
	
	public final static int VELRITO_GUEST_LOGIN_TYPE = 3;
	public final static String VELRITO_GUEST_LOGIN_URL = "http://mobile.gameportal.example/guessLogin.do?method=touristLogin";
	public final static String TEST_VELRITO_GUEST_LOGIN_URL = "http://tsmobile.gameportal.example/guessLogin.do?method=anGuessLogin";
	
	
	public final static int VELRITO_GUEST_BIND_TYPE = 4;
	public final static String VELRITO_GUEST_BIND_URL = "https://mobile.gameportal.example/guessLogin.do?method=touristBind";
	public final static String TEST_VELRITO_GUEST_BIND_URL = "https://tsmobile.gameportal.example/guessLogin.do?method=anGuessBind";
	
	public final static String VELRITO_GUEST_LOGIN_RECORD_URL = "https://mobile.gameportal.example/mebileRecord.do?method=touristLoginRecord";
	public final static int VELRITO_GUEST_LOGIN_RECORD_TYPE = 22;
	
	/**
	 * VelritoAdUtil.update checks for this type on each reply before it reads the result code.
	 */
	public final static int VELRITO_AD_TYPE = 21;
	public final static String VELRITO_AD_URL = "http://madv.gameportal.example/mobileAdv.do?method=mobile_adv_saveuse";
	
	public final static int VELRITO_GUEST_TRYPLAY_FINDBACK = 23;
	public final static String VELRITO_TRYPLAY_FINDBACK_BIND_URL = "https://mobile.gameportal.example/guessLogin.do?method=demoUserLogin";
	public final static int VELRITO_PASSWORD_MODIFY_TYPE = 5;
	public final static String VELRITO_PASSWORD_MODIFY_URL = "https://mobile.gameportal.example/allGame.do?method=anChangeAuthPassword";
	public final static String TEST_VELRITO_PASSWORD_MODIFY_URL = "https://tsmobile.gameportal.example/allGame.do?method=anChangeAuthPassword";
	
	public final static int VELRITO_PARTNER_LOGIN_TYPE = 6;
	public final static String VELRITO_PARTNER_LOGIN_URL = "http://mport.gameportal.example/login.do?method=anPartnerLogin";
	public final static String TEST_VELRITO_PARTNER_LOGIN_URL = "http://tsmport.gamehub.example/login.do?method=anPartnerLogin";
	
	public final static int VELRITO_CHECK_SESSION_TYPE = 9;
	public final static String VELRITO_CHECK_SESSION_URL = "http://mobile.gameportal.example/allGame.do?method=anCheckSession";
	public final static String TEST_VELRITO_CHECK_SESSION_URL = "http://tsmobile.gameportal.example/allGame.do?method=anCheckSession";
	
	
	public final static int VELRITO_FORGET_PASSWORD_TYPE = 8;
	public final static String VELRITO_FORGET_PASSWORD_URL = "http://apps.gameportal.example/GameAccess/Login/forget_password_mobile.jsp";
	
	public final static int VELRITO_SERVER_TYPE = 7;
	public final static String TEST_VELRITO_SERVER_URL = "http://tsmobile.gameportal.example/allGame.do?method=anListserver";
	public final static String VELRITO_SERVER_URL = "http://mobile.gameportal.example/allGame.do?method=anListserver";
	
	public final static int VELRITO_BACKGROUND_COUNT_TYPE = 14;
	public final static String VELRITO_VERSION_URL = "http://mobile.gameportal.example/Updol/anVerInfo.do?method=getAnAppVersionInfo";
	/**
	 * This string and the *_SIGNATURE group below are each an HTTP verb followed by a path.
	 */
	public final static String VELRITO_CHECK_VERSION_KEY = "GET/Updol.do/getVersionInfo_appandroid";
	public final static String TEST_VELRITO_VERSION_URL = "http://tsmobile.gameportal.example/Updol/appVer.do?method=getAnAppVersionInfo";
	
	
	public final static String VELRITO_SERVER = "serverinfo";
	public final static String VELRITO_USER = "userinfo";
	
	
	/**
	 * VelritoAdUtil uses this as the SharedPreferences file name under which it stores its isSend
	 * flag.
	 */
	public final static String VELRITO = "velrito";
	
	public final static String APP_KEY = "gameportal.example/mapp";
	
	public final static String AndroidIntenface = "an";
	
	public final static String RES_TIMESTAMP = "timestamp";
	public final static String RES_SESSIONID = "sessionid";
	public final static String RES_MACHINEID = "machineid";
	public final static String RES_USERNAME = "username";
	public final static String RES_PASSWORD = "password";
	/**
	 * The key under which a reply's result code is read; VelritoAdUtil parses its value as an
	 * integer and compares it with VELRITO_REG_SUCCESS.
	 */
	public final static String RES_CODE = "code";
	public final static String RES_MESSAGE = "message";
	public final static String RES_USERID = "userid";
	public final static String RES_FLAG = "flag";
	public final static String RES_STATE = "state";
	public final static String RES_USERTYPE = "usertype";
	public final static String RES_ANDROID = "android";
	
	/**
	 * VelritoAdUtil treats a reply as successful only when its parsed code equals 1000, and stops
	 * retrying then.
	 */
	public final static int VELRITO_REG_SUCCESS = 1000;
	public final static int VELRITO_NETWORK_ERROR = 404;
	public final static String LOGIN_SIGNATURE = "GET/allGame/login.do";
	public final static String GOOGLE_LOGIN_SIGNATURE_STRING = "GET/allGame/go.do";
	public final static String FB_LOGIN_SIGNATURE = "GET/allGame/fblogin.do";
	public final static String VELRITO_REGISTER_SIGNATURE = "POST/allGame/registerAuth.do";
	public final static String VELRITO_PASSWORD_UPDATE_SIGNATURE = "POST/allGame/changeAuthPassword.do";
	public final static String SERVERLIST_SIGNATURE = "GET/allGame/listserver.do";
	public final static String VELRITO_CHECK_SESSION_KEY = "GET/allGame.do/checkSession";
	public final static String VELRITO_BACK_LOG_SIGNATURE = "POST/allGame/getMobileMessage.do";
	public final static String VELRITO_BACK_LOG = "http://mobile.gameportal.example/allGame.do?method=getAnMobileMessage";

	public final static String VELRITO_SEND_GOODS_SIGNATURE = "GET/mobileActivite.do";
	
	/**
	 * Holds the same string as RES_USERNAME, so both constants refer to the same map key.
	 */
	public final static String USER_NAME = "username";
	public final static String USER_EMAIL = "email";
	
	
    public final static String VELRITO_LANGUAGE_URL = "http://egdc.gameportal.example/jsp/mobileMgLang.jsp";
    
    public final static int VELRITO_GET_LANGUAGE_TYPE = 12;
    
    /**
     * This string differs from VELRITO_CHECK_SESSION_KEY above, so the two cannot be swapped for
     * each other.
     */
    public final static String VELRITO_CHECK_SESSION_SIGNATURE = "GET/AllGameUserActionanCheckSession";
    
    public final static String IS_VERIFY_USED = "isVerifyUsed";
    /**
     * A message text rather than a key name.
     */
    public final static String IS_NOT_PHONE = "this machine is not a phone!";
    public final static int VELRITO_CHECK_VERSION_TYPE = 10;
    
    public final static String VELRITO_CS_PHONE = "http://mapps.gameportal.example/interface/csphone/getCsPhone.jsp";
    
    /**
     * The Google auth codes 100 and 101 lie outside the 1–26 request-type range, so they cannot
     * clash with those types.
     */
    public final static int GOOGLE_AUTH_CODE = 100;
    public final static int GOOGLE_AUTH_CANCEL_CODE = 101;

}
