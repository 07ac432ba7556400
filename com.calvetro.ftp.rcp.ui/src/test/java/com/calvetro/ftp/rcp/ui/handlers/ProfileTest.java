/*
 * Drives creating, editing, using and deleting a saved profile from the connection settings
 * dialog, then checks ProfileManager directly: defaults for a sparse stored profile, export and
 * import of all profiles, and false for a missing or unwritable file.
 */
package com.calvetro.ftp.rcp.ui.handlers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.calvetro.commons.model.UserLoginInfo;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.equinox.security.storage.SecurePreferencesFactory;
import org.eclipse.swt.widgets.Text;
import org.junit.Test;

public class ProfileTest extends DialogTestBase {
	static final String SETTINGS = "Connection configuration";
	static final String FORM = "Profile settings";

	/**
	 * The first List widget in the settings window, which holds the profile names.
	 */
	static org.eclipse.swt.widgets.List profiles() {
		return all(shell(SETTINGS), org.eclipse.swt.widgets.List.class, new ArrayList<org.eclipse.swt.widgets.List>())
				.get(0);
	}

	/** Selects the profile and presses the button beside the list. */
	static Runnable onProfile(String name, String button) {
		return () -> {
			// indexOf gives -1 for an unknown name, an out-of-range index that SWT ignores, so no
			// profile is then selected.
			profiles().setSelection(Arrays.asList(profiles().getItems()).indexOf(name));
			press(SETTINGS, button);
		};
	}

	@Test
	public void profilesAreCreatedEditedUsedAndDeletedInConnectionSettings() {
		startProgram();
		String port = "" + servers.sftp.getPort();
		// Create opens the profile form; it is filled without a name, so OK stays disabled until
		// one is given.
		run(ConnectionMenuHandler.class, () -> press(SETTINGS, "Create"), fill(FORM, "SFTP", port, "secret"), () -> {
			assertFalse(button(FORM, "OK").isEnabled());
			assertTrue(all(shell(FORM), Text.class, new ArrayList<Text>()).stream()
					.anyMatch(text -> text.getText().contains("Connection name is required")));
			field(FORM, "Connection name:").setText("mine");
			// A non-numeric port disables OK again with its own message, before the real port is
			// put back for the test.
			field(FORM, "Port:").setText("x");
			assertFalse(button(FORM, "OK").isEnabled());
			assertTrue(all(shell(FORM), Text.class, new ArrayList<Text>()).stream()
					.anyMatch(text -> text.getText().contains("Port must be a number")));
			field(FORM, "Port:").setText(port);
			press(FORM, "Test connection");
		}, message("Connection settings"), () -> press(FORM, "OK"), onProfile("mine", "Edit"), () -> {
			messages.add(field(FORM, "Connection name:").getText() + " " + field(FORM, "Port:").getText());
			field(FORM, "User Home:").setText("/data");
			press(FORM, "OK");
		}, () -> press(SETTINGS, "FTP (unsafe)"), onProfile("mine", "Use"), () -> {
			messages.add(field(SETTINGS, "Port:").getText() + " " + field(SETTINGS, "User Home:").getText() + " "
					+ button(SETTINGS, "FTP (unsafe)").getSelection());
			// Delete is run inside this step so the Confirm box it opens is answered by the next
			// step.
			onProfile("mine", "Delete").run();
		}, () -> press("Confirm", "OK"), () -> {
			messages.add(Arrays.toString(profiles().getItems()));
			press(SETTINGS, "OK");
		});
		// The test result, the name and port on Edit, port, edited home and FTP unselected after
		// Use, then an empty list after the delete.
		assertEquals(List.of("Connected successfully to 127.0.0.1", "mine " + port, port + " /data false", "[]"), messages);
		// The settings OK made the used profile's login active, with its edited home path.
		assertEquals("/data", usersService.getActiveLogin().getHostInfo().getUserHomePath());
		// The delete also removed it from storage, since a new manager cannot find it.
		assertNull(new ProfileManager().getProfile("mine"));
	}

	@Test
	public void exportThenImportBringsBackEveryProfileWithItsDefaults() throws Exception {
		ProfileManager profileManager = new ProfileManager();
		// A profile saved by an older version, with the host alone, reads back with the defaults.
		SecurePreferencesFactory.getDefault().node("Profiles").node("bare").put("ssh_host", "old.example", false);
		UserLoginInfo bare = profileManager.getProfile("bare");
		// Only ssh_host is stored, so the scheme and ports come back as sftp and the defaults 22,
		// 21 and 80.
		assertEquals("sftp 22 21 80", bare.getHostInfo().getScheme() + " " + bare.getHostInfo().getSshPort() + " "
				+ bare.getHostInfo().getFtpPort() + " " + bare.getHostInfo().getHttpPort());
		assertTrue(profileManager.saveProfile("ftp one", servers.login("ftp")));
		Path file = tmp.getRoot().toPath().resolve("profiles.properties");
		assertTrue(profileManager.exportProfiles(file));
		profileManager.deleteProfile("bare");
		profileManager.deleteProfile("ftp one");
		assertTrue(profileManager.getProfilesNames().isEmpty());

		assertTrue(profileManager.importProfiles(file));
		// Sorted, so the check does not depend on the key order of getProfiles.
		assertEquals(List.of("bare", "ftp one"), new ArrayList<String>(profileManager.getProfiles().keySet()).stream()
				.sorted().toList());
		UserLoginInfo ftp = profileManager.getProfile("ftp one");
		assertEquals("ftp alice secret /home/alice " + servers.login("ftp").getHostInfo().getFtpPort(),
				ftp.getHostInfo().getScheme() + " " + ftp.getUserName() + " " + ftp.getPassword() + " "
						+ ftp.getHostInfo().getUserHomePath() + " " + ftp.getHostInfo().getFtpPort());
		assertEquals("old.example 22", profileManager.getProfile("bare").getHostInfo().getServerURL() + " "
				+ profileManager.getProfile("bare").getHostInfo().getSshPort());

		// A missing file to import and a directory as export target each give false rather than an
		// exception.
		assertFalse(profileManager.importProfiles(file.resolveSibling("missing.properties")));
		assertFalse(profileManager.exportProfiles(tmp.getRoot().toPath()));
	}
}
