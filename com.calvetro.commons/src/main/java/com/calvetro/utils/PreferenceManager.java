package com.calvetro.utils;

/**
 * Global access to the program's preferences. The users service replaces preferenceManager with
 * one whose resolvePreference hands each call to the active user manager.
 */
public abstract class PreferenceManager implements IPrefs {
	public static PreferenceManager preferenceManager;

	protected abstract IPrefs resolvePreference();

	@Override
	public void put(String propKey, String propValue) {
		resolvePreference().put(propKey, propValue);
	}

	@Override
	public String get(String propKey, String defaultValue) {
		return resolvePreference().get(propKey, defaultValue);
	}

	@Override
	public void savePreferences() {
		resolvePreference().savePreferences();
	}
}
