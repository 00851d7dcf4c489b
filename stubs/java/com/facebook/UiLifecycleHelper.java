// Stand-in for the Facebook SDK's activity helper (not served by any registry): its callback hears the active session while the activity lives.
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.internal.SessionTracker;

public class UiLifecycleHelper {
	private final SessionTracker tracker;

	public UiLifecycleHelper(Activity activity, Session.StatusCallback callback) {
		tracker = new SessionTracker(activity, callback, null, false);
	}

	public void onCreate(Bundle savedInstanceState) {
		tracker.startTracking();
	}

	public void onResume() {
		tracker.startTracking();
	}

	/** Sessions here open without a login screen, so no result comes back to hand on. */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	public void onPause() {
	}

	/** The active session lives in memory only; nothing is saved. */
	public void onSaveInstanceState(Bundle outState) {
	}

	public void onDestroy() {
		tracker.stopTracking();
	}
}
