// Stand-in for the Facebook SDK's session (not served by any registry): opens when asked, without a login screen, and tells the trackers watching it.
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.facebook.internal.SessionTracker;

import java.util.List;

public class Session {
	private static Session activeSession;

	private final String applicationId;
	private SessionState state = SessionState.CREATED;

	private Session(String applicationId) {
		this.applicationId = applicationId;
	}

	public static Session getActiveSession() {
		return activeSession;
	}

	public static void setActiveSession(Session session) {
		activeSession = session;
	}

	public SessionState getState() {
		return state;
	}

	public boolean isOpened() {
		return state.isOpened();
	}

	public boolean isClosed() {
		return state.isClosed();
	}

	/** OPENING is told at once, OPENED when the main looper next runs (as a login screen would answer); only a new session opens. */
	public void openForPublish(OpenRequest request) {
		if (state != SessionState.CREATED) {
			throw new UnsupportedOperationException("Session: cannot open a session that is " + state);
		}
		Log.i("Session", "openForPublish(" + applicationId + ", " + request.permissions + ", "
				+ request.audience + ", " + request.behavior + ")");
		setState(SessionState.OPENING);
		new Handler(Looper.getMainLooper()).post(() -> setState(SessionState.OPENED));
	}

	private void setState(SessionState newState) {
		state = newState;
		SessionTracker.stateChanged(this, newState);
	}

	public interface StatusCallback {
		void call(Session session, SessionState state, Exception exception);
	}

	public static class Builder {
		private String applicationId;

		/**
		 * context is ignored; the SDK reads the application id from the manifest when none is set.
		 */
		public Builder(Context context) {
		}

		public Builder setApplicationId(String applicationId) {
			this.applicationId = applicationId;
			return this;
		}

		public Session build() {
			return new Session(applicationId);
		}
	}

	public static class OpenRequest {
		private SessionDefaultAudience audience;
		private List<String> permissions;
		private SessionLoginBehavior behavior;

		public OpenRequest(Activity activity) {
		}

		public void setDefaultAudience(SessionDefaultAudience audience) {
			this.audience = audience;
		}

		public void setPermissions(List<String> permissions) {
			this.permissions = permissions;
		}

		public void setLoginBehavior(SessionLoginBehavior behavior) {
			this.behavior = behavior;
		}
	}
}
