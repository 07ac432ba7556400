package com.calvetro.ftp.rcp.ui.handlers;

import com.calvetro.commons.model.RemoteServerInfo;
import com.calvetro.commons.model.UserLoginInfo;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.eclipse.equinox.security.storage.ISecurePreferences;
import org.eclipse.equinox.security.storage.SecurePreferencesFactory;
import org.eclipse.equinox.security.storage.StorageException;

/**
 * Stores each profile as a child node of "Profiles" in the default Equinox secure storage, keyed
 * by profile name.
 */
public class ProfileManager {
	private ISecurePreferences preferences;
	private ISecurePreferences profilesNode;

	public ProfileManager() {
		preferences = SecurePreferencesFactory.getDefault();
		profilesNode = preferences.node("Profiles");
	}

	public List<String> getProfilesNames() {
		// Arrays.asList returns a fixed-size list. Adding or removing names throws
		// UnsupportedOperationException.
		return Arrays.asList(profilesNode.childrenNames());
	}

	public HashMap<String, UserLoginInfo> getProfiles() {
		HashMap<String, UserLoginInfo> profiles = new HashMap<String, UserLoginInfo>();
		for (String profileName : profilesNode.childrenNames()) {
			// Profiles that cannot be read come back as null and are left out of the map.
			UserLoginInfo profile = getProfile(profileName);
			if (profile != null) {
				profiles.put(profileName, profile);
			}
		}
		return profiles;
	}

	public UserLoginInfo getProfile(String profileName) {
		// Returns null both for an unknown name and for a StorageException while reading.
		if (profilesNode.nodeExists(profileName)) {
			try {
				return preferencesToProfile(profilesNode.node(profileName));
			} catch (StorageException e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	public boolean saveProfile(String profileName, UserLoginInfo profile) {
		// node() creates the profile node if it is missing. Saving under an existing name
		// overwrites that profile's keys.
		ISecurePreferences profilePref = profilesNode.node(profileName);
		try {
			profilePref.put("ssh_host", profile.getHostInfo().getServerName(), false);
			profilePref.putInt("ssh_port", profile.getHostInfo().getSshPort(), false);
			profilePref.putInt("ftp_port", profile.getHostInfo().getFtpPort(), false);
			profilePref.put("ftp_scheme", profile.getHostInfo().getScheme(), false);
			profilePref.putInt("http_port", profile.getHostInfo().getHttpPort(), false);
			profilePref.put("ssh_user", profile.getUserName(), false);
			// Only the password is stored with encryption.
			profilePref.put("ssh_password", profile.getPassword(), true);
			profilePref.put("email", profile.getEmailAddress(), false);
			profilePref.put("user_home_path", profile.getHostInfo().getUserHomePath(), false);
			// Changes are kept only in memory until flush().
			profilePref.flush();
			return true;
		} catch (StorageException | IOException e) {
			e.printStackTrace();
		}
		return false;
	}

	public boolean importProfiles(Path importPath) {
		return false;
	}

	public boolean exportProfiles(Path exportPath) {
		return false;
	}

	/**
	 * Returns true when the profile did not exist. Returns false only if removing or flushing
	 * fails.
	 */
	public boolean deleteProfile(String profileName) {
		if (profilesNode.nodeExists(profileName)) {
			try {
				profilesNode.node(profileName).removeNode();
				profilesNode.flush();
			} catch (IllegalStateException | IOException e) {
				e.printStackTrace();
				return false;
			}
		}
		return true;
	}

	public UserLoginInfo preferencesToProfile(ISecurePreferences userPrefs) throws StorageException {
		// Missing keys fall back to defaults. A profile saved without a scheme reads back as SFTP.
		String preferenceEmail = userPrefs.get("email", "");
		String preferenceHost = userPrefs.get("ssh_host", "");

		int preferenceSshPort = userPrefs.getInt("ssh_port", RemoteServerInfo.DEFAULT_SSH_PORT);
		int preferenceFtpPort = userPrefs.getInt("ftp_port", RemoteServerInfo.DEFAULT_FTP_PORT);
		String preferenceScheme = userPrefs.get("ftp_scheme", RemoteServerInfo.Scheme_SFTP);
		int preferenceHTTPport = userPrefs.getInt("http_port", RemoteServerInfo.DEFAULT_API_PORT);
		String preferenceUser = userPrefs.get("ssh_user", "");
		String preferencePassword = userPrefs.get("ssh_password", "");
		String preferenceHome = userPrefs.get("user_home_path", "");

		UserLoginInfo profile = new UserLoginInfo();
		profile.setHostInfo(new RemoteServerInfo(preferenceHost, preferenceHost, preferenceHTTPport, preferenceSshPort,
				preferenceFtpPort, preferenceHome));
		profile.getHostInfo().setScheme(preferenceScheme);
		profile.setUserName(preferenceUser);
		profile.setPassword(preferencePassword);
		profile.setEmailAddress(preferenceEmail);
		return profile;
	}

}
