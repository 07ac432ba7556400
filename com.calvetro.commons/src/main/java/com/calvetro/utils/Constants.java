package com.calvetro.utils;

public class Constants {
	/** Set by the application at start; GRPOApplication names itself after it. */
	public static String MODULE_ID = "";
	public static final String DEMO_MODE_TRUE = "true";
	public static final String DEMO_MODE_FALSE = "false";
}
