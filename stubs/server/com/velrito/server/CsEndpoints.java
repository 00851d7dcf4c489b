package com.velrito.server;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/** The platform stand-in's endpoints for customer service: questions, answers, replies, marks, phone numbers. */
public class CsEndpoints {

	private static final String PATH = "/question/gameQuestion.do?method=";
	private static final AtomicInteger nextId = new AtomicInteger(1);

	/** A player's question as asked (its form) and its answers in the order written (type "1" the player's, "2" customer service's). */
	public static class Question {
		final int id = nextId.getAndIncrement();
		final String time = now();
		public final Map<String, String> form;
		final List<String[]> answers = new CopyOnWriteArrayList<String[]>();
		public volatile int mark;

		public Question(Map<String, String> form) {
			this.form = form;
		}

		/** Customer service answers the question. */
		public void answer(String staff, String text) {
			answers.add(new String[] { "2", staff, text, now() });
		}
	}

	/** The customer-service phone numbers: area, number. */
	private static final String[][] PHONES = { { "Taiwan", "0800-000-123" }, { "Hong Kong", "800-900-123" } };

	static void register(PlatformServer s) {
		s.route(PATH + "js_questionMobile", p -> ask(s, p));
		s.route(PATH + "js_getQuestionListMobile", p -> list(s, p));
		s.route(PATH + "js_getQuestionMobile", p -> detail(s, p));
		s.route(PATH + "js_answerMobile", p -> reply(s, p));
		s.route(PATH + "js_mobile_givemark", p -> mark(s, p));
		s.route("/interface/csphone/getCsPhone.jsp", p -> {
			List<String> phones = new ArrayList<String>();
			for (String[] ph : PHONES) {
				phones.add(PlatformServer.json("name", ph[0], "number", ph[1]));
			}
			return with(PlatformServer.json("code", "91000"), "phoneArr", phones);
		});
	}

	/** A new question: 4900; 4901 a parameter missing, 1010 no such user. */
	private static String ask(PlatformServer s, Map<String, String> p) {
		for (String key : new String[] { "type", "title", "content", "userid", "gamecode", "servercode" }) {
			if (p.getOrDefault(key, "").isEmpty()) {
				return callback(PlatformServer.json("code", 4901));
			}
		}
		if (user(s, p) == null) {
			return callback(PlatformServer.json("code", 1010));
		}
		s.questions.add(new Question(p));
		return callback(PlatformServer.json("code", 4900));
	}

	/** A page of the user's questions, newest first: 4900 with total (pages) and totalRecords. */
	private static String list(PlatformServer s, Map<String, String> p) {
		if (!p.getOrDefault("pageid", "").matches("[1-9][0-9]*") || !p.getOrDefault("pagesize", "").matches("[1-9][0-9]*")) {
			return callback(PlatformServer.json("code", 4901));
		}
		if (user(s, p) == null) {
			return callback(PlatformServer.json("code", 1010));
		}
		List<Question> mine = new ArrayList<Question>();
		for (Question q : s.questions) {
			if (q.form.get("userid").equals(p.get("userid"))) {
				mine.add(0, q);
			}
		}
		int size = Integer.parseInt(p.get("pagesize"));
		int from = (Integer.parseInt(p.get("pageid")) - 1) * size;
		List<String> info = new ArrayList<String>();
		for (int i = from; i < Math.min(from + size, mine.size()); i++) {
			Question q = mine.get(i);
			String answered = "";
			for (String[] a : q.answers) {
				if ("2".equals(a[0])) {
					answered = a[3];
				}
			}
			info.add(PlatformServer.json("id", q.id, "gamename", q.form.get("gname"), "title", q.form.get("title"), "time", q.time,
					"edtime", answered, "isanswer", answered.isEmpty() ? 0 : 1, "mark", q.mark));
		}
		return callback(with(PlatformServer.json("code", 4900, "total", (mine.size() + size - 1) / size,
				"totalRecords", mine.size()), "info", info));
	}

	/** The question and its answers, newest answer first: 4900; 4901, 1010, 4902 no such question of the user. */
	private static String detail(PlatformServer s, Map<String, String> p) {
		String error = check(s, p);
		if (error != null) {
			return callback(error);
		}
		Question q = question(s, p);
		List<String> answers = new ArrayList<String>();
		for (String[] a : q.answers) {
			answers.add(0, PlatformServer.json("type", a[0], "uname", a[1], "content", a[2], "ctime", a[3]));
		}
		return callback(with(PlatformServer.json("code", 4900, "totalRecord", answers.size(), "uname",
				user(s, p).name, "content", q.form.get("content"), "ctime", q.time), "answerList", answers));
	}

	/** The player's reply to a question: 4900; 4901 (empty reply), 1010, 4902. */
	private static String reply(PlatformServer s, Map<String, String> p) {
		String error = p.getOrDefault("content", "").isEmpty() ? PlatformServer.json("code", 4901) : check(s, p);
		if (error != null) {
			return callback(error);
		}
		question(s, p).answers.add(new String[] { "1", "", p.get("content"), now() });
		return callback(PlatformServer.json("code", 4900));
	}

	/** The player's mark (1 to 5) of a question, as plain JSON: 4900; 4901, 1010, 4902. */
	private static String mark(PlatformServer s, Map<String, String> p) {
		String error = p.getOrDefault("mark", "").matches("[1-5]") ? check(s, p) : PlatformServer.json("code", 4901);
		if (error != null) {
			return error;
		}
		question(s, p).mark = Integer.parseInt(p.get("mark"));
		return PlatformServer.json("code", 4900);
	}

	/** The error answer for a question request (gqid, userid), or null when the user holds the question. */
	private static String check(PlatformServer s, Map<String, String> p) {
		if (!p.getOrDefault("gqid", "").matches("[0-9]+")) {
			return PlatformServer.json("code", 4901);
		}
		if (user(s, p) == null) {
			return PlatformServer.json("code", 1010);
		}
		return question(s, p) == null ? PlatformServer.json("code", 4902) : null;
	}

	private static PlatformServer.Account user(PlatformServer s, Map<String, String> p) {
		String userid = p.get("userid");
		return s.findAccount(a -> a.uid.equals(userid));
	}

	private static Question question(PlatformServer s, Map<String, String> p) {
		for (Question q : s.questions) {
			if (String.valueOf(q.id).equals(p.get("gqid")) && q.form.get("userid").equals(p.get("userid"))) {
				return q;
			}
		}
		return null;
	}

	/** The JSON object with one more member, a list of JSON objects. */
	private static String with(String json, String key, List<String> items) {
		return json.substring(0, json.length() - 1) + ",\"" + key + "\":[" + String.join(",", items) + "]}";
	}

	/** The customer-service answers are JSONP text: callback({...}). */
	private static String callback(String json) {
		return "callback(" + json + ")";
	}

	private static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}
}
