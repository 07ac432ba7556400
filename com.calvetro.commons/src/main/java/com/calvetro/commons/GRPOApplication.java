/*
 * Gives the application's name and version through IGproApp: the name from Constants.MODULE_ID and
 * the version from the OSGi bundle that loaded this class.
 */
package com.calvetro.commons;

import com.calvetro.utils.Constants;

import org.osgi.framework.Bundle;
import org.osgi.framework.FrameworkUtil;

public class GRPOApplication implements IGproApp {

	@Override
	public String getAppName() {
		// Read on each call, so it returns whatever MODULE_ID holds by then.
		return Constants.MODULE_ID;
	}

	/** The version of this bundle, or "" outside OSGi. */
	@Override
	public String getVersion() {
		Bundle bundle = FrameworkUtil.getBundle(GRPOApplication.class);
		return bundle == null ? "" : bundle.getVersion().toString();
	}
}
