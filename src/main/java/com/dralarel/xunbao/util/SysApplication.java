/*
 * A lazily created singleton list of activities. Screens add themselves, and exit() finishes each
 * one in the order added, then empties the list. Entries stay held until exit, even after a screen
 * has finished by itself, and a screen added twice is finished twice.
 */
package com.dralarel.xunbao.util;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the app's screens so that log out and exit can finish them all at once.
 */
public class SysApplication {
	private static SysApplication instance;
	private final List<Activity> activities = new ArrayList<Activity>();

	public static synchronized SysApplication getInstance() {
		if (instance == null) {
			instance = new SysApplication();
		}
		return instance;
	}

	public void addActivity(Activity activity) {
		activities.add(activity);
	}

	/** Finishes every registered screen; the process itself keeps running. */
	public void exit() {
		for (Activity activity : activities) {
			activity.finish();
		}
		activities.clear();
	}
}
