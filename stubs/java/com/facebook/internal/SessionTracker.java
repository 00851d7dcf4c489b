// Stand-in for the Facebook SDK's session tracker (not served by any registry): while tracking, its callback hears each state change of its session (or of the active one when it has none).
package com.facebook.internal;

import android.content.Context;

import com.facebook.Session;
import com.facebook.SessionState;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class SessionTracker {
	private static final List<SessionTracker> tracking = new CopyOnWriteArrayList<SessionTracker>();

	private final Session.StatusCallback callback;
	private Session session;

	public SessionTracker(Context context, Session.StatusCallback callback, Session session, boolean startTracking) {
		this.callback = callback;
		this.session = session;
		if (startTracking) {
			startTracking();
		}
	}

	public Session getSession() {
		return session != null ? session : Session.getActiveSession();
	}

	public void setSession(Session session) {
		this.session = session;
	}

	public void startTracking() {
		if (!tracking.contains(this)) {
			tracking.add(this);
		}
	}

	public void stopTracking() {
		tracking.remove(this);
	}

	/** Called by a session whose state changed. */
	public static void stateChanged(Session session, SessionState state) {
		for (SessionTracker tracker : tracking) {
			if (tracker.getSession() == session) {
				tracker.callback.call(session, state, null);
			}
		}
	}
}
