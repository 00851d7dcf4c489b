/*
 * Robolectric starts InjectActivity, whose onCreate calls ViewUtil.inject once, and each test then
 * checks one result of that call. ViewInject fields must hold the views found by resource name,
 * and an onClick name must make a click reach the activity's method of that name. The ActionInject
 * field must hold a new TestAction whose only observer is the activity.
 */
package com.velrito.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.android.volley.VolleyError;
import com.velrito.core.BaseAction;
import com.velrito.core.Form;
import com.velrito.view.annotation.ActionInject;
import com.velrito.view.annotation.ContentViewInject;
import com.velrito.view.annotation.ViewInject;

import java.util.Observable;
import java.util.Observer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ViewUtilTest {

	public static class TestAction extends BaseAction {
		public TestAction(Context context) {
			super(context);
		}

		@Override
		public void requestBefore() {
		}

		@Override
		public void jsonRequestHandle(JSONObject result, int requestType) {
		}

		@Override
		public void stringRequestHandle(String result, int requestType) {
		}

		@Override
		public void requestFailHandle(VolleyError error, int requestType) {
		}
	}

	@ContentViewInject(defType = "layout", name = "velrito_reg")
	public static class InjectActivity extends Activity implements Observer {
		@ViewInject(name = "eff_top")
		View top;
		@ViewInject(defType = "id", name = "velrito_header_back", onClick = "back")
		View back;
		@ActionInject
		TestAction action;
		View clicked;
		Form form;

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			ViewUtil.inject(this);
		}

		/**
		 * This method is private and takes the clicked View, so the click test passes only if
		 * inject finds it by name anyway.
		 */
		private void back(View v) {
			clicked = v;
		}

		@Override
		public void update(Observable observable, Object data) {
			form = (Form) data;
		}
	}

	private InjectActivity start() {
		// setup() runs onCreate through onResume, so inject has already run when the activity is
		// returned.
		return Robolectric.buildActivity(InjectActivity.class).setup().get();
	}

	@Test
	public void fillsViewInjectFieldsByName() {
		InjectActivity activity = start();
		assertSame(activity.findViewById(activity.getResources().getIdentifier("eff_top", "id", activity.getPackageName())), activity.top);
		assertNotNull(activity.back);
	}

	@Test
	public void wiresOnClickToNamedMethod() {
		InjectActivity activity = start();
		activity.back.performClick();
		assertSame(activity.back, activity.clicked);
	}

	@Test
	public void buildsActionObservedByActivity() {
		InjectActivity activity = start();
		assertNotNull(activity.action);
		assertEquals(1, activity.action.countObservers());
		// Request type 5 must come back in the Form that update receives; the empty result string
		// is never checked.
		activity.action.stringRequestSuccess("", 5);
		assertEquals(5, activity.form.getRequestType());
	}
}
