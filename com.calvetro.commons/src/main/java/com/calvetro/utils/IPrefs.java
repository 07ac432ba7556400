/*
 * Key-value preferences, with a default for missing keys and an explicit save.
 */
package com.calvetro.utils;

public interface IPrefs {
	void put(String propKey, String propValue);

	String get(String propKey, String defaultValue);

	void savePreferences();
}
