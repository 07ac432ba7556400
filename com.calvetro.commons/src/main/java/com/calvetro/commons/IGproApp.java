/*
 * Names an application and gives its version as strings.
 */
package com.calvetro.commons;

public interface IGproApp {
	String getAppName();

	String getVersion();
}
