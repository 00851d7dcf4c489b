// Stand-in for the Facebook SDK's web dialog (not served by any registry): the feed dialog posts its parameters as given and completes with a post id.
package com.facebook.widget;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.facebook.FacebookException;
import com.facebook.Session;

public class WebDialog {
	private final Bundle params;
	private final OnCompleteListener listener;

	private WebDialog(Bundle params, OnCompleteListener listener) {
		this.params = params;
		this.listener = listener;
	}

	/** No page to show: the post id (made from the time of posting) reaches the listener when the main looper next runs. */
	public void show() {
		final Bundle values = new Bundle();
		values.putString("post_id", String.valueOf(System.currentTimeMillis()));
		Log.i("WebDialog", "feed " + params + " posted as " + values.getString("post_id"));
		new Handler(Looper.getMainLooper()).post(() -> listener.onComplete(values, null));
	}

	public interface OnCompleteListener {
		void onComplete(Bundle values, FacebookException error);
	}

	public static class FeedDialogBuilder {
		private final Bundle params;
		private OnCompleteListener listener;

		public FeedDialogBuilder(Context context, Session session, Bundle params) {
			this.params = params;
		}

		public FeedDialogBuilder setOnCompleteListener(OnCompleteListener listener) {
			this.listener = listener;
			return this;
		}

		public WebDialog build() {
			return new WebDialog(params, listener);
		}
	}
}
