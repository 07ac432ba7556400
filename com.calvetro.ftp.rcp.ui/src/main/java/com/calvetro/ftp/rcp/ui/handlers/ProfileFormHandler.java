/*
 * Shows a modal form for creating or editing one connection profile and, when OK is pressed,
 * builds a UserLoginInfo from it into resultProfile. execute hands an optional profile and its
 * name to the dialog. JFace then builds the widgets and the button bar, and createContents fills
 * the fields from that profile. The handler's preference fields are state shared with the inner
 * dialog: fillForm reads them, while the scheme radios and getNewLogin write them. Each edit to a
 * required field reruns validate, which turns OK on only when all its checks pass; the test button
 * runs similar checks plus a scheme check before trying a live connection.
 */
package com.calvetro.ftp.rcp.ui.handlers;

import com.calvetro.commons.IGproApp;
import com.calvetro.commons.model.RemoteServerInfo;
import com.calvetro.commons.model.UserLoginInfo;
import com.calvetro.users.IUsersService;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.jface.operation.IRunnableContext;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class ProfileFormHandler {
	/**
	 * Working copies of the form values, shared by execute and the dialog; they start empty so
	 * fillForm's isEmpty checks keep the widget defaults for a new profile.
	 */
	String preferenceName = "";
	String preferenceHost = "";
	String preferencePort = "";
	String preferenceUser = "";
	String preferencePassword = "";
	String preferenceScheme = "";
	String preferenceHome = "";
	/**
	 * Set only by okPressed, so a cancelled dialog leaves its earlier value, which is null at
	 * first.
	 */
	UserLoginInfo resultProfile = null;

	/**
	 * Reached by the test button for the user manager's testConnection; setUsersService can also
	 * set it without injection.
	 */
	@Inject
	IUsersService usersService;

	@Inject
	Provider<IRunnableContext> runnableContext;

	/** Opens the settings dialog. */
	@Execute
	public int execute(Shell shell, IGproApp gproApp, UserLoginInfo inputProfile, String inputProfileName) {
		ConnectionSettingDialog dialog = new ConnectionSettingDialog(shell);
		// The profile is loaded only when both arguments are given; with either one null the form
		// opens empty apart from the default port 22. The result is the Window return code, OK (0)
		// or CANCEL (1).
		if (inputProfile != null && inputProfileName != null) {
			preferenceName = inputProfileName;
			dialog.inputProfile = inputProfile;
		}
		return dialog.open();
	}

	/**
	 * Form for one connection profile. OK is enabled only while the connection name, host, port,
	 * user and password are all non-empty and the port is a number.
	 */
	private class ConnectionSettingDialog extends TitleAreaDialog {
		/**
		 * False while create() builds and fills the form; the user listener fills an empty home
		 * field only once this is true, so loading a profile never derives a path.
		 */
		private boolean ready = false;
		private Text textName;
		private Text textHost;
		private Text textUser;
		private Text textPassword;
		private Text textPort;
		private Text textHome;
		private Button buttonTest;
		private Button buttonSFTP;
		private Button buttonFTP;
		private Button buttonFTPS;
		/**
		 * Root of the dialog area, kept so a repeated createDialogArea can dispose the old one
		 * first.
		 */
		Composite localParent;
		/**
		 * Profile to edit, set by execute before open(); null for a new profile.
		 */
		UserLoginInfo inputProfile;

		public ConnectionSettingDialog(Shell parentShell) {
			super(parentShell);
		}

		/**
		 * Returns the initial size of the dialog.
		 */
		@Override
		protected Point getInitialSize() {
			// Fixed 500 by 500 pixel size, which the user cannot change because isResizable
			// returns false.
			return new Point(500, 500);
		}

		/**
		 * Returns whether the dialog should be resizable.
		 */
		@Override
		protected boolean isResizable() {
			return false;
		}

		/**
		 * Creates the dialog, sets its title and message and validates the initial
		 * form state.
		 */
		@Override
		public void create() {
			// super.create() runs createContents, so the widgets exist, fillForm has filled them
			// and their modify listeners have already run before the lines below.
			super.create();
			setTitle("Profile settings");
			setMessage("Fill the profile settings");
			getButton(IDialogConstants.OK_ID).setEnabled(false);
			getShell().setText("Profile settings");
			// Re-checks the finished form: for a new profile the name is empty, so "Connection
			// name is required" shows and OK stays off; for a complete loaded profile OK turns on.
			validate();
			// Set last, so only from now on does typing a user name fill an empty home field.
			ready = true;
		}

		@Override
		protected Control createContents(Composite parent) {
			// super.createContents builds the dialog area and then the button bar; fillForm must
			// come after it because setText fires the modify listeners, and validate calls
			// getButton(OK_ID), which holds no button until the bar exists.
			Control content = super.createContents(parent);
			if (inputProfile != null) {
				fillForm(inputProfile);
			}
			textName.setFocus();
			return content;
		}

		/**
		 * Creates and returns the contents of the area above the button bar that is
		 * unique to each subclass.
		 *
		 * @param parent the parent composite to contain the dialog area
		 */
		@Override
		protected Control createDialogArea(Composite parent) {

			// Disposes a composite left by an earlier call, so the area never holds two copies of
			// the form.
			if ((localParent != null) && ((localParent.isDisposed() == false))) {
				localParent.dispose();
				localParent = null;
			}

			localParent = new Composite(parent, SWT.NONE);
			localParent.setLayout(new GridLayout());
			localParent.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, true));
			Group settingsGroup = new Group(localParent, SWT.NONE);
			settingsGroup.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
			settingsGroup.setText("Server login credentials");
			GridLayout settingsLayout = new GridLayout(2, false);
			settingsLayout.marginWidth = 20;
			settingsLayout.marginHeight = 20;
			settingsGroup.setLayout(settingsLayout);
			createSettingsGroup(settingsGroup);
			// Listeners are added only after every widget exists and after the port default "22"
			// is set, so building the form triggers no validate.
			addListeners();
			parent.layout(true);
			parent.computeSize(SWT.DEFAULT, SWT.DEFAULT);
			return localParent;
		}

		/**
		 * The user is set before the home path. A stored home path therefore replaces any path the
		 * user listener derived. The port field shows the stored FTP port, where the form saves it.
		 */
		private void fillForm(UserLoginInfo loginInfo) {
			// Load the profile values and show them in the form.
			if (loginInfo != null) {
				// The host field shows getServerURL, while getNewLogin passes the typed host twice
				// to RemoteServerInfo.
				preferenceHost = loginInfo.getHostInfo().getServerURL();
				// getFtpPort gives an int, so this string is never empty and always replaces the
				// default 22.
				preferencePort = "" + loginInfo.getHostInfo().getFtpPort();
				preferenceUser = loginInfo.getUserName();
				preferencePassword = loginInfo.getPassword();
				preferenceScheme = loginInfo.getHostInfo().getScheme();
				preferenceHome = loginInfo.getHostInfo().getUserHomePath();
			}
			// A field is set only for a non-empty value, so empty stored values keep the widget
			// defaults; only the home path is also checked for null.
			if (!preferenceName.isEmpty()) {
				textName.setText(preferenceName);
			}
			if (!preferenceHost.isEmpty()) {
				textHost.setText(preferenceHost);
			}
			if (!preferencePort.isEmpty()) {
				textPort.setText(preferencePort);
			}
			if (!preferenceUser.isEmpty()) {
				textUser.setText(preferenceUser);
			}
			if (!preferencePassword.isEmpty()) {
				textPassword.setText(preferencePassword);
			}
			if (preferenceHome != null && !preferenceHome.isEmpty()) {
				textHome.setText(preferenceHome);
			}
			// setSelection sends no selection event, so the radio listeners do not run;
			// preferenceScheme already holds the loaded scheme. A scheme matching none of these
			// three strings leaves every radio off.
			if (preferenceScheme.equals("ftp")) {
				buttonFTP.setSelection(true);
			}
			if (preferenceScheme.equals("ftps")) {
				buttonFTPS.setSelection(true);
			}
			if (preferenceScheme.equals("sftp")) {
				buttonSFTP.setSelection(true);
			}

		}

		/**
		 * Reads every field back into the shared preference fields and builds a new profile from
		 * them. The scheme comes from preferenceScheme, set by the radios or by fillForm, not from
		 * the widgets. The email is null, and no SSH or HTTP port is set here.
		 */
		private UserLoginInfo getNewLogin() {
			preferenceName = textName.getText();
			preferenceHost = textHost.getText();
			preferencePort = textPort.getText();
			preferenceUser = textUser.getText();
			preferencePassword = textPassword.getText();
			preferenceHome = textHome.getText();
			RemoteServerInfo hostInfo = new RemoteServerInfo(preferenceHost, preferenceHost);
			hostInfo.setScheme(preferenceScheme);
			// A port that is not a whole number throws NumberFormatException here. validate() keeps
			// OK off for such a port, and the test button checks it first.
			hostInfo.setFtpPort(Integer.parseInt(preferencePort));
			hostInfo.setUserHomePath(preferenceHome);
			UserLoginInfo loginInfo = new UserLoginInfo(preferenceUser, preferencePassword, null, hostInfo);
			return loginInfo;
		}

		/**
		 * Wires the test button, the modify listeners and the radios; createDialogArea calls it
		 * each time it builds the form.
		 */
		private void addListeners() {

			buttonTest.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					// Checks the scheme first, then the same fields as validate with the port
					// last, showing a warning for the first failure and stopping there.
					if (!buttonFTP.getSelection() && !buttonSFTP.getSelection() && !buttonFTPS.getSelection()) {
						MessageDialog.openWarning(getShell(), "Connection settings", "A Scheme must be selected");
						return;
					}
					if (textName.getText().isEmpty()) {
						MessageDialog.openWarning(getShell(), "Connection settings",
								"Connection name cannot be empty");
						return;
					}
					if (textHost.getText().isEmpty()) {
						MessageDialog.openWarning(getShell(), "Connection settings", "Host cannot be empty");
						return;
					}
					if (textUser.getText().isEmpty()) {
						MessageDialog.openWarning(getShell(), "Connection settings", "Username cannot be empty");
						return;
					}
					if (textPassword.getText().isEmpty()) {
						MessageDialog.openWarning(getShell(), "Connection settings", "Password cannot be empty");
						return;
					}
					// One to five digits, so Integer.parseInt in getNewLogin cannot fail; an empty
					// port fails this match too.
					if (!textPort.getText().matches("\\d{1,5}")) {
						MessageDialog.openWarning(getShell(), "Connection settings", "Port must be a number");
						return;
					}
					UserLoginInfo loginInfo = getNewLogin();
					// testConnection is called directly in the listener, so the dialog waits for
					// its boolean before showing the result. getNewLogin also overwrites the
					// shared preference fields with the form values.
					boolean res = usersService.getUserManager().testConnection(loginInfo);

					if (res) {
						MessageDialog.openInformation(getShell(), "Connection settings",
								"Connected successfully to " + textHost.getText());
					} else {
						MessageDialog.openError(getShell(), "Connection settings",
								"Cannot connect to " + textHost.getText());
					}

				}
			});

			textName.addModifyListener(new ModifyListener() {
				public void modifyText(ModifyEvent e) {
					validate();
				}
			});
			textHost.addModifyListener(new ModifyListener() {
				public void modifyText(ModifyEvent e) {
					validate();
				}
			});
			textPort.addModifyListener(new ModifyListener() {
				public void modifyText(ModifyEvent e) {
					validate();
				}
			});
			textUser.addModifyListener(new ModifyListener() {
				public void modifyText(ModifyEvent e) {
					// && binds before ||, so the path is rewritten when the dialog is ready and
					// the home field is empty, or at any time when it contains "home". Example:
					// typing "b", "o", "b" into an empty form gives "/home/b", "/home/bo", then
					// "/home/bob"; a stored "/srv/data" is left alone.
					if (ready && textHome.getText().isEmpty() || textHome.getText().contains("home")) {
						textHome.setText("/home/" + textUser.getText());
						preferenceHome = textHome.getText();
					}
					validate();
				}
			});
			textPassword.addModifyListener(new ModifyListener() {
				public void modifyText(ModifyEvent e) {
					validate();
				}
			});

			buttonFTP.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					Button source = (Button) e.getSource();
					// Selecting a radio also deselects the one that was on, and both get
					// widgetSelected; only the newly selected button writes preferenceScheme.
					if (source.getSelection()) {
						preferenceScheme = RemoteServerInfo.Scheme_FTP;
					}
				}
			});
			buttonSFTP.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					Button source = (Button) e.getSource();
					if (source.getSelection()) {
						preferenceScheme = RemoteServerInfo.Scheme_SFTP;
					}
				}
			});
			buttonFTPS.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					Button source = (Button) e.getSource();
					if (source.getSelection()) {
						preferenceScheme = RemoteServerInfo.Scheme_FTPS;
					}
				}
			});
		}

		/**
		 * Starts with OK off and no error, then stops at the first failed check with its message,
		 * so only one error shows at a time; OK turns on only when every check passes. The scheme
		 * radios and home field are not checked here.
		 */
		private void validate() {
			setErrorMessage(null);
			getButton(IDialogConstants.OK_ID).setEnabled(false);
			if (textName.getText().isEmpty()) {
				setErrorMessage("Connection name is required");
				return;
			}
			if (textHost.getText().isEmpty()) {
				setErrorMessage("Host name is required");
				return;
			}
			if (textPort.getText().isEmpty()) {
				setErrorMessage("Port is required");
				return;
			}
			// Example: "2a" and "123456" fail this match, while "2121" passes.
			if (!textPort.getText().matches("\\d{1,5}")) {
				setErrorMessage("Port must be a number");
				return;
			}
			if (textUser.getText().isEmpty()) {
				setErrorMessage("User name is required");
				return;
			}
			if (textPassword.getText().isEmpty()) {
				setErrorMessage("Password is required");
				return;
			}

			getButton(IDialogConstants.OK_ID).setEnabled(true);
		}

		/**
		 * Fills the two-column settings group row by row, each label followed by its widget. The
		 * three radios sit in their own three-column group, and because they share one parent,
		 * selecting one deselects the others.
		 */
		private void createSettingsGroup(Group settingsGroup) {

			/*
			 * FTP Schema
			 */
			Label labelSchema = new Label(settingsGroup, SWT.NONE);
			labelSchema.setText("Schema:");
			GridData layoutData = new GridData();
			labelSchema.setLayoutData(layoutData);
			Group schemaGroup = new Group(settingsGroup, SWT.NONE);
			layoutData = new GridData(SWT.FILL);
			schemaGroup.setLayoutData(layoutData);
			schemaGroup.setLayout(new GridLayout(3, false));

			layoutData = new GridData();
			schemaGroup.setLayoutData(layoutData);
			buttonSFTP = new Button(schemaGroup, SWT.RADIO);
			buttonSFTP.setText("SFTP");
			layoutData = new GridData();
			layoutData.widthHint = 60;
			buttonSFTP.setLayoutData(layoutData);

			buttonFTPS = new Button(schemaGroup, SWT.RADIO);
			buttonFTPS.setText("FTPS");
			layoutData = new GridData();
			layoutData.widthHint = 60;
			buttonFTPS.setLayoutData(layoutData);

			buttonFTP = new Button(schemaGroup, SWT.RADIO);
			buttonFTP.setText("FTP (unsafe)");
			layoutData = new GridData();
			layoutData.widthHint = 120;
			buttonFTP.setLayoutData(layoutData);

			/*
			 * Connection Name
			 */
			Label labelName = new Label(settingsGroup, SWT.NONE);
			labelName.setText("Connection name:");
			GridData layoutDataName = new GridData();
			labelName.setLayoutData(layoutDataName);
			textName = new Text(settingsGroup, SWT.BORDER | SWT.SINGLE);
			layoutDataName = new GridData();
			layoutDataName.widthHint = 250;
			textName.setLayoutData(layoutDataName);
//*
// Host address
//*
			Label labelHost = new Label(settingsGroup, SWT.NONE);
			labelHost.setText("Host / IP:");
			GridData layoutDataHost = new GridData();
			labelHost.setLayoutData(layoutDataHost);
			textHost = new Text(settingsGroup, SWT.BORDER | SWT.SINGLE);
			layoutDataHost = new GridData();
			layoutDataHost.widthHint = 250;
			textHost.setLayoutData(layoutDataHost);

			/*
			 * Port Number
			 */
			Label labelPort = new Label(settingsGroup, SWT.NONE);
			labelPort.setText("Port:");
			GridData layoutDataPort = new GridData();
			labelPort.setLayoutData(layoutDataPort);
			textPort = new Text(settingsGroup, SWT.BORDER | SWT.SINGLE);
			// Default port for a new profile; fillForm replaces it with the stored FTP port.
			textPort.setText("22");
			layoutDataPort = new GridData();
			layoutDataPort.widthHint = 250;
			textPort.setLayoutData(layoutDataPort);

//*
// Username
//*
			Label labelUser = new Label(settingsGroup, SWT.NONE);
			labelUser.setText("User:");
			GridData layoutDataUser = new GridData();
			labelUser.setLayoutData(layoutDataUser);
			textUser = new Text(settingsGroup, SWT.BORDER | SWT.SINGLE);
			layoutDataUser = new GridData();
			layoutDataUser.widthHint = 250;
			textUser.setLayoutData(layoutDataUser);

//*
// Password
//*
			Label labelPassword = new Label(settingsGroup, SWT.NONE);
			labelPassword.setText("Password:");
			GridData layoutDataPassword = new GridData();
			labelPassword.setLayoutData(layoutDataPassword);
			textPassword = new Text(settingsGroup, SWT.PASSWORD | SWT.BORDER | SWT.SINGLE);
			layoutDataPassword = new GridData();
			layoutDataPassword.widthHint = 250;
			textPassword.setLayoutData(layoutDataPassword);

			/*
			 * User Home
			 */
			Label labelHome = new Label(settingsGroup, SWT.NONE);
			labelHome.setText("User Home:");
			GridData layoutDataHome = new GridData();
			labelHome.setLayoutData(layoutDataHome);
			textHome = new Text(settingsGroup, SWT.BORDER | SWT.SINGLE);
			layoutDataHome = new GridData();
			layoutDataHome.widthHint = 250;
			textHome.setLayoutData(layoutDataHome);

			/*
			 * Test Button
			 */
			buttonTest = new Button(settingsGroup, SWT.PUSH);
			buttonTest.setText("Test connection");
			GridData layoutDataTest = new GridData(SWT.LEFT, SWT.CENTER, true, false);
			buttonTest.setLayoutData(layoutDataTest);
		}

		@Override
		protected void okPressed() {
			// Built before super.okPressed closes the dialog, while the widgets can still be read.
			resultProfile = getNewLogin();
			super.okPressed();
		}

	}

	public void setUsersService(IUsersService usersService) {
		this.usersService = usersService;
	}

}
