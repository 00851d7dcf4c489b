/*
 * Drives the customer-service screen opened from the game's ServiceView against the test platform
 * server and its list of questions. serviceView saves an account as the logged-in user, picks
 * server "3" and calls ServiceView("role"); open then waits until the service phone text and the
 * expected number of question rows appear. Tests cover the first page of the list, a guest binding
 * before arriving, asking, replying and rating. They also feed answer text straight to the
 * actions' success methods to check the cutting of callback(...) wrappers and the message chosen
 * for each code.
 */
package com.velrito.efunfunplatformbasesdk.ui;

import static com.valvivik.xm.bb.AppTestSupport.idleUntil;
import static com.valvivik.xm.bb.AppTestSupport.noServer;
import static com.valvivik.xm.bb.AppTestSupport.lastSent;
import static com.valvivik.xm.bb.AppTestSupport.server;
import static com.valvivik.xm.bb.AppTestSupport.startNext;
import static org.junit.Assert.assertEquals;

import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.unity3d.player.UnityPlayer;
import com.valvivik.xm.bb.R;
import com.valvivik.xm.bb.Unity3DAcitvity;
import com.velrito.core.BaseAction;
import com.velrito.core.Form;
import com.velrito.efunfunplatformbasesdk.action.VelritoCsCaseAtion;
import com.velrito.efunfunplatformbasesdk.action.VelritoOnlineCSAction;
import com.velrito.efunfunplatformbasesdk.dto.VelritoQuestionDetailEntity;
import com.velrito.efunfunplatformbasesdk.dto.VelritoQuestionListEntity;
import com.velrito.efunfunplatformbasesdk.dto.VelritoUser;
import com.velrito.efunfunplatformbasesdk.util.VelritoBasePlatform;
import com.velrito.server.CsEndpoints;
import com.velrito.server.PlatformServer;

import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Customer service from the game's ServiceView. */
@RunWith(RobolectricTestRunner.class)
public class VelritoCsTest {

	/**
	 * The phone text the screen must show once the service info has loaded.
	 */
	private static final String PHONES = "Taiwan: 0800-000-123\nHong Kong: 800-900-123";
	private PlatformServer s;
	private Unity3DAcitvity game;

	@Before
	public void setUp() throws Exception {
		s = server();
		UnityPlayer.sent.clear();
		VelritoBasePlatform.getInstance().setLoginListener(null);
		// A fresh game activity per test, used as the context for login, server choice and
		// ServiceView.
		game = Robolectric.buildActivity(Unity3DAcitvity.class).setup().get();
	}

	/** The account logged in as the login does, server "3" chosen, then the game's ServiceView("role"). */
	private void serviceView(PlatformServer.Account a) {
		VelritoUser user = new VelritoUser();
		user.setLoginId(a.uid);
		user.setSessionid(a.sessionId);
		user.setState(a.state);
		user.setUserType("velrito");
		VelritoBasePlatform.getInstance().saveLoginInfo(game, user, false, "");
		VelritoBasePlatform.getInstance().setKey(a.sessionId);
		// Server id "3" and name "Server 3" are later sent with each question as servercode and
		// sname.
		game.SetServerId("3", a.uid, "Server 3");
		game.ServiceView("role");
	}

	private VelritoCsActivity open(PlatformServer.Account a, int questions) throws Exception {
		serviceView(a);
		VelritoCsActivity cs = startNext(VelritoCsActivity.class);
		// The row count must match exactly, so a partly filled list keeps the wait going.
		idleUntil(() -> PHONES.equals(text(cs, R.id.eff_cs_phone)) && rows(cs).getChildCount() == questions);
		return cs;
	}

	private static String text(VelritoCsActivity cs, int id) {
		return ((TextView) cs.findViewById(id)).getText().toString();
	}

	private static LinearLayout rows(VelritoCsActivity cs) {
		return cs.findViewById(R.id.eff_cs_questions);
	}

	private static void click(VelritoCsActivity cs, int id, String toast) throws Exception {
		// Reset first so an earlier toast with the same text cannot end the wait.
		ShadowToast.reset();
		cs.findViewById(id).performClick();
		idleUntil(() -> toast.equals(ShadowToast.getTextOfLatestToast()));
	}

	private PlatformServer.Account account() {
		return s.addAccount("cs" + System.nanoTime(), "secret1");
	}

	private CsEndpoints.Question question(PlatformServer.Account a, String title, String content) {
		// The map gives the question's owner uid, game name, title and content.
		CsEndpoints.Question q = new CsEndpoints.Question(Map.of("userid", a.uid, "gname", "BB", "title", title, "content", content));
		s.questions.add(q);
		return q;
	}

	@Test
	public void serviceViewOpensPhonesAndFirstPage() throws Exception {
		PlatformServer.Account a = account();
		// Eleven questions give a first page of 10 rows, newest first: row 0 is q11 and row 9 is
		// q2, leaving q1 off the page.
		for (int i = 1; i <= 11; i++) {
			question(a, "q" + i, "c" + i);
		}
		VelritoCsActivity cs = open(a, 10);
		assertEquals("q11", ((TextView) rows(cs).getChildAt(0)).getText().toString());
		assertEquals("q2", ((TextView) rows(cs).getChildAt(9)).getText().toString());
		assertEquals(View.GONE, cs.findViewById(R.id.eff_cs_detail_layout).getVisibility());
	}

	@Test
	public void guestBindsFirstThenArrives() throws Exception {
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "m-cs");
		PlatformServer.Account g = s.addAccount(null, "rec1");
		g.machineId = "m-cs";
		g.state = "1";
		// For a guest with state "1", ServiceView first opens the bind screen; the service screen
		// follows only after the bind and OnLogin.
		serviceView(g);
		VelritoBindActivity bind = startNext(VelritoBindActivity.class);
		String name = "csguest" + System.nanoTime() % 100000;
		((EditText) bind.findViewById(R.id.eff_bind_input_name)).setText(name);
		((EditText) bind.findViewById(R.id.eff_bind_input_pw)).setText("secret1");
		((EditText) bind.findViewById(R.id.eff_bind_input_conpw)).setText("secret1");
		bind.findViewById(R.id.eff_bind_submit).performClick();
		idleUntil(() -> lastSent("OnLogin") != null);
		assertEquals(name, g.name);
		VelritoCsActivity cs = startNext(VelritoCsActivity.class);
		idleUntil(() -> PHONES.equals(text(cs, R.id.eff_cs_phone)));
		// After binding, the service user is the guest's uid.
		assertEquals(g.uid, VelritoBasePlatform.getInstance().getCsuser().getUserId());
	}

	@Test
	public void askSendsQuestionAndShowsServerErrors() throws Exception {
		PlatformServer.Account a = account();
		VelritoCsActivity cs = open(a, 0);
		((EditText) cs.findViewById(R.id.eff_cs_input_title)).setText("Lost item");
		((EditText) cs.findViewById(R.id.eff_cs_input_content)).setText("I lost my sword");
		((Spinner) cs.findViewById(R.id.eff_cs_type)).setSelection(2);
		click(cs, R.id.eff_cs_send, "Your question was sent.");
		idleUntil(() -> rows(cs).getChildCount() == 1);
		assertEquals("Lost item", ((TextView) rows(cs).getChildAt(0)).getText().toString());
		Map<String, String> asked = s.questions.get(s.questions.size() - 1).form;
		// Joined in order: uid, type 3, gamecode BB, gname BB, servercode 3, sname Server 3, grole
		// role, coop android.
		assertEquals(a.uid + " 3 BB BB 3 Server 3 role android", asked.get("userid") + " " + asked.get("type") + " " + asked.get("gamecode")
				+ " " + asked.get("gname") + " " + asked.get("servercode") + " " + asked.get("sname") + " " + asked.get("grole") + " " + asked.get("coop"));
		// 4901: the title is empty now; 1010: the account is gone
		click(cs, R.id.eff_cs_send, "Please fill in every field.");
		((EditText) cs.findViewById(R.id.eff_cs_input_title)).setText("Again");
		((EditText) cs.findViewById(R.id.eff_cs_input_content)).setText("Still lost");
		// With the account removed, the server answers code 1010 on the next question.
		s.accounts.remove(a);
		click(cs, R.id.eff_cs_send, "Unknown user. Please log in again.");
	}

	@Test
	public void questionOpensAnswersTakesReplyAndMark() throws Exception {
		PlatformServer.Account a = account();
		CsEndpoints.Question q = question(a, "Lost item", "I lost my sword");
		// The answer is stored before the screen opens, so the detail shows it at once.
		q.answer("Service", "When did you lose it?");
		VelritoCsActivity cs = open(a, 1);
		rows(cs).getChildAt(0).performClick();
		idleUntil(() -> cs.findViewById(R.id.eff_cs_detail_layout).getVisibility() == View.VISIBLE);
		// Each line starts with the service name or the account's name; the question asked stays
		// the last line.
		assertEquals("Service: When did you lose it?\n" + a.name + ": I lost my sword", text(cs, R.id.eff_cs_detail));
		// An empty reply is refused by the server with code 4901, shown in the toast.
		click(cs, R.id.eff_cs_reply, "Reply failed. Error code: 4901");
		((EditText) cs.findViewById(R.id.eff_cs_input_reply)).setText("Yesterday");
		click(cs, R.id.eff_cs_reply, "Reply sent.");
		idleUntil(() -> text(cs, R.id.eff_cs_detail).contains("Yesterday"));
		assertEquals("Service: When did you lose it?\n" + a.name + ": Yesterday\n" + a.name + ": I lost my sword", text(cs, R.id.eff_cs_detail));
		// Rating with the bar still at 0 gets code 4901.
		click(cs, R.id.eff_cs_mark, "Rating failed. Error code: 4901");
		((RatingBar) cs.findViewById(R.id.eff_cs_rating)).setRating(4);
		click(cs, R.id.eff_cs_mark, "Thank you for your rating.");
		assertEquals(4, q.mark);
	}

	/**
	 * Feeds text straight to an action's success method with no network. got[0] is read right
	 * after, so this relies on the action notifying observers within that call. Only type 19 takes
	 * parsed JSON; the rest take raw text.
	 */
	private static Map<String, Object> parse(BaseAction action, String text, int type) throws Exception {
		final Form[] got = new Form[1];
		action.addObserver(new Observer() {
			@Override
			public void update(Observable o, Object data) {
				got[0] = (Form) data;
			}
		});
		if (type == 19) {
			action.jsonRequestSuccess(new JSONObject(text), type);
		} else {
			action.stringRequestSuccess(text, type);
		}
		return got[0].getData();
	}

	@SuppressWarnings("unchecked")
	@Test
	public void parsersCutCallbackTextAndNameEachCode() throws Exception {
		VelritoCsCaseAtion cases = new VelritoCsCaseAtion(RuntimeEnvironment.getApplication());
		// The callback(...) wrapper is cut off; the title "Lost (sword)" shows that parentheses
		// inside the JSON survive the cut.
		Map<String, Object> map = parse(cases, "callback({\"code\":4900,\"total\":2,\"totalRecords\":11,\"info\":[{\"id\":7,\"gamename\":\"BB\","
				+ "\"isanswer\":1,\"mark\":3,\"time\":\"t1\",\"edtime\":\"t2\",\"title\":\"Lost (sword)\"}]})", 15);
		VelritoQuestionListEntity e = ((List<VelritoQuestionListEntity>) map.get("qustionList")).get(0);
		// "edtime" becomes the answer time, and the list is stored under the key "qustionList".
		assertEquals("2 11 7 BB 1 3 t1 t2 Lost (sword)", map.get("total") + " " + map.get("totalRecords") + " " + e.getId() + " "
				+ e.getGamename() + " " + e.getIsanswer() + " " + e.getMark() + " " + e.getTime() + " " + e.getAnswertime() + " " + e.getTitle());
		// In the parsed detail list the answer list comes reversed, an empty uname takes the
		// question's "ann", "[Game]" is cut from the question text, and the question comes last.
		map = parse(cases, "callback({\"code\":4900,\"totalRecord\":2,\"uname\":\"ann\",\"content\":\"[Game]Lost it\",\"ctime\":\"t0\",\"answerList\":["
				+ "{\"type\":\"2\",\"uname\":\"Service\",\"content\":\"Found\",\"ctime\":\"t2\"},{\"type\":\"1\",\"uname\":\"\",\"content\":\"Help\",\"ctime\":\"t1\"}]})", 16);
		StringBuilder lines = new StringBuilder();
		for (VelritoQuestionDetailEntity d : (List<VelritoQuestionDetailEntity>) map.get("detailList")) {
			lines.append(d.getType()).append(' ').append(d.getUname()).append(' ').append(d.getContent()).append(' ').append(d.getTime()).append(';');
		}
		assertEquals("1 ann Help t1;2 Service Found t2;1 ann Lost it t0;", lines.toString());
		// Each row holds the request type, the code returned, and the message expected for it.
		String[][] codes = { { "15", "1010", "Could not load your questions. Error code: 1010" },
				{ "16", "4902", "Question not found. Error code: 4902" },
				{ "16", "4901", "Customer service request failed. Error code: 4901" },
				{ "16", "1010", "Unknown user. Error code: 1010" },
				{ "18", "4900", "Reply sent." },
				{ "18", "4901", "Reply failed. Error code: 4901" },
				{ "18", "1010", "Unknown user. Error code: 1010" },
				{ "18", "4902", "The reply could not be sent. Error code: 4902" },
				{ "19", "4900", "Thank you for your rating." },
				{ "19", "4902", "Rating failed. Error code: 4902" },
				{ "17", "4900", "Your question was sent." },
				{ "17", "4901", "Please fill in every field." },
				{ "17", "4902", "Could not send your question." },
				{ "17", "1010", "Unknown user. Please log in again." } };
		for (String[] c : codes) {
			int type = Integer.parseInt(c[0]);
			String json = "{\"code\":" + c[1] + "}";
			// Type 17 (asking) is parsed by VelritoOnlineCSAction, every other type by the case
			// action.
			BaseAction action = type == 17 ? new VelritoOnlineCSAction(RuntimeEnvironment.getApplication()) : cases;
			map = parse(action, type == 19 ? json : "callback(" + json + ")", type);
			assertEquals(c[2], map.get("message"));
			// The code is stored as an Integer, so it compares equal to Integer.valueOf.
			assertEquals(Integer.valueOf(c[1]), map.get("code"));
		}
		// a request that fails carries the network code, not the last answer
		noServer();
		VelritoUser user = new VelritoUser();
		user.setLoginId("1");
		Form[] failed = new Form[1];
		// The case action keeps the observers added by parse as well; this one only records the
		// Form from the failed request.
		cases.addObserver((o, data) -> failed[0] = (Form) data);
		cases.requestQuestionDetail(user, 7);
		idleUntil(() -> failed[0] != null);
		assertEquals(false, failed[0].isSuccess());
		assertEquals(404, failed[0].getData().get("code"));
		// server() is called again so the server is back for tests that follow.
		server();
	}
}
