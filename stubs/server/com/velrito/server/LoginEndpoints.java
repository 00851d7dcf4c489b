package com.velrito.server;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;
import java.util.UUID;

/** The platform stand-in's endpoints for login, saved session, guest login and its record, partner (Facebook) login, login count. */
class LoginEndpoints {

	static void register(PlatformServer s) {
		s.route("/allGame.do?method=anLogin", p -> login(s, p));
		s.route("/allGame.do?method=anCheckSession", p -> checkSession(s, p));
		s.route("/guessLogin.do?method=touristLogin", p -> guestLogin(s, p));
		s.route("/mebileRecord.do?method=touristLoginRecord", p -> guestRecord(s, p));
		s.route("/login.do?method=anPartnerLogin", p -> partnerLogin(s, p));
		s.route("/allGame.do?method=getAnMobileMessage", p -> loginCount(s, p));
	}

	/** Name and password from the Authorization header: 1000 with the user; 1004 no such account, 1005 wrong password, 1001 bad request. */
	private static String login(PlatformServer s, Map<String, String> p) {
		String[] auth = decode(p.getOrDefault("authorization", "")).split(":", 2);
		if (auth.length < 2 || !signed(p, "GET/allGame/login.do" + p.get("timestamp"))) {
			return PlatformServer.json("code", 1001);
		}
		PlatformServer.Account a = s.findAccount(x -> auth[0].equalsIgnoreCase(x.name));
		if (a == null) {
			return PlatformServer.json("code", 1004);
		}
		if (!auth[1].equals(a.password)) {
			return PlatformServer.json("code", 1005);
		}
		return user(a, 1000);
	}

	/** A saved session: 1000 when sid was made with the account's current session (the sessionid base64-decoded), else 1001. */
	private static String checkSession(PlatformServer s, Map<String, String> p) {
		PlatformServer.Account a = s.findAccount(x -> x.uid.equals(p.get("uid")));
		if (a == null || !PlatformServer.md5(decode(a.sessionId) + a.uid + p.get("ts") + "GET/AllGameUserActionanCheckSession").equalsIgnoreCase(p.get("sid"))) {
			return PlatformServer.json("code", 1001);
		}
		return PlatformServer.json("code", 1000, "ck", a.sessionId, "key", a.sessionId);
	}

	/** The device's guest account, made on its first visit (state "1", a recovery password): 10000 with the user; 10001 bad request. */
	private static String guestLogin(PlatformServer s, Map<String, String> p) {
		String machineId = p.getOrDefault("machineid", "");
		if (machineId.isEmpty() || !signed(p, "GET/allGame/login.do" + machineId + "BB" + p.get("regfrom"))) {
			return PlatformServer.json("code", 10001);
		}
		PlatformServer.Account a = s.findAccount(x -> machineId.equals(x.machineId));
		if (a == null) {
			a = s.addAccount(null, UUID.randomUUID().toString().substring(0, 8));
			a.machineId = machineId;
			a.state = "1";
		}
		return user(a, 10000);
	}

	/** A guest's recovery record: "1000" with its id and recovery password; "1001" when the device has no guest of that id. */
	private static String guestRecord(PlatformServer s, Map<String, String> p) {
		String uid = p.get("userid"), machineId = p.get("machineid");
		PlatformServer.Account a = s.findAccount(x -> x.uid.equals(uid) && x.machineId != null && x.machineId.equals(machineId));
		if (a == null || !signed(p, machineId + uid + "BB" + "YOUR_SIGNATURE_SALT")) {
			return PlatformServer.json("code", "1001", "message", "no such guest");
		}
		return PlatformServer.json("code", "1000", "message", "ok", "id", a.uid, "pwd", a.password);
	}

	/** Facebook login: the partner account of loginId, made on its first login: 1000 with the user; 1004 bad request. */
	private static String partnerLogin(PlatformServer s, Map<String, String> p) {
		String id = p.getOrDefault("loginId", "");
		if (id.isEmpty() || !"fb".equals(p.get("regfrom")) || !signed(p, "GET/allGame/fblogin.do" + "loginId=" + id + p.get("timestamp"))) {
			return PlatformServer.json("code", 1004);
		}
		PlatformServer.Account a = s.findAccount(x -> id.equals(x.partnerId));
		if (a == null) {
			a = s.addAccount(null, null);
			a.partnerId = id;
		}
		return user(a, 1000);
	}

	/** The report sent after each login: 1000, kept in loginReports; 1001 unknown user or bad signature. */
	private static String loginCount(PlatformServer s, Map<String, String> p) {
		String uid = p.get("userid");
		if (s.findAccount(x -> x.uid.equals(uid)) == null || !signed(p, "POST/allGame/getMobileMessage.do" + p.get("timestamp") + uid)) {
			return PlatformServer.json("code", 1001);
		}
		s.loginReports.add(uid + ":" + p.get("flag"));
		return PlatformServer.json("code", 1000);
	}

	/** Each login opens a new session (a base64 sessionid); the session before it is no longer accepted. */
	private static String user(PlatformServer.Account a, int code) {
		a.sessionId = Base64.getEncoder().encodeToString(UUID.randomUUID().toString().getBytes(StandardCharsets.UTF_8));
		String type = a.partnerId != null ? "fb" : "1".equals(a.state) ? "guest" : "velrito";
		return PlatformServer.json("code", code, "userid", a.uid, "sessionid", a.sessionId, "state", a.state,
				"usertype", type, "ck", a.sessionId, "key", a.sessionId);
	}

	private static boolean signed(Map<String, String> p, String text) {
		return PlatformServer.md5(text).equalsIgnoreCase(p.get("signature"));
	}

	private static String decode(String base64) {
		return new String(Base64.getDecoder().decode(base64), StandardCharsets.UTF_8);
	}

}
