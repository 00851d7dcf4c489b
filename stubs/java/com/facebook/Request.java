// Stand-in for the Facebook SDK's Graph request (not served by any registry): the me-request answers with the user whose id is the system property facebook.user.id, or none when it is unset.
package com.facebook;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.facebook.model.GraphUser;

public class Request {
	private final GraphUserCallback callback;

	private Request(GraphUserCallback callback) {
		this.callback = callback;
	}

	public static Request newMeRequest(Session session, GraphUserCallback callback) {
		return new Request(callback);
	}

	/** Answers when the main looper next runs. */
	public void executeAsync() {
		final String id = System.getProperty("facebook.user.id");
		Log.i("Request", "me: " + id);
		final GraphUser user = id == null ? null : () -> id;
		new Handler(Looper.getMainLooper()).post(() -> callback.onCompleted(user, new Response()));
	}

	public interface GraphUserCallback {
		void onCompleted(GraphUser user, Response response);
	}
}
