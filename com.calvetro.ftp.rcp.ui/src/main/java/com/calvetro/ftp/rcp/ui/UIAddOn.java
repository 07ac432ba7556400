/*
 * Holds one post-construction hook, which e4 injection calls with the application model and its
 * context.
 */
package com.calvetro.ftp.rcp.ui;

import jakarta.annotation.PostConstruct;

import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.ui.model.application.MApplication;

public class UIAddOn {

	@PostConstruct
	public void init(MApplication application, IEclipseContext context) {
	}
}
