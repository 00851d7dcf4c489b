package com.velrito.server;

/** The platform stand-in's endpoints for the ad install report. */
class AdEndpoints {

	static void register(PlatformServer s) {
	}
}
