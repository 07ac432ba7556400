package com.calvetro.users;

import com.calvetro.commons.model.RemoteServerInfo;
import com.calvetro.commons.model.ServiceStatus;
import com.calvetro.commons.model.UserLoginInfo;

import java.io.IOException;
import java.util.List;

/**
 * Accepts or refuses a login through the checks of its subclass, and holds the user's
 * preferences.
 */
public abstract class UserManager {
	protected boolean chRooted = false;
	protected UserLoginInfo userLogin;

	public abstract String get(String propKey, String defaultValue);

	public abstract void put(String propKey, String propValue);

	public abstract void savePreferences();

	public abstract boolean testFTPConnection(String host, int port, String user, String password, String scheme);

	protected abstract void postLoginHandle() throws IOException;

	public abstract List<ServiceStatus> getCheckStatus(UserLoginInfo userLogin);

	protected abstract void checkIfRooted();

	public boolean testConnection(UserLoginInfo login) {
		RemoteServerInfo host = login.getHostInfo();
		return testFTPConnection(host.getServerURL(), host.getFtpPort(), login.getUserName(), login.getPassword(),
				host.getScheme());
	}

	/**
	 * Throws for a login that cannot be used, returns false when one of its checks fails, else
	 * keeps it and returns true.
	 */
	public boolean setLogin(UserLoginInfo login) throws InvalidLoginInfoException, IOException {
		if (login == null || login.getHostInfo() == null || login.getUserName() == null
				|| login.getUserName().isEmpty()) {
			throw new InvalidLoginInfoException("A login needs a host and a user name");
		}
		for (ServiceStatus check : getCheckStatus(login)) {
			if (!check.runCheck()) {
				return false;
			}
		}
		userLogin = login;
		checkIfRooted();
		postLoginHandle();
		return true;
	}
}
