package com.sytetix.android.lib.service;

import android.content.Context;
import android.content.SharedPreferences;

public interface PreferenceProvider {
	/**
	 * Get default shared preferences.
	 * @param appContext Current application context.
	 * @return default preferences.
	 */
	SharedPreferences getPreferences(Context appContext);
}
