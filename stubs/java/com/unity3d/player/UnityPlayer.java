// Stand-in for the Unity engine's player (not served by any registry): messages to the game are logged, printed and kept.
package com.unity3d.player;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class UnityPlayer {
	/** Every message the game received, as "object.method(text)", oldest first. */
	public static final List<String> sent = Collections.synchronizedList(new ArrayList<String>());

	public static void UnitySendMessage(String obj, String method, String text) {
		String line = obj + "." + method + "(" + text + ")";
		sent.add(line);
		Log.i("Unity", line);
		System.out.println(line);
	}
}
