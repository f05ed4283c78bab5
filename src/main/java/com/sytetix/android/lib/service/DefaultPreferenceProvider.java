/*
 * Supplies the app's default SharedPreferences, the same store that PreferenceManager writes
 * default values into.
 */
package com.sytetix.android.lib.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class DefaultPreferenceProvider implements PreferenceProvider {

	@Override
	public SharedPreferences getPreferences(Context appContext) {
		return PreferenceManager.getDefaultSharedPreferences(appContext);
	}
}
