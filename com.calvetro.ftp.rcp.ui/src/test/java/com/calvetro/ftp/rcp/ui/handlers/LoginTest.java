/*
 * Drives the quick-connect and connection settings dialogs and the user manager against the test
 * servers, checking which message each wrong input gives, which login ends up active in the
 * service and the context, and that it comes back after a restart through secure storage.
 */
package com.calvetro.ftp.rcp.ui.handlers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.calvetro.commons.model.UserLoginInfo;
import com.calvetro.users.InvalidLoginInfoException;
import com.calvetro.users.UserManager;
import com.calvetro.utils.PreferenceManager;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.equinox.internal.security.storage.SecurePreferencesMapper;
import org.eclipse.swt.widgets.Text;
import org.junit.Test;

public class LoginTest extends DialogTestBase {
	static final String QUICK = "Connection configuration";

	/**
	 * The running SFTP test server's port as text for the Port field.
	 */
	String sftpPort() {
		return "" + servers.sftp.getPort();
	}

	@Test
	public void quickConnectTestsTheLoginAndOkMakesItActive() {
		startProgram();
		// Tests a bad port, then the right port with a wrong password, then the right password,
		// each followed by its message; OK then makes the login active.
		run(QuickConnectionMenuHandler.class, fill(QUICK, "SFTP", "x", "wrong"), () -> press(QUICK, "Test connection"),
				message("Connection settings"), () -> field(QUICK, "Port:").setText(sftpPort()),
				() -> press(QUICK, "Test connection"), message("Connection settings"),
				() -> field(QUICK, "Password:").setText("secret"), () -> press(QUICK, "Test connection"),
				message("Connection settings"), () -> press(QUICK, "OK"));
		assertEquals(List.of("Port must be a number", "Cannot connect to 127.0.0.1", "Connected successfully to 127.0.0.1"),
				messages);
		UserLoginInfo active = usersService.getActiveLogin();
		assertEquals(servers.sftp.getPort(), active.getHostInfo().getFtpPort());
		// The service also publishes the active login in the context under "ACTIVE_LOGIN".
		assertSame(active, context.get("ACTIVE_LOGIN"));
	}

	@Test
	public void connectionSettingsStaysOpenOnEachRefusalAndShowsTheDemoNotice() {
		startProgram();
		// With DEMO_MODE "true", the accepted save is followed by the demo-mode notice.
		preferences.put("DEMO_MODE", "true");
		String title = "Connection configuration";
		// An emptied host disables OK and shows its required message; unselecting the only chosen
		// scheme then gives the scheme error.
		run(ConnectionMenuHandler.class, fill(title, "FTP (unsafe)", "x", "wrong"), () -> {
			field(title, "Host / IP:").setText("");
			assertFalse(button(title, "OK").isEnabled());
			assertTrue(all(shell(title), Text.class, new ArrayList<Text>()).stream()
					.anyMatch(text -> text.getText().contains("Host name is required")));
			field(title, "Host / IP:").setText("127.0.0.1");
			button(title, "FTP (unsafe)").setSelection(false);
			press(title, "OK");
		}, message("Connection settings"), () -> press(title, "SFTP"), () -> press(title, "OK"),
				message("Save configuration"), () -> field(title, "Port:").setText(sftpPort()),
				() -> press(title, "OK"), message("Save configuration"),
				() -> field(title, "Password:").setText("secret"), () -> press(title, "OK"), message("DEMO MODE"));
		// One message per refused OK, in order: no scheme, the unparsable port "x", the wrong
		// password, then the notice once the login is taken.
		assertEquals(List.of("A Scheme must be selected", "Error saving configuration: For input string: \"x\"",
				"Error saving configuration: Invalid Login",
				"Please, note that this software is running in demo mode. Some functions may be disabled."), messages);
		assertEquals("alice", usersService.getActiveLogin().getUserName());
	}

	@Test
	public void theActiveLoginIsShownWithItsPortAndComesBackOnTheNextStart() {
		startProgram();
		// Sets the login with no dialog, so the settings dialog must show it on opening.
		assertTrue(usersService.changeLogin(servers.login("sftp")));
		String title = "Connection configuration";
		run(ConnectionMenuHandler.class, () -> {
			// Records what the form shows, then cancels so nothing changes.
			messages.add(field(title, "Port:").getText() + " " + field(title, "User Home:").getText());
			press(title, "Cancel");
		});
		assertEquals(List.of(sftpPort() + " /home/alice"), messages);
		// The program's end flushes and closes the secure storage; the next start reads it again.
		SecurePreferencesMapper.clearDefault();
		// A new context and new services, so the active login below can only come from secure
		// storage.
		startProgram();
		UserLoginInfo restored = usersService.getActiveLogin();
		assertEquals(servers.sftp.getPort(), restored.getHostInfo().getFtpPort());
		assertEquals("sftp", restored.getHostInfo().getScheme());
		assertEquals("/home/alice", restored.getHostInfo().getUserHomePath());
		assertSame(restored, context.get("ACTIVE_LOGIN"));
	}

	@Test
	public void userManagerRefusesUnusableAndFailingLoginsAndKeepsPreferences() throws Exception {
		startProgram();
		UserManager userManager = usersService.getUserManager();
		UserLoginInfo login = servers.login("sftp");
		try {
			// A null user name is refused before any check runs, as an exception rather than
			// false.
			userManager.setLogin(new UserLoginInfo(null, "secret", null, login.getHostInfo()));
			fail("a login without a user name was taken");
		} catch (InvalidLoginInfoException expected) {
		}
		// The sftp login's first check is named after its scheme.
		assertEquals("sftp Service", userManager.getCheckStatus(login).get(0).getName());
		// The wrong password fails a check, so setLogin returns false before keeping the login.
		assertFalse(userManager.setLogin(new UserLoginInfo("alice", "wrong", null, login.getHostInfo())));
		assertTrue(userManager.setLogin(login));
		assertTrue(usersService.canLogin(login));
		usersService.addLoginInfo(login);
		assertEquals(List.of(login), usersService.getLoginInfoList());
		// The global preference manager writes through to the active user manager and reads back
		// from it.
		PreferenceManager.preferenceManager.put("theme", "dark");
		assertEquals("dark", userManager.get("theme", null));
		assertEquals("dark", PreferenceManager.preferenceManager.get("theme", null));
	}
}
