/*
 * Writes the defaults declared in the preferences XML resource into the default shared
 * preferences, then returns the preferences supplied by the injected provider. Passing false to
 * setDefaultValues applies those defaults only if they have not already been set.
 */
package com.sytetix.android.lib.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.sytetix.android.lib.R;

public class SytetixPreferenceInitializer implements PreferenceInitializer {
	private final PreferenceProvider storage;

	public SytetixPreferenceInitializer(PreferenceProvider storage) {
		this.storage = storage;
	}
	
	@Override
	public SharedPreferences initialize(Context appContext) {

		// Apply default values from the preferences XML.
		PreferenceManager.setDefaultValues(appContext, R.xml.preferences, false);
		return storage.getPreferences(appContext);
	}
}
