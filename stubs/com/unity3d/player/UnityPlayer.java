package com.unity3d.player;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Unity engine's UnityPlayer: the game's current activity, and the messages the
 * plug-in sends to game objects, printed one a line and kept in order.
 */
public class UnityPlayer {

	public static Activity currentActivity;

	public static final List<String> mMessages = new ArrayList<String>();

	public static void UnitySendMessage(String gameObject, String methodName, String message) {
		String line = gameObject + " " + methodName + " " + message;
		System.out.println(line);
		mMessages.add(line);
	}
}
