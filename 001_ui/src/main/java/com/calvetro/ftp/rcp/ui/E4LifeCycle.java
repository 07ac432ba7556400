package com.calvetro.ftp.rcp.ui;

import com.calvetro.commons.GRPOApplication;
import com.calvetro.commons.IGproApp;

import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.ui.model.application.MApplication;
import org.eclipse.e4.ui.model.application.ui.basic.MTrimmedWindow;
import org.eclipse.e4.ui.workbench.lifecycle.PostContextCreate;
import org.eclipse.e4.ui.workbench.lifecycle.PreSave;
import org.eclipse.e4.ui.workbench.lifecycle.ProcessAdditions;
import org.eclipse.e4.ui.workbench.lifecycle.ProcessRemovals;
import org.eclipse.e4.ui.workbench.modeling.EModelService;

public class E4LifeCycle {

	@PostContextCreate
	void postContextCreate(IEclipseContext workbenchContext) {
		com.calvetro.utils.Constants.MODULE_ID = "GPRO FTP";
		GRPOApplication rnaseqAPP = new GRPOApplication();
		// The same instance goes under both keys, so code that injects GRPOApplication or IGproApp
		// shares one object.
		workbenchContext.set(GRPOApplication.class, rnaseqAPP);
		workbenchContext.set(IGproApp.class, rnaseqAPP);;
	}
	
	@PreSave
	void preSave(IEclipseContext workbenchContext) {
		
	}
	
	@ProcessAdditions
	void processAdditions(IEclipseContext workbenchContext) {
	}
	
	@ProcessRemovals
	void processRemovals(IEclipseContext workbenchContext) {
	}

	@Execute
	public void init(MApplication application, EModelService modelSer, GRPOApplication app) {
		// The found element must be an MTrimmedWindow or the cast throws.
		MTrimmedWindow window = (MTrimmedWindow) modelSer.find("com.calvetro.ui.main.window", application);
		window.setLabel(app.getAppName() + " " + app.getVersion());
	}
}
