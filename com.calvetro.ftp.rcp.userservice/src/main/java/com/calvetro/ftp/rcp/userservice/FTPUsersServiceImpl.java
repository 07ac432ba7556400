/*
 * Keeps the active login, stores it in Eclipse secure storage and publishes it in the application
 * context under "ACTIVE_LOGIN". Dependency injection calls setMApplication before init, so the
 * first publish carries null. init then opens the storage node, builds an FTPUserManager through
 * the context, routes the global PreferenceManager to it, and restores the saved login.
 * changeLogin checks a login with the user manager before it writes anything to storage.
 */
package com.calvetro.ftp.rcp.userservice;

import com.calvetro.commons.ftpservice.IFTPManager;
import com.calvetro.commons.model.RemoteServerInfo;
import com.calvetro.commons.model.UserLoginInfo;
import com.calvetro.users.IUsersService;
import com.calvetro.users.InvalidLoginInfoException;
import com.calvetro.users.UserManager;
import com.calvetro.utils.IPrefs;
import com.calvetro.utils.PreferenceManager;

import jakarta.annotation.PostConstruct;
import jakarta.inject.Inject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.core.di.annotations.Optional;
import org.eclipse.e4.ui.model.application.MApplication;
import org.eclipse.equinox.security.storage.ISecurePreferences;
import org.eclipse.equinox.security.storage.SecurePreferencesFactory;
import org.eclipse.equinox.security.storage.StorageException;

public class FTPUsersServiceImpl implements IUsersService {

	/**
	 * Name of the secure-storage node that holds the ACTIVE_LOGIN key and one child node per saved
	 * login.
	 */
	private static String PREF_STORE_PATH = "com.calvetro.ftp.rcp.userservice.FTPUsersServiceImpl";
	ISecurePreferences prefs;
	FTPUserManager currentUserManager;
	MApplication application;

	@Inject
	IFTPManager ftpManager;

	public FTPUsersServiceImpl() {
		System.out.println("Initializing FTPUsersServiceImpl");
	}
	@Inject
	public void setMApplication(@Optional MApplication application) {
		this.application = application;
		setActiveLoginInCntx();
	}

	/**
	 * Both lists live only in memory and are returned as they are, so callers' changes go straight
	 * into them.
	 */
	private List<UserLoginInfo> users = new ArrayList<UserLoginInfo>();
	private List<RemoteServerInfo> hostsInfo = new ArrayList<RemoteServerInfo>();

	private UserLoginInfo activeLogin=null;

	@Override
	public List<UserLoginInfo> getLoginInfoList() {
		return users;
	}

	@Override
	public List<RemoteServerInfo> getHostsInfoList() {
		return hostsInfo;
	}

	@Override
	public void addLoginInfo(UserLoginInfo newInfo) {
		users.add(newInfo);
	}

	@PostConstruct // Called Automatically by context after the constructor 
	public void init(IEclipseContext context) {
		//Populate active login
		ISecurePreferences preferences = SecurePreferencesFactory.getDefault();
		prefs=preferences.node(PREF_STORE_PATH);
		// Built through the context so that its injected preference node and IFTPManager are
		// filled in.
		currentUserManager=ContextInjectionFactory.make(FTPUserManager.class, context);

		// This replaces a static, process-wide instance. The IPrefs reads currentUserManager on
		// each call rather than when it is created.
		PreferenceManager.preferenceManager = new PreferenceManager() {
			@Override
			protected IPrefs resolvePreference() {
				return new IPrefs() {

					@Override
					public void put(String propKey, String propValue) {
						currentUserManager.put(propKey,propValue);
					}

					@Override
					public String get(String propKey, String defaultValue) {
						return currentUserManager.get(propKey,defaultValue);
					}

					@Override
					public void savePreferences() {
						currentUserManager.savePreferences();
					}
				};
			}
		};
		// Anything that later injects UserManager from this context receives this same instance.
		context.set(UserManager.class, currentUserManager);
		String activeUserNode=null;
		try {
			activeUserNode = prefs.get("ACTIVE_LOGIN", null);
			if(prefs.nodeExists(activeUserNode)) {

				ISecurePreferences userPrefs = prefs.node(activeUserNode);

				String preferenceEmail = userPrefs.get("email", "");
				String preferenceHost = userPrefs.get("ssh_host", "");
				// The port falls back to "22". A stored value that is not a number makes parseInt
				// throw, and the catch below leaves activeLogin null.
				String preferencePort = userPrefs.get("ftp_port","22");
				String preferenceUser = userPrefs.get("ssh_user", "");
				String preferencePassword = userPrefs.get("ssh_password","");
				String preferenceScheme = userPrefs.get("ftp_scheme","");
				String preferenceHome = userPrefs.get("user_home_path","");

				UserLoginInfo user=new UserLoginInfo();
				// The host string is passed twice, and the stored port is passed twice, beside the
				// default API port.
				user.setHostInfo(new RemoteServerInfo(preferenceHost, preferenceHost,RemoteServerInfo.DEFAULT_API_PORT, 
						Integer.parseInt(preferencePort), Integer.parseInt(preferencePort),
						preferenceHome));

				user.setUserName(preferenceUser);
				user.setPassword(preferencePassword);
				user.setEmailAddress(preferenceEmail);
				user.getHostInfo().setScheme(preferenceScheme);
				activeLogin=user;
				// activeLogin stays set even when setLogin fails; only the context publish is
				// skipped.
				if(currentUserManager.setLogin(activeLogin)) {
					setActiveLoginInCntx();
				}
			}
		}catch(Exception e){
			activeLogin=null;
			e.printStackTrace();
		}
	}
	@Override
	public boolean changeLogin(UserLoginInfo newInfo) {
		// The node name is the user name plus the object's hash, for example "user1#42".
		String activeUserNode=newInfo.getUserName()+"#"+newInfo.hashCode();
		try {
			// Nothing is stored unless the user manager accepts the login.
			if(!currentUserManager.setLogin(newInfo)) {
				return false;
			}
			activeLogin=newInfo;
			// The third argument of ISecurePreferences.put is the encrypt flag. The active-node
			// key, user name, password and scheme are encrypted, while the email, host, port and
			// home path are not.
			prefs.put("ACTIVE_LOGIN", activeUserNode, true);
			ISecurePreferences userPrefs = prefs.node(activeUserNode);
			userPrefs.put("email", activeLogin.getEmailAddress(), false);
			userPrefs.put("ssh_host", activeLogin.getHostInfo().getServerURL(), false);
			userPrefs.put("ftp_port", String.valueOf(activeLogin.getHostInfo().getFtpPort()), false);
			userPrefs.put("ssh_user", activeLogin.getUserName(), true);
			userPrefs.put("ssh_password", activeLogin.getPassword(), true);
			userPrefs.put("ftp_scheme", activeLogin.getHostInfo().getScheme(), true);
			userPrefs.put("user_home_path", activeLogin.getHostInfo().getUserHomePath(), false);
			setActiveLoginInCntx();
			return true;
		} catch (StorageException e) {
			e.printStackTrace();
			return false;
		} catch (InvalidLoginInfoException e) {
			e.printStackTrace();
			return false;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}
	@Override
	public UserLoginInfo getActiveLogin() {
		return activeLogin;
	}

	/**
	 * Does nothing until an MApplication has been injected.
	 */
	private void setActiveLoginInCntx() {
		if(application != null) {
			IEclipseContext appContext = application.getContext();
			appContext.set("ACTIVE_LOGIN", activeLogin);
		}
	}
	@Override
	public UserManager getUserManager() {
		return currentUserManager;
	}
	@Override
	public boolean canLogin(UserLoginInfo newUser) {
		return currentUserManager.testConnection(newUser);
	}
	@Override
	public boolean initLogin() throws Exception {
		// Always false.
		return false;
	}
}
