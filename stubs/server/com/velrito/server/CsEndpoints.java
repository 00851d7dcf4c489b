package com.velrito.server;

/** The platform stand-in's endpoints for customer service: questions, answers, replies, marks, phone numbers. */
class CsEndpoints {

	static void register(PlatformServer s) {
	}
}
