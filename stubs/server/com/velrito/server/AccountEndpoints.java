package com.velrito.server;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;
import java.util.UUID;

/** The platform stand-in's endpoints for registration, finding an account back, binding a guest. */
class AccountEndpoints {

	private static final String EMAIL = "^[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}$";

	static void register(PlatformServer s) {
		s.route("/allGame.do?method=anRegisterAuth", p -> register(s, p));
		s.route("/GameAccess/Login/forget_password_mobile.jsp", p -> forgetPassword(s, p));
		s.route("/guessLogin.do?method=demoUserLogin", p -> tryPlayFindBack(s, p));
		s.route("/guessLogin.do?method=touristBind", p -> bindGuest(s, p));
	}

	/** A new account: 1003 when the name is held, 1004/1005 for a bad name or password. */
	private static String register(PlatformServer s, Map<String, String> p) {
		String name = p.getOrDefault("username", "");
		String password = decode(p.get("password"));
		if (name.isEmpty() || ("mobile".equals(p.get("type")) && !name.matches("[0-9]+"))) {
			return PlatformServer.json("code", 1004);
		}
		if (password.length() < 6 || password.length() > 32) {
			return PlatformServer.json("code", 1005);
		}
		if (s.findAccount(a -> name.equalsIgnoreCase(a.name)) != null) {
			return PlatformServer.json("code", 1003);
		}
		PlatformServer.Account a = s.addAccount(name, password);
		// a new session, base64 like a login's
		a.sessionId = Base64.getEncoder().encodeToString(UUID.randomUUID().toString().getBytes(StandardCharsets.UTF_8));
		if (name.matches(EMAIL)) {
			a.email = name;
		}
		return PlatformServer.json("code", 1000, "userid", a.uid, "sessionid", a.sessionId, "state", a.state,
				"usertype", "velrito", "ck", a.sessionId);
	}

	/** Sends (logs) a reset mail to an account's email: 9905; 1005 bad format, 1001 no such account. */
	private static String forgetPassword(PlatformServer s, Map<String, String> p) {
		String email = p.getOrDefault("email", "");
		if (!email.matches(EMAIL)) {
			return PlatformServer.json("code", "1005");
		}
		PlatformServer.Account a = s.findAccount(x -> email.equalsIgnoreCase(x.email) || email.equalsIgnoreCase(x.name));
		if (a == null) {
			return PlatformServer.json("code", "1001");
		}
		System.out.println("PlatformServer: password reset mail for " + a.uid + " sent to " + email);
		return PlatformServer.json("code", "9905");
	}

	/**
	 * A guest found by uid and recovery password (the guest's password) becomes the email account
	 * uname: 10000; 10009 wrong uid or recovery password, 10007 the guest is bound already, 10008
	 * the device (mcid) has a bound account (its userName), 10004 uname is held, 10006 a parameter missing.
	 */
	private static String tryPlayFindBack(PlatformServer s, Map<String, String> p) {
		String uid = p.get("uid"), repwd = p.get("repwd"), uname = p.get("uname");
		String pwd = decode(p.get("pwd"));
		if (isEmpty(uid) || isEmpty(repwd) || isEmpty(uname) || pwd.isEmpty() || isEmpty(p.get("mcid"))) {
			return PlatformServer.json("code", "10006", "message", "parameter missing");
		}
		PlatformServer.Account guest = s.findAccount(a -> uid.equals(a.uid) && a.machineId != null);
		if (guest == null || !repwd.equals(guest.password)) {
			return PlatformServer.json("code", "10009", "message", "wrong id or recovery password");
		}
		if (!"1".equals(guest.state)) {
			return PlatformServer.json("code", "10007", "message", "guest already bound");
		}
		PlatformServer.Account device = s.findAccount(a -> p.get("mcid").equals(a.machineId) && !"1".equals(a.state));
		if (device != null) {
			return PlatformServer.json("code", "10008", "message", "device already bound", "userName", device.name);
		}
		if (s.findAccount(a -> uname.equalsIgnoreCase(a.name)) != null) {
			return PlatformServer.json("code", "10004", "message", "account name held");
		}
		bind(guest, uname, pwd);
		return PlatformServer.json("code", "10000", "message", "success");
	}

	/**
	 * Binds the logged-in guest uid to a new account: 10000 with the user; 10005 no such guest,
	 * 10004 already bound, 10003 name held, 10001 the signature (made with the guest's key) fails.
	 */
	private static String bindGuest(PlatformServer s, Map<String, String> p) {
		String name = p.getOrDefault("username", "");
		String password = decode(p.get("password"));
		PlatformServer.Account guest = s.findAccount(a -> a.uid.equals(p.get("uid")) && a.machineId != null);
		if (guest == null) {
			return PlatformServer.json("code", 10005);
		}
		if (!"1".equals(guest.state)) {
			return PlatformServer.json("code", 10004);
		}
		String sign = PlatformServer.md5(guest.sessionId + "GET/allGame/login.do" + p.get("machineid") + "BB" + name + password);
		if (!sign.equalsIgnoreCase(p.get("signature"))) {
			return PlatformServer.json("code", 10001);
		}
		if (s.findAccount(a -> name.equalsIgnoreCase(a.name)) != null) {
			return PlatformServer.json("code", 10003);
		}
		bind(guest, name, password);
		return PlatformServer.json("code", 10000, "userid", guest.uid, "sessionid", guest.sessionId);
	}

	private static void bind(PlatformServer.Account guest, String name, String password) {
		guest.name = name;
		guest.password = password;
		if (name.matches(EMAIL)) {
			guest.email = name;
		}
		guest.state = "0";
	}

	private static boolean isEmpty(String v) {
		return v == null || v.isEmpty();
	}

	private static String decode(String base64) {
		return base64 == null ? "" : new String(Base64.getDecoder().decode(base64), StandardCharsets.UTF_8);
	}

}
