package com.velrito.server;

/** The platform stand-in's endpoints for login, saved session, guest login and its record, partner (Facebook) login, login count. */
class LoginEndpoints {

	static void register(PlatformServer s) {
	}
}
