/*
 * Stores connection profiles in Eclipse secure storage, one child node per profile name under the
 * "Profiles" node of the default store. saveProfile writes each value as a key of that node,
 * encrypting only the password, and flushes the store; preferencesToProfile reads them back with
 * defaults for missing keys. getProfile and getProfiles build on that reader, and exportProfiles
 * and importProfiles move all profiles to and from a properties file of "name/key" entries. Most
 * methods print failures and report them as null or false.
 */
package com.calvetro.ftp.rcp.ui.handlers;

import com.calvetro.commons.model.RemoteServerInfo;
import com.calvetro.commons.model.UserLoginInfo;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.eclipse.equinox.security.storage.ISecurePreferences;
import org.eclipse.equinox.security.storage.SecurePreferencesFactory;
import org.eclipse.equinox.security.storage.StorageException;

public class ProfileManager {
	private ISecurePreferences preferences;
	/**
	 * node() creates the "Profiles" child if it does not exist yet.
	 */
	private ISecurePreferences profilesNode;

	public ProfileManager() {
		preferences = SecurePreferencesFactory.getDefault();
		profilesNode = preferences.node("Profiles");
	}

	public List<String> getProfilesNames() {
		// Names of the direct children of "Profiles", one per saved profile.
		return Arrays.asList(profilesNode.childrenNames());
	}

	public HashMap<String, UserLoginInfo> getProfiles() {
		HashMap<String, UserLoginInfo> profiles = new HashMap<String, UserLoginInfo>();
		// A profile that cannot be read comes back null from getProfile and is left out of the
		// map.
		for (String profileName : profilesNode.childrenNames()) {
			UserLoginInfo profile = getProfile(profileName);
			if (profile != null) {
				profiles.put(profileName, profile);
			}
		}
		return profiles;
	}

	public UserLoginInfo getProfile(String profileName) {
		// Checked first because node() would create an empty node for a missing name; a missing
		// name gives null.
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
		// Creates the node for a new name; saving under an existing name overwrites its keys.
		ISecurePreferences profilePref = profilesNode.node(profileName);
		try {
			profilePref.put("ssh_host", profile.getHostInfo().getServerName(), false);
			profilePref.putInt("ssh_port", profile.getHostInfo().getSshPort(), false);
			profilePref.putInt("ftp_port", profile.getHostInfo().getFtpPort(), false);
			profilePref.put("ftp_scheme", profile.getHostInfo().getScheme(), false);
			profilePref.putInt("http_port", profile.getHostInfo().getHttpPort(), false);
			profilePref.put("ssh_user", profile.getUserName(), false);
			// Only the password is encrypted; the other values are stored unencrypted.
			profilePref.put("ssh_password", profile.getPassword(), true);
			profilePref.put("email", profile.getEmailAddress(), false);
			profilePref.put("user_home_path", profile.getHostInfo().getUserHomePath(), false);
			// Writes the store to disk now; a failure here also makes the method return false.
			profilePref.flush();
			return true;
		} catch (StorageException | IOException e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Saves each profile of a file written by exportProfiles. Returns false when the file cannot be
	 * read or a profile cannot be saved.
	 */
	public boolean importProfiles(Path importPath) {
		Properties values = new Properties();
		try (Reader reader = Files.newBufferedReader(importPath)) {
			values.load(reader);
			boolean saved = true;
			for (String key : values.stringPropertyNames()) {
				// Each profile is found by its ssh_port key. Example: "home/ssh_port" gives prefix
				// "home/", its values are read from "home/ssh_host" and so on, and it is saved
				// under the name "home".
				if (key.endsWith("/ssh_port")) {
					String prefix = key.substring(0, key.length() - "ssh_port".length());
					String host = values.getProperty(prefix + "ssh_host");
					// A missing port key makes Integer.parseInt throw NumberFormatException,
					// caught below as a RuntimeException; profiles saved before it stay saved and
					// the method returns false. A missing string key is passed on as null.
					UserLoginInfo profile = new UserLoginInfo(values.getProperty(prefix + "ssh_user"),
							values.getProperty(prefix + "ssh_password"), values.getProperty(prefix + "email"),
							new RemoteServerInfo(host, host, Integer.parseInt(values.getProperty(prefix + "http_port")),
									Integer.parseInt(values.getProperty(prefix + "ssh_port")),
									Integer.parseInt(values.getProperty(prefix + "ftp_port")),
									values.getProperty(prefix + "user_home_path")));
					profile.getHostInfo().setScheme(values.getProperty(prefix + "ftp_scheme"));
					// &= keeps importing after a failed save but makes the result false.
					saved &= saveProfile(prefix.substring(0, prefix.length() - 1), profile);
				}
			}
			return saved;
		} catch (IOException | RuntimeException e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Writes every saved profile, with the values saveProfile keeps (the password in clear), as
	 * properties named "profile name/key". Returns false when the file cannot be written.
	 */
	public boolean exportProfiles(Path exportPath) {
		Properties values = new Properties();
		getProfiles().forEach((profileName, profile) -> {
			Map<String, Object> profileValues = new HashMap<String, Object>();
			profileValues.put("ssh_host", profile.getHostInfo().getServerName());
			profileValues.put("ssh_port", profile.getHostInfo().getSshPort());
			profileValues.put("ftp_port", profile.getHostInfo().getFtpPort());
			profileValues.put("ftp_scheme", profile.getHostInfo().getScheme());
			profileValues.put("http_port", profile.getHostInfo().getHttpPort());
			profileValues.put("ssh_user", profile.getUserName());
			profileValues.put("ssh_password", profile.getPassword());
			profileValues.put("email", profile.getEmailAddress());
			profileValues.put("user_home_path", profile.getHostInfo().getUserHomePath());
			// Properties holds no null: a value that is not set is left out, and reads back as null.
			profileValues.forEach((key, value) -> {
				if (value != null) {
					values.setProperty(profileName + "/" + key, value.toString());
				}
			});
		});
		try (Writer writer = Files.newBufferedWriter(exportPath)) {
			values.store(writer, "Saved profiles");
			return true;
		} catch (IOException e) {
			e.printStackTrace();
		}
		return false;
	}

	public boolean deleteProfile(String profileName) {
		if (profilesNode.nodeExists(profileName)) {
			try {
				// removeNode drops the node with all its keys, and flush makes the removal
				// persistent.
				profilesNode.node(profileName).removeNode();
				profilesNode.flush();
			} catch (IllegalStateException | IOException e) {
				e.printStackTrace();
				return false;
			}
		}
		// A name that does not exist counts as deleted and also returns true.
		return true;
	}

	public UserLoginInfo preferencesToProfile(ISecurePreferences userPrefs) throws StorageException {
		// Missing keys fall back: strings to "", ports to the RemoteServerInfo defaults and the
		// scheme to RemoteServerInfo.Scheme_SFTP. Reading the encrypted password can throw
		// StorageException, which getProfile turns into null.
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
