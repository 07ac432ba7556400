/*
 * Adapts UserManager to FTP by keeping preferences in an injected Eclipse preference node and by
 * checking connections through IFTPManager. The preference methods do nothing when the node was
 * not injected. getCheckStatus returns one status entry whose check reads the login's fields only
 * when it runs.
 */
package com.calvetro.ftp.rcp.userservice;

import com.calvetro.commons.ftpservice.IFTPManager;
import com.calvetro.commons.model.ServiceStatus;
import com.calvetro.commons.model.UserLoginInfo;
import com.calvetro.users.UserManager;

import jakarta.inject.Inject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.e4.core.di.extensions.Preference;
import org.osgi.service.prefs.BackingStoreException;

public class FTPUserManager extends UserManager{

	@Inject @Preference(nodePath = "com.calvetro.users.FTPUserManager")
	IEclipsePreferences preferences;
	@Inject
	IFTPManager ftpManager;

	public String get(String propKey, String defaultValue) {
		// Without a node this returns null, not defaultValue.
		if(preferences == null) return null;
		return preferences.get(propKey, defaultValue);
	}
	public void put(String propKey, String propValue) {
		if(preferences == null) return;
		preferences.put(propKey, propValue);
	}
	public void savePreferences() {
		if(preferences == null) return;
		try {
			preferences.flush();
		} catch (BackingStoreException e) {
			// A failed flush is only printed, and the values stay in the in-memory node.
			e.printStackTrace();
		}
	}
	@Override
	public boolean testFTPConnection(String host, int port, String user, String password, String scheme) {
		// IFTPManager takes its arguments in a different order: scheme, user, password, host,
		// port.
		return ftpManager.testConnection(scheme, user, password, host, port);
	}
	@Override
	protected void postLoginHandle() throws IOException {
	}
	@Override
	public List<ServiceStatus> getCheckStatus(UserLoginInfo userLogin) {
		List<ServiceStatus> services = new ArrayList<ServiceStatus>();
		// The instance initializer sets the entry name, so scheme "ftp" gives "ftp Service".
		services.add(new ServiceStatus() {
			{
				String scheme = userLogin.getHostInfo().getScheme();
				name =scheme+" Service";
			}
			@Override
			public boolean runCheck() {
				// Fields are read each time runCheck is called, so later edits to userLogin are
				// picked up.
				String userName = userLogin.getUserName();
				String host = userLogin.getHostInfo().getServerURL();
				int ftpPort = userLogin.getHostInfo().getFtpPort();
				String password = userLogin.getPassword();
				String scheme=userLogin.getHostInfo().getScheme();
				return ftpManager.testConnection(scheme, userName, password, host, ftpPort);
			}
		});
		return services;
	}
	@Override
	protected void checkIfRooted() {
		try {
			// Set to true first so that the flag stays true if isChRooted throws.
			chRooted = true;
			chRooted = ftpManager.isChRooted();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

}
