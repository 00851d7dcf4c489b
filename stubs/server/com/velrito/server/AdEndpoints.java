package com.velrito.server;

/** The platform stand-in's endpoints for the ad install report. */
class AdEndpoints {

	static void register(PlatformServer s) {
		// VelritoAdAction reads any non-empty answer as saved and an empty one as not saved (it tries again)
		s.route("/mobileAdv.do?method=mobile_adv_saveuse", p -> {
			String machineId = p.get("machineid");
			if (machineId == null || machineId.isEmpty() || !"BB".equals(p.get("gamecode"))) {
				return "";
			}
			s.adReports.add(machineId);
			return PlatformServer.json("code", 1000, "machineid", machineId, "advfrom", p.get("advfrom"));
		});
	}
}
