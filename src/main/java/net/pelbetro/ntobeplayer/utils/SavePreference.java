package net.pelbetro.ntobeplayer.utils;

import android.content.Context;

/**
 * Keeps int settings, such as the music repeat mode, in the app's SharedPreferences so they
 * survive a restart. A key never stored reads as 0.
 */
public class SavePreference {
	private static SavePreference sInstance;

	public static synchronized SavePreference getInstance() {
		if (sInstance == null)
			sInstance = new SavePreference();
		return sInstance;
	}

	public int getSheredPref(Context context, String key) {
		return context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE).getInt(key, 0);
	}

	public void setSheredPref(Context context, String key, int value) {
		context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE).edit().putInt(key, value).commit();
	}
}
