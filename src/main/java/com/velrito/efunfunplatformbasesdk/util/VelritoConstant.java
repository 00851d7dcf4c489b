package com.velrito.efunfunplatformbasesdk.util;

/**
 * VELRITO_LANGUAGE_STATE is a mutable static, so every reader sees the last value set.
 */
public class VelritoConstant {

	/**
	 * 当前语言 "language_COUNTRY"; the splash screen replaces it with the language the server picks.
	 */
	public static String VELRITO_LANGUAGE_STATE = "zh_TW";

	/**
	 * 绑定页面的 "bindtype": after a successful bind it goes on to pay or to customer service.
	 */
	public static final String PAY_BIND_TYPE = "pay_bind_type";
	public static final String CS_BIND_TYPE = "cs_bind_type";
}
