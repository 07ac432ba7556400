package com.calvetro.ftp.rcp.ui;

import com.calvetro.commons.GRPOApplication;
import com.calvetro.commons.IFileTransferService;
import com.calvetro.commons.IGproApp;
import com.calvetro.commons.ftpservice.IFTPManager;
import com.calvetro.commons.ftpservice.IFTPQueue;
import com.calvetro.ftp.rcp.userservice.FTPFileTransferService;
import com.calvetro.ftp.rcp.userservice.FTPManagerImpl;
import com.calvetro.ftp.rcp.userservice.FTPQueueImpl;
import com.calvetro.ftp.rcp.userservice.FTPUsersServiceImpl;
import com.calvetro.users.IUsersService;

import org.eclipse.e4.core.contexts.ContextFunction;
import org.eclipse.e4.core.contexts.ContextInjectionFactory;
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
		GRPOApplication gproApp = new GRPOApplication();
		// The same instance goes under both keys, so code that injects GRPOApplication or IGproApp
		// shares one object.
		workbenchContext.set(GRPOApplication.class, gproApp);
		workbenchContext.set(IGproApp.class, gproApp);
		// Each service is made by injection, so the ones it needs must be registered before it.
		workbenchContext.set(IFTPManager.class, ContextInjectionFactory.make(FTPManagerImpl.class, workbenchContext));
		workbenchContext.set(IFTPQueue.class, ContextInjectionFactory.make(FTPQueueImpl.class, workbenchContext));
		// The transfer service needs the active shell, so it is made in the context that asks for it.
		workbenchContext.set(IFileTransferService.class.getName(), new ContextFunction() {
			@Override
			public Object compute(IEclipseContext context, String contextKey) {
				return ContextInjectionFactory.make(FTPFileTransferService.class, context);
			}
		});
	}
	
	@PreSave
	void preSave(IEclipseContext workbenchContext) {
		
	}
	
	@ProcessAdditions
	void processAdditions(IEclipseContext workbenchContext) {
		// Made once the model has its context: the users service publishes its login there as soon as
		// it is given the MApplication, which the platform puts in the context before that.
		workbenchContext.set(IUsersService.class, ContextInjectionFactory.make(FTPUsersServiceImpl.class, workbenchContext));
		// The model is loaded now; the e4 life cycle itself never calls @Execute methods.
		ContextInjectionFactory.invoke(this, Execute.class, workbenchContext);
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
