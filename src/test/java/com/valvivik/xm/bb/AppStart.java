package com.valvivik.xm.bb;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velrito.efunfunplatformbasesdk.ui.VelritoAdAndVersionActivity;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start (README): the platform stand-in on a free port, the app in Robolectric from its
 * launcher, what each screen and dialog shows, and the game's part: the Unity3DAcitvity methods
 * named in -Dcalls ("Name" or "Name:arg,arg", separated by ';') called as the game's scripts would.
 * Each message to the game is printed by the UnityPlayer stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

	private Dialog lastDialog;

	@Test
	public void start() throws Exception {
		System.out.println("platform stand-in at " + AppTestSupport.server().getPort());
		Activity splash = Robolectric.buildActivity(VelritoAdAndVersionActivity.class).setup().get();
		show(splash);
		// The splash gets 6 s to check the version and ask for the game.
		settle(6000);
		// This is null when the splash asked for nothing or for an intent without a component. The
		// instanceof check then ends the run.
		Activity game = startNext();
		if (!(game instanceof Unity3DAcitvity)) {
			return;
		}
		for (String call : System.getProperty("calls", "").split(";")) {
			if (!call.trim().isEmpty()) {
				play((Unity3DAcitvity) game, call.trim());
				settle(3000);
				// Whatever screen the call asked for is started before the next call.
				startNext();
			}
		}
	}

	private void play(Unity3DAcitvity game, String call) throws Exception {
		String name = call.split(":", 2)[0];
		// The -1 limit keeps empty arguments: "Name:" gives one empty argument and "Name:a," gives
		// two.
		String[] args = call.contains(":") ? call.split(":", 2)[1].split(",", -1) : new String[0];
		System.out.println("game calls " + call);
		for (Method m : Unity3DAcitvity.class.getMethods()) {
			// The first public method with this name and argument count is called. Overloads of
			// equal count are not told apart.
			if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
				Object[] values = new Object[args.length];
				for (int i = 0; i < args.length; i++) {
					Class<?> type = m.getParameterTypes()[i];
					// Only int, long and byte[] are converted. Every other parameter gets the raw
					// String.
					values[i] = type == int.class ? Integer.valueOf(args[i]) : type == long.class ? Long.valueOf(args[i])
							: type == byte[].class ? args[i].getBytes() : args[i];
				}
				Object result = m.invoke(game, values);
				if (m.getReturnType() != void.class) {
					System.out.println("  returned " + result);
				}
				return;
			}
		}
		System.out.println("  no such method with " + args.length + " arguments");
	}

	/** Starts what the app asked for, as Android would, and prints what it shows. */
	private Activity startNext() throws Exception {
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		// Implicit intents such as ACTION_VIEW pages cannot be built as activities here, so they
		// are skipped.
		if (intent == null || intent.getComponent() == null) {
			return null;
		}
		Activity next = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
		show(next);
		settle(3000);
		return next;
	}

	/** Lets the main looper run for up to ms, printing each dialog that shows. */
	private void settle(long ms) throws InterruptedException {
		long end = System.currentTimeMillis() + ms;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Dialog d = ShadowDialog.getLatestDialog();
			// Each dialog is printed once, when first seen showing.
			if (d != null && d != lastDialog && d.isShowing()) {
				lastDialog = d;
				System.out.println("dialog shows: " + texts(d.getWindow().getDecorView()));
			}
			// The sleep gives network threads time to post their answers before the next idle.
			Thread.sleep(50);
		}
	}

	private void show(Activity a) {
		System.out.println("screen " + a.getClass().getSimpleName() + " shows: " + texts(a.getWindow().getDecorView()));
	}

	private static List<String> texts(View v) {
		List<String> out = new ArrayList<String>();
		collect(v, out);
		return out;
	}

	private static void collect(View v, List<String> out) {
		// Hidden subtrees are skipped, so only what a player could see is printed.
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			out.add(((TextView) v).getText().toString());
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				collect(((ViewGroup) v).getChildAt(i), out);
			}
		}
	}
}
