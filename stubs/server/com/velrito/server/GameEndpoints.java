package com.velrito.server;

/** The platform stand-in's endpoints for server list, a user's server, crash reports and the game's HTTP posts. */
class GameEndpoints {

	static void register(PlatformServer s) {
	}
}
