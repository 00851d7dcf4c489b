package com.valvivik.xm.bb;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;
import com.velrito.server.PlatformServer;

import java.io.IOException;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Shared by the tests: the platform stand-in on a free loopback port with velrito.server pointing
 * at it, a bounded wait on the main looper, and starting the activity the app asked for.
 */
public final class AppTestSupport {

	private static PlatformServer server;

	private AppTestSupport() {
	}

	/** Starts the stand-in once for the test JVM and points every request of the app at it (again: other tests move it). */
	public static synchronized PlatformServer server() throws IOException {
		// One server serves the whole JVM. Port 0 lets the system pick a free port.
		if (server == null) {
			server = PlatformServer.start(0);
		}
		System.setProperty("velrito.server", "http://127.0.0.1:" + server.getPort());
		return server;
	}

	/** Points every request of the app at a loopback port where nothing listens; server() points them back. */
	public static void noServer() throws IOException {
		// Starting and then stopping a server yields a loopback port on which nothing listens.
		PlatformServer closed = PlatformServer.start(0);
		closed.stop();
		System.setProperty("velrito.server", "http://127.0.0.1:" + closed.getPort());
	}

	/** Idles the main looper (Volley's answers, posted messages) until done holds; fails after 15 s. */
	public static void idleUntil(BooleanSupplier done) throws InterruptedException {
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			// The looper is idled before each check, so a condition met by queued messages returns
			// without waiting.
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean()) {
				return;
			}
			// The deadline is checked only after the condition, so one last check follows the
			// final idle.
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting on the main looper");
			}
			// The pause lets background threads finish and post to the main looper.
			Thread.sleep(20);
		}
	}

	/** Starts, as Android would, the activity that the app asked for last; it must be of this type. */
	public static <T extends Activity> T startNext(Class<T> type) {
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		// This fails when the app asked for some other activity. It throws when the app asked for
		// nothing.
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** The last text sent to the game with this method name, or null. */
	public static String lastSent(String method) {
		String found = null;
		// The list's lock is held while iterating.
		synchronized (UnityPlayer.sent) {
			for (String line : UnityPlayer.sent) {
				if (line.startsWith("SdkObject." + method + "(")) {
					// "SdkObject." is 10 characters and "(" makes 11. For "SdkObject.OnLogin(x)"
					// this keeps "x". A later match replaces an earlier one.
					found = line.substring(method.length() + 11, line.length() - 1);
				}
			}
		}
		return found;
	}
}
