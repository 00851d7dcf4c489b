/*
 * Builds a feed post from the intent extras (title, caption, description, link, picture) and shows
 * the Facebook feed web dialog for it. When no open active session exists, publishFeedDialog sets
 * isPublishStory and calls loginFB, which reuses or creates a session and opens it for publishing.
 * The status callback passes each session change to onSessionStateChange, which shows the dialog
 * once the session opens. Lifecycle calls are forwarded to UiLifecycleHelper, and the pending
 * reauthorization flag survives recreation through the saved instance state. Any dialog result
 * shows a toast and finishes the activity, and a closed session also finishes it.
 */
package com.velrito.efunfunplatformbasesdk.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;

import com.velrito.core.Form;
import com.velrito.efunfunplatformbasesdk.util.VelritoLog;
import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.Session;
import com.facebook.SessionDefaultAudience;
import com.facebook.SessionLoginBehavior;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.internal.SessionTracker;
import com.facebook.widget.WebDialog;

import java.util.Arrays;
import java.util.List;

public class VelritoFacebookShareActivity extends VelritoBaseView {
	private static final String TAG = "FacebookShareActivity";

	/**
	 * Key for pendingPublishReauthorization in the saved state bundle, written in
	 * onSaveInstanceState and read back in onCreate.
	 */
	private static final String PENDING_PUBLISH_KEY = "pendingPublishReauthorization";
	/**
	 * The only permission loginFB asks for when it opens a session for publishing.
	 */
	private static final List<String> PERMISSIONS = Arrays.asList("publish_stream");
	/**
	 * Here this is only restored from saved state and cleared when the session reports
	 * OPENED_TOKEN_UPDATED.
	 */
	private boolean pendingPublishReauthorization = false;
	
	protected UiLifecycleHelper uiHelper;
	
	/**
	 * Set by publishFeedDialog when it has to log in first; onSessionStateChange clears it before
	 * publishing, so a later open event, such as the state replay in onResume, does not show a
	 * second dialog.
	 */
	protected boolean isPublishStory = false;

	private Session currentSession;
	/**
	 * Created on the first loginFB call and reused afterwards; it reports session changes to the
	 * same callback as the helper.
	 */
	private SessionTracker sessionTracker;
	
	private String title;
	private String caption;
	private String description;
	private String link;
	private String pictureUrl;
	private Bundle postParams;
	
	private int feedType;
	private final int FEED_DIALOG_TYPE = 2;// Feed 对话框

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The helper and the tracker share one callback, so every state change ends in
		// onSessionStateChange.
		uiHelper = new UiLifecycleHelper(getActivity(), callback);
		uiHelper.onCreate(savedInstanceState);

		if (savedInstanceState != null) {
			pendingPublishReauthorization = savedInstanceState.getBoolean(
					PENDING_PUBLISH_KEY, false);
		}
		title = getIntent().getStringExtra("title");
		caption = getIntent().getStringExtra("caption");
		description = getIntent().getStringExtra("description");
		link = getIntent().getStringExtra("link");
		pictureUrl = getIntent().getStringExtra("picture");

		// Keys are the feed dialog parameters; an absent extra is stored as a null value.
		postParams = new Bundle();
		postParams.putString("name", title);
		postParams.putString("caption", caption);
		postParams.putString("description", description);
		postParams.putString("link", link);
		postParams.putString("picture", pictureUrl);
		// Runs on every create, including recreation, so a missing or unopened session starts a
		// login here.
		publishFeedDialog();
	}


	private Session.StatusCallback callback = new Session.StatusCallback() {
		@Override
		public void call(Session session, SessionState state,
				Exception exception) {
			VelritoLog.i(TAG, "Session.StatusCallback");
			onSessionStateChange(session, state, exception);
		}
	};

	protected void onSessionStateChange(Session session, SessionState state,
			Exception exception) {
		// OPENED and OPENED_TOKEN_UPDATED both count as opened, so a token refresh can also
		// trigger the pending publish.
		if (state.isOpened()) {
			VelritoLog.i(TAG, "state Opened()");
			if (pendingPublishReauthorization
					&& state.equals(SessionState.OPENED_TOKEN_UPDATED)) {
				pendingPublishReauthorization = false;
				VelritoLog.i(TAG, "notPendingPublishReauthorization");
			}
			if (state.isOpened() && isPublishStory) {
				isPublishStory = false;
				VelritoLog.i(TAG, "publishFeedDialog");
				publishFeedDialog();
			}
		} else if (state.isClosed()) {
			// A closed session, for instance after a failed or refused login, ends the activity
			// without posting.
			VelritoLog.i(TAG, "Logged out...");
			finish();
		}

	}

	@Override
	public void onResume() {
		// Landscape is forced before super.onResume.
		if (getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}
		super.onResume();
		Session session = Session.getActiveSession();
		// Replays the current state on resume; a session that is neither opened nor closed, such
		// as one still opening, is skipped and reported later by the callback.
		if (session != null && (session.isOpened() || session.isClosed())) {
			onSessionStateChange(session, session.getState(), null);
		}
		uiHelper.onResume();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Lets the session receive the result of the login activity, which then reaches the
		// callback.
		uiHelper.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onPause() {
		super.onPause();
		uiHelper.onPause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		uiHelper.onDestroy();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean(PENDING_PUBLISH_KEY, pendingPublishReauthorization);
		uiHelper.onSaveInstanceState(outState);
	}

	@Override
	public void requestSuccess(Form form) {
	}

	@Override
	public void requestFail(Form form) {
		
	}
	
	/**
	 * 返回一个当前Activity对象
	 */
	public Activity getActivity() {
		// Used as the context for the helper, the tracker and the dialog builder.
		return VelritoFacebookShareActivity.this;
	}

	private void publishFeedDialog() {
		Session session = Session.getActiveSession();
		if (session == null || !session.getState().isOpened()) {
			VelritoLog.i(TAG, "loginFB");
			feedType = FEED_DIALOG_TYPE;
			isPublishStory = true;
			loginFB();
		} else {
			VelritoLog.i(TAG, "new feedDialog");
			// The dialog posts postParams with the active session, which is open on this branch.
			WebDialog feedDialog = (new WebDialog.FeedDialogBuilder(getActivity(),
					Session.getActiveSession(), postParams))
					.setOnCompleteListener(new WebDialog.OnCompleteListener() {

						@Override
						public void onComplete(Bundle values,
								FacebookException error) {
							VelritoLog.i(TAG, "OnCompleteListener");
							// Toasts and finish are done on the UI thread.
							runOnUiThread(new Runnable() {

								@Override
								public void run() {
									VelritoLog.i(TAG, "runOnUiThread");
									// Four outcomes: no error with a post_id means posted, no
									// error without one means the Cancel button, a cancel
									// exception means the close button, and anything else is a
									// failure.
									if (error == null) {
										// When the story is posted,
										// echo the success and the post ID.
										final String postId = values
												.getString("post_id");
										if (postId != null) {
											VelritoLog.i(TAG, "postId= "
													+ postId);
											showToast(getResString("velrito_fb_share_sucess"));
									
										} else {
											// User clicked the Cancel button
								
											showToast(getResString("velrito_fb_share_cancel"));
										}
									} else if (error instanceof FacebookOperationCanceledException) {
										// User clicked the "x" button
							
										showToast(getResString("velrito_fb_share_cancel"));
										
									} else {
										// Generic, ex: network error
									
										showToast(getResString("velrito_fb_share_fail"));
										
									}
									// 返回上一页
									VelritoLog.i(TAG, "backTheGame");
									// Reached in all four outcomes, so the activity ends after one
									// dialog.
									finish();

								}
							});
						}
					}).build();

			feedDialog.show();
		}
	}
	
	private void loginFB() {
		if (sessionTracker == null) {
			VelritoLog.i(TAG, "new SessionTracker");
			sessionTracker = new SessionTracker(getActivity(), callback, null,
					false);
		}
		currentSession = sessionTracker.getSession();
		// A missing or closed session is dropped from the tracker and replaced by a new one built
		// with the app id from the "app_id" string resource, which also becomes the active
		// session.
		if (currentSession == null || currentSession.getState().isClosed()) {
			VelritoLog.i(TAG, "new currentSession");
			sessionTracker.setSession(null);
			Session session = new Session.Builder(this).setApplicationId((getString(getResources().getIdentifier("app_id", "string", getPackageName())))).build();
			Session.setActiveSession(session);
			currentSession = session;
		}

		// A session still opening (a login asked for before this activity was recreated) is not
		// opened again; the callback publishes once it opens.
		if (!currentSession.isOpened() && currentSession.getState() != SessionState.OPENING) {
			Session.OpenRequest openRequest = new Session.OpenRequest(this);

			if (openRequest != null) {
				VelritoLog.i(TAG, "openRequest");
				openRequest.setDefaultAudience(SessionDefaultAudience.EVERYONE);
				openRequest.setPermissions(PERMISSIONS);
				// SUPPRESS_SSO makes the login use the web dialog instead of the installed
				// Facebook app.
				openRequest.setLoginBehavior(SessionLoginBehavior.SUPPRESS_SSO);

				// Asks for PERMISSIONS; the result comes back through callback, and
				// onSessionStateChange publishes once the session is open.
				currentSession.openForPublish(openRequest);
			}
		}
	}
}
