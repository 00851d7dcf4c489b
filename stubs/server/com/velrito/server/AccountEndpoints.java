package com.velrito.server;

/** The platform stand-in's endpoints for registration, finding an account back, binding a guest. */
class AccountEndpoints {

	static void register(PlatformServer s) {
	}
}
