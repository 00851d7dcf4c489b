package com.velrito.server;

/** The platform stand-in's endpoints for pay-method list, bind prompt and the Google Play pay server (orders, coins, supplements). */
class PayEndpoints {

	static void register(PlatformServer s) {
	}
}
