/*
 * Tests BaseAction against a local HTTP server on the loopback address. The server records the
 * method, raw query, "gamecode" header, Content-Type and body of each request, and answers with a
 * fixed JSON body under a status the test can change. Its address goes into the "velrito.server"
 * system property, which BaseAction.serverUrl uses in place of the scheme and host of each request
 * URL. Each test builds an action whose observer keeps the published Form, then runs the main
 * looper until that Form arrives.
 */
package com.velrito.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.android.volley.VolleyError;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BaseActionTest {

	private HttpServer server;
	/**
	 * Volatile because the server's handler thread writes these and the test thread reads them
	 * after awaitForm returns.
	 */
	private volatile String method, query, gamecode, contentType, body;
	/**
	 * Read by the handler on every exchange, so a test that sets it (500 in
	 * volleyErrorBecomesFailedForm) before sending changes that answer only.
	 */
	private volatile int status = 200;
	/**
	 * Null until the observer added in observedAction receives a Form; awaitForm polls it. JUnit
	 * makes a new instance per test, so it starts null each time.
	 */
	private Form form;

	/** Records the result in map as the actions do. */
	static class TestAction extends BaseAction {
		/**
		 * Keeps the failure given to requestFailHandle, so a test can check that the failure path
		 * ran.
		 */
		VolleyError error;

		TestAction(Context context) {
			super(context);
		}

		@Override
		public void requestBefore() {
		}

		@Override
		public void jsonRequestHandle(JSONObject result, int requestType) {
			// optInt gives 0 if "code" is missing; the server's answer always carries 1000.
			getEmptyMap().put("code", result.optInt("code"));
		}

		@Override
		public void stringRequestHandle(String result, int requestType) {
			getEmptyMap().put("text", result);
		}

		@Override
		public void requestFailHandle(VolleyError error, int requestType) {
			this.error = error;
			// The map gets 404 whatever the HTTP status was: the 500 test still expects 404 here.
			getEmptyMap().put("code", 404);
		}
	}

	@Before
	public void startServer() throws Exception {
		// Port 0 lets the system pick a free port, read back in startServer through
		// getAddress().getPort().
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> {
			method = exchange.getRequestMethod();
			query = exchange.getRequestURI().getRawQuery();
			gamecode = exchange.getRequestHeaders().getFirst("gamecode");
			contentType = exchange.getRequestHeaders().getFirst("Content-Type");
			InputStream in = exchange.getRequestBody();
			ByteArrayOutputStream read = new ByteArrayOutputStream();
			// The whole request body is read before any answer is sent, so body holds the full
			// form text.
			in.transferTo(read);
			body = read.toString("UTF-8");
			byte[] answer = "{\"code\":1000}".getBytes("UTF-8");
			// The declared length is the exact byte count: "{\"code\":1000}" is 13 bytes in UTF-8.
			exchange.sendResponseHeaders(status, answer.length);
			OutputStream out = exchange.getResponseBody();
			out.write(answer);
			out.close();
		});
		server.start();
		System.setProperty("velrito.server", "http://127.0.0.1:" + server.getAddress().getPort());
	}

	@After
	public void stopServer() {
		// Cleared so later tests see request URLs unchanged.
		System.clearProperty("velrito.server");
		server.stop(0);
	}

	private TestAction observedAction() {
		TestAction action = new TestAction(RuntimeEnvironment.getApplication());
		action.addObserver(new Observer() {
			@Override
			public void update(Observable observable, Object data) {
				form = (Form) data;
			}
		});
		return action;
	}

	private void awaitForm() throws InterruptedException {
		// At most 200 rounds of 25 ms, about 5 s. Idling the main looper runs callbacks posted to
		// it, which Robolectric holds until the looper is idled.
		for (int i = 0; i < 200 && form == null; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(25);
		}
		assertNotNull("no answer", form);
	}

	@Test
	public void threeArgumentsSendGetWithHeaders() throws Exception {
		Map<String, String> headers = new HashMap<String, String>();
		headers.put("gamecode", "BB");
		// The three-argument getStringRequest sends a GET, adds the header map, and keeps the
		// query string as given.
		observedAction().getStringRequest("http://mobile.gameplatform.example/allGame.do?method=anListserver", 7, headers);
		awaitForm();
		assertEquals("GET", method);
		assertEquals("method=anListserver", query);
		assertEquals("BB", gamecode);
		assertTrue(form.isSuccess());
		assertEquals("{\"code\":1000}", form.getData().get("text"));
	}

	@Test
	public void fourArgumentsSendPostFormBody() throws Exception {
		Map<String, String> bodyMap = new HashMap<String, String>();
		bodyMap.put("gamecode", "B B");
		// The four-argument getJsonRequest with a body map sends a form-encoded POST; the space in
		// "B B" is encoded as '+', giving "gamecode=B+B".
		observedAction().getJsonRequest("http://mobile.gameplatform.example/guessLogin.do?method=touristLogin", 3, null, bodyMap);
		awaitForm();
		assertEquals("POST", method);
		assertTrue(contentType.startsWith("application/x-www-form-urlencoded"));
		assertEquals("gamecode=B+B", body);
		assertEquals(1000, form.getData().get("code"));
	}

	@Test
	public void volleyErrorBecomesFailedForm() throws Exception {
		// Set before the request, so this exchange answers 500 and the action takes its failure
		// path.
		status = 500;
		TestAction action = observedAction();
		action.getJsonRequest("http://mobile.gameplatform.example/allGame.do?method=anLogin", 1, null);
		awaitForm();
		assertFalse(form.isSuccess());
		assertNotNull(action.error);
		assertEquals(404, form.getData().get("code"));
	}

	@Test
	public void observerGetsRequestType() throws Exception {
		// The request type (10) given to the call comes back in the Form, even with an empty body
		// map.
		observedAction().getJsonRequest("http://mobile.gameplatform.example/Updol/anVerInfo.do", 10, null, new HashMap<String, String>());
		awaitForm();
		assertEquals(10, form.getRequestType());
	}

	@Test
	public void serverUrlKeepsUrlWhenUnset() {
		// With the property unset, serverUrl returns the URL unchanged, scheme included.
		System.clearProperty("velrito.server");
		assertEquals("http://cs.gameplatform.example/q.do?a=1", BaseAction.serverUrl("http://cs.gameplatform.example/q.do?a=1"));
		System.setProperty("velrito.server", "http://127.0.0.1:18080");
		assertEquals("http://127.0.0.1:18080/q.do?a=1", BaseAction.serverUrl("https://cs.gameplatform.example/q.do?a=1"));
	}
}
