package com.sytetix.android.lib.service;

import android.content.Context;
import android.content.SharedPreferences;

public interface PreferenceInitializer {
	/**
	 * Initializes shared preferences for given application context using specified defaults.
	 * @param appContext Context of the application that owns the preferences.
	 * @return Shared preferences for given app context.
	 */
	SharedPreferences initialize(Context appContext);

}
