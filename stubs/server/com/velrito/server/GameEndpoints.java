package com.velrito.server;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The platform stand-in's endpoints for server list, a user's server, crash reports and the game's HTTP posts. */
class GameEndpoints {

	/** The game's servers, newest last: serverid, name, address, port, status. */
	static final String[][] SERVERS = { { "1", "Dawn", "127.0.0.1", "7001", "1" }, { "2", "Dusk", "127.0.0.1", "7002", "1" } };

	static void register(PlatformServer s) {
		// the server each user was last given (userid to serverid)
		Map<String, String> assigned = new ConcurrentHashMap<String, String>();
		s.route("/allGame.do?method=anListserver", p -> {
			StringBuilder list = new StringBuilder("[");
			if (PlatformServer.md5("GET/allGame/listserver.do" + p.get("timestamp")).equals(p.get("signature"))) {
				for (String[] sv : SERVERS) {
					list.append(list.length() > 1 ? "," : "").append(server(sv, "name"));
				}
			}
			return list.append(']').toString();
		});
		// the server asked for (servercode), else the user's last one, else the newest; it becomes the user's
		s.route("/allGame.do?method=getNewestAndAssignServer", p -> {
			String uid = p.get("userid");
			if (s.findAccount(a -> a.uid.equals(uid)) == null) {
				return PlatformServer.json("code", 1004, "message", "no such user");
			}
			String code = p.getOrDefault("servercode", assigned.getOrDefault(uid, SERVERS[SERVERS.length - 1][0]));
			for (String[] sv : SERVERS) {
				if (sv[0].equals(code)) {
					assigned.put(uid, code);
					return "{\"code\":9001,\"message\":\"ok\",\"server\":" + server(sv, "server_name") + "}";
				}
			}
			return PlatformServer.json("code", 9002, "message", "no such server");
		});
		// DEFAULT_CRASH_REPORT_URL's path; the game's posts in the tests go to /game/log.do
		s.route("/report", p -> {
			s.crashReports.add(p);
			return "";
		});
		s.route("/game/log.do", p -> {
			s.gamePosts.add(p);
			return "";
		});
	}

	private static String server(String[] sv, String nameKey) {
		return PlatformServer.json("serverid", sv[0], nameKey, sv[1], "address", sv[2], "port", sv[3], "status", sv[4], "game", "BB");
	}

}
