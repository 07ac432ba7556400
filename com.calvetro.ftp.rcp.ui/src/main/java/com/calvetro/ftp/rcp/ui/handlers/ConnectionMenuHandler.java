/*
 * Opens a fixed-size dialog from an e4 command where the user enters scheme, host, port, user,
 * password and home path for a remote server, tests that login and makes it the active one. The
 * handler's preference fields hold the form's last values, and the inner dialog shares them.
 * fillForm copies a login into those fields and onto the widgets, while getNewLogin and okPressed
 * copy the widgets back. Building runs create, then createContents, then createDialogArea, which
 * makes widgets and listeners before fillForm loads the active login. A left-hand list of
 * ProfileManager profiles can be created, edited, deleted or loaded into the form, and OK saves
 * preferences only after IUsersService.changeLogin succeeds.
 */
package com.calvetro.ftp.rcp.ui.handlers;

import com.calvetro.commons.IGproApp;
import com.calvetro.commons.model.RemoteServerInfo;
import com.calvetro.commons.model.UserLoginInfo;
import com.calvetro.users.IUsersService;
import com.calvetro.users.UserManager;
import com.calvetro.utils.Constants;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.util.List;

import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.jface.operation.IRunnableContext;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ListViewer;
import org.eclipse.jface.window.Window;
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

@SuppressWarnings("restriction")
public class ConnectionMenuHandler {

	/**
	 * Non-static inner class, so its listeners read and write the handler's preference fields and
	 * usersService directly.
	 */
	private class ConnectionSettingDialog extends TitleAreaDialog {

		/**
		 * Stays false until create() has finished, including the first fillForm. The user listener
		 * uses it to decide whether an empty home path may be filled in.
		 */
		private boolean ready = false;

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
		 * Its input is the list of profile names, so every list element is a String, which is why
		 * the listeners cast getFirstElement.
		 */
		private ListViewer savedCredentialsViewer;

		/**
		 * One manager per dialog instance, created with the dialog. It already exists when
		 * createListGroup calls updateSavedList.
		 */
		private ProfileManager profileManager = new ProfileManager();

		/**
		 * Root of the dialog area. If createDialogArea runs again, the old one is disposed and
		 * replaced so the widgets are not built twice.
		 */
		Composite localParent;

		private Button createButton;

		private Button useButton;

		private Button editButton;

		private Button deleteButton;

		public ConnectionSettingDialog(Shell parentShell) {
			super(parentShell);
		}

		@Override
		protected Point getInitialSize() {
			// The size is fixed at 900 by 500 pixels, and isResizable returning false keeps it
			// that way.
			return new Point(900, 500);
		}

		@Override
		protected boolean isResizable() {
			return false;
		}

		@Override
		public void create() {
			// super.create() builds the whole window through createContents, so the widgets, the
			// OK button and the first fillForm already exist before the lines below run.
			super.create();
			setTitle("Connection settings");
			setMessage("Set your Connection settings");
			// OK starts disabled and validate re-enables it only if host, user and password are
			// all non-empty. For example, an active login with all three set leaves OK enabled.
			getButton(IDialogConstants.OK_ID).setEnabled(false);
			getShell().setText("Connection configuration");
			validate();
			// Set last, so the modify events fired by the initial fillForm run with ready false,
			// and only later edits or Use see it true.
			ready = true;
		}

		@Override
		protected Control createContents(Composite parent) {
			// super builds both the dialog area and the button bar. fillForm must come after both,
			// because setText fires modify listeners whose validate call reads the OK button.
			Control content = super.createContents(parent);
			fillForm(null);
			textHost.setFocus();
			return content;
		}

		@Override
		protected Control createDialogArea(Composite parent) {

			if (localParent != null && !localParent.isDisposed()) {
				localParent.dispose();
				localParent = null;
			}

			localParent = new Composite(parent, SWT.NONE);
			// Two equal-width columns. The list group is constructed first, so it sits on the left
			// and the settings group on the right.
			localParent.setLayout(new GridLayout(2, true));
			localParent.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));

			Group listGroup = new Group(localParent, SWT.NONE);
			listGroup.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
			listGroup.setText("Saved login credentials");
			GridLayout listLayout = new GridLayout(1, true);
			listLayout.marginWidth = 20;
			listLayout.marginHeight = 20;
			listGroup.setLayout(listLayout);

			Group settingsGroup = new Group(localParent, SWT.NONE);
			settingsGroup.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
			settingsGroup.setText("Server login credentials");

			GridLayout settingsLayout = new GridLayout(2, false);
			settingsLayout.marginWidth = 20;
			settingsLayout.marginHeight = 20;
			settingsGroup.setLayout(settingsLayout);

			// Both groups must be filled before addListeners runs, because it attaches listeners
			// to widgets in each of them.
			createSettingsGroup(settingsGroup);

			createListGroup(listGroup);

			addListeners();
			parent.layout(true);
			parent.computeSize(SWT.DEFAULT, SWT.DEFAULT);

			return localParent;
		}

		private void createListGroup(Group listGroup) {

			savedCredentialsViewer = new ListViewer(listGroup, SWT.V_SCROLL | SWT.BORDER);
			GridData layoutData = new GridData(SWT.FILL, SWT.FILL, true, true);
			savedCredentialsViewer.getControl().setLayoutData(layoutData);

			// ArrayContentProvider shows each element of the name list as one row.
			savedCredentialsViewer.setContentProvider(new ArrayContentProvider());

			Composite buttonContainer = new Composite(listGroup, SWT.NONE);
			layoutData = new GridData(SWT.FILL, SWT.FILL, true, false);
			buttonContainer.setLayoutData(layoutData);
			// Three equal cells: the left one has two columns holding Use and Edit, the center one
			// holds Create and the right one holds Delete.
			GridLayout buttonContainerLayout = new GridLayout(3, true);
			buttonContainer.setLayout(buttonContainerLayout);

			Composite buttonContainerLeft = new Composite(buttonContainer, SWT.NONE);
			layoutData = new GridData(SWT.FILL, SWT.FILL, true, false);
			buttonContainerLeft.setLayoutData(layoutData);
			buttonContainerLayout = new GridLayout(2, true);
			buttonContainerLeft.setLayout(buttonContainerLayout);

			Composite buttonContainerCenter = new Composite(buttonContainer, SWT.NONE);
			layoutData = new GridData(SWT.FILL, SWT.FILL, true, false);
			buttonContainerCenter.setLayoutData(layoutData);
			buttonContainerLayout = new GridLayout(1, false);
			buttonContainerCenter.setLayout(buttonContainerLayout);

			Composite buttonContainerRight = new Composite(buttonContainer, SWT.NONE);
			layoutData = new GridData(SWT.FILL, SWT.FILL, true, false);
			buttonContainerRight.setLayoutData(layoutData);
			buttonContainerLayout = new GridLayout(1, false);
			buttonContainerRight.setLayout(buttonContainerLayout);

			useButton = new Button(buttonContainerLeft, SWT.PUSH);
			useButton.setText("Use");
			layoutData = new GridData(SWT.FILL, SWT.CENTER, true, false);
			useButton.setLayoutData(layoutData);

			editButton = new Button(buttonContainerLeft, SWT.PUSH);
			editButton.setText("Edit");
			layoutData = new GridData(SWT.FILL, SWT.CENTER, true, false);
			editButton.setLayoutData(layoutData);

			createButton = new Button(buttonContainerCenter, SWT.PUSH);
			createButton.setText("Create");
			layoutData = new GridData(SWT.FILL, SWT.CENTER, true, false);
			createButton.setLayoutData(layoutData);

			deleteButton = new Button(buttonContainerRight, SWT.PUSH);
			deleteButton.setText("Delete");
			layoutData = new GridData(SWT.FILL, SWT.CENTER, true, false);
			deleteButton.setLayoutData(layoutData);

			updateSavedList();
		}

		private void fillForm(UserLoginInfo loginInfo) {

			// A null argument means "load the active login". If there is none, the form shows the
			// preference fields as they stand, which are empty strings on a first open.
			if (loginInfo == null) {
				loginInfo = usersService.getActiveLogin();
			}

			if (loginInfo != null) {
				// Copying into the shared fields means a later getNewLogin or okPressed starts
				// from these values.
				preferenceHost = loginInfo.getHostInfo().getServerURL();
				// The port shown is the one every form saves, with setFtpPort.
				preferencePort = loginInfo.getHostInfo().getFtpPort() + "";
				preferenceUser = loginInfo.getUserName();
				preferencePassword = loginInfo.getPassword();
				preferenceScheme = loginInfo.getHostInfo().getScheme();
				preferenceHome = loginInfo.getHostInfo().getUserHomePath();
			}

			// The user listener rewrites preferenceHome once the dialog is ready (Use), so the home
			// read above is kept aside and shown last.
			String home = preferenceHome;
			textHost.setText(preferenceHost);
			textPort.setText(preferencePort);
			textUser.setText(preferenceUser);
			textPassword.setText(preferencePassword);
			textHome.setText(home);

			// A matching scheme turns its radio on and, as setSelection does not do it, the others
			// off. An empty or unknown scheme leaves every radio as it was.
			if (List.of("ftp", "ftps", "sftp").contains(preferenceScheme)) {
				buttonFTP.setSelection(false);
				buttonFTPS.setSelection(false);
				buttonSFTP.setSelection(false);
			}
			// preferenceScheme is taken straight from the login because setSelection does not fire
			// the radio selection listeners that would otherwise set it.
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

		private UserLoginInfo getNewLogin() {

			// Overwrites the shared preference fields, so the handler keeps the last tested values
			// even if OK is never pressed.
			preferenceHost = textHost.getText();
			preferencePort = textPort.getText();
			preferenceUser = textUser.getText();
			preferencePassword = textPassword.getText();
			preferenceHome = textHome.getText();

			// The host string is passed as both constructor arguments.
			RemoteServerInfo hostInfo = new RemoteServerInfo(preferenceHost, preferenceHost);
			hostInfo.setScheme(preferenceScheme);
			// Reached only after the test listener's port check, so parseInt here gets one to five
			// digits and cannot throw.
			hostInfo.setFtpPort(Integer.parseInt(preferencePort));
			hostInfo.setUserHomePath(preferenceHome);

			// Builds the login from the widget values with a null third argument. Nothing is
			// stored; the result is only handed to testConnection.
			UserLoginInfo loginInfo = new UserLoginInfo(preferenceUser, preferencePassword, null, hostInfo);
			return loginInfo;

		}

		private void addListeners() {

			buttonTest.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					// OK is enabled before the checks run, but okPressed repeats the host, user,
					// password and scheme checks before anything is saved.
					getButton(IDialogConstants.OK_ID).setEnabled(true);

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

					// Reads the radio widgets rather than preferenceScheme, so a login loaded with
					// an empty or unknown scheme still has to be given one here.
					if (!buttonFTP.getSelection() && !buttonSFTP.getSelection() && !buttonFTPS.getSelection()) {
						MessageDialog.openWarning(getShell(), "Connection settings", "A Scheme must be selected");
						return;
					}

					// Accepts one to five digits. For example, "2222" passes, while "", "22a" and
					// "123456" are rejected before getNewLogin parses the port.
					if (!textPort.getText().matches("\\d{1,5}")) {
						MessageDialog.openWarning(getShell(), "Connection settings", "Port must be a number");
						return;
					}

					UserLoginInfo loginInfo = getNewLogin();

					// True shows an information box and false shows an error. Either way nothing
					// is saved and the dialog stays open.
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

			// Each required text field calls validate on every change, so the OK button tracks the
			// host, user and password fields as they are typed.
			textHost.addModifyListener(new ModifyListener() {

				@Override
				public void modifyText(ModifyEvent e) {
					validate();
				}
			});

			textUser.addModifyListener(new ModifyListener() {

				@Override
				public void modifyText(ModifyEvent e) {
					// keep the home path in sync with the user name
					if ((ready && textHome.getText().isEmpty()) || textHome.getText().contains("home")) {
						textHome.setText("/home/" + textUser.getText());
						// Keeps the shared field equal to the text just written, so the two never
						// differ after this rewrite.
						preferenceHome = textHome.getText();
					}
					validate();
				}
			});

			textPassword.addModifyListener(new ModifyListener() {

				@Override
				public void modifyText(ModifyEvent e) {
					validate();
				}
			});

			buttonFTP.addSelectionListener(new SelectionAdapter() {

				@Override
				public void widgetSelected(SelectionEvent e) {
					Button source = (Button) e.getSource();
					// SWT sends a selection event to the radio being turned off as well as the one
					// turned on. This check lets only the newly selected button write
					// preferenceScheme.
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

			createButton.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					// A fresh form handler is made on each click and is given usersService
					// explicitly, since it is not built by injection here.
					ProfileFormHandler profileFormHandler = new ProfileFormHandler();
					profileFormHandler.setUsersService(usersService);
					// All-null arguments after the shell open the form for a new profile.
					int returnCode = profileFormHandler.execute(getParentShell(), null, null, null);
					if (returnCode == Window.OK) {
						// Saves under the name the form returns. The list is refreshed even when
						// the save fails, so it shows what the manager actually holds.
						boolean saved = profileManager.saveProfile(profileFormHandler.preferenceName,
								profileFormHandler.resultProfile);
						updateSavedList();
						if (!saved) {
							MessageDialog.openError(getShell(), "Connection settings", "Cannot save profile");
						}
					}
				}
			});

			useButton.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					IStructuredSelection selection = savedCredentialsViewer.getStructuredSelection();
					if (!selection.isEmpty()) {
						// A null profile, such as a name that no longer resolves, makes the click
						// do nothing.
						UserLoginInfo profile = profileManager.getProfile((String) selection.getFirstElement());
						if (profile != null) {
							// Runs with ready true, so the user listener may rewrite the home
							// path, but fillForm restores the profile's own home last.
							fillForm(profile);
						}
					}
				}
			});

			editButton.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					IStructuredSelection selection = savedCredentialsViewer.getStructuredSelection();
					if (!selection.isEmpty()) {
						String profileName = (String) selection.getFirstElement();
						UserLoginInfo profile = profileManager.getProfile(profileName);
						if (profile != null) {
							ProfileFormHandler profileFormHandler = new ProfileFormHandler();
							profileFormHandler.setUsersService(usersService);
							// Passes the stored profile and its name so the form opens prefilled.
							// The result is saved under whatever name the form returns.
							int returnCode = profileFormHandler.execute(getParentShell(), null, profile, profileName);
							if (returnCode == Window.OK) {
								boolean saved = profileManager.saveProfile(profileFormHandler.preferenceName,
										profileFormHandler.resultProfile);
								updateSavedList();
								if (!saved) {
									MessageDialog.openError(getShell(), "Connection settings", "Cannot save profile");
								}
							}
						}
					}
				}
			});

			deleteButton.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					IStructuredSelection selection = savedCredentialsViewer.getStructuredSelection();
					// Short-circuit evaluation means the confirm box is only shown when a row is
					// selected.
					if (!selection.isEmpty()
							&& MessageDialog.openConfirm(getShell(), "Confirm",
									"Do you want to remove the profile " + selection.getFirstElement())) {
						boolean deleted = profileManager.deleteProfile((String) selection.getFirstElement());
						updateSavedList();
						if (!deleted) {
							MessageDialog.openError(getShell(), "Connection settings", "Cannot delete profile");
						}
					}
				}
			});

		}

		public void updateSavedList() {
			// Replacing the input rebuilds the whole list from the manager's current names.
			savedCredentialsViewer.setInput(profileManager.getProfilesNames());
		}

		@Override
		protected void okPressed() {

			// Repeats the test button's host, user, password and scheme checks. The port format is
			// not checked here.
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

			if (!buttonFTP.getSelection() && !buttonSFTP.getSelection() && !buttonFTPS.getSelection()) {
				MessageDialog.openWarning(getShell(), "Connection settings", "A Scheme must be selected");
				return;
			}

			// The widgets are copied into the shared fields before the login is attempted, so the
			// handler keeps the entered values even when the login fails.
			preferenceHost = textHost.getText();
			preferencePort = textPort.getText();
			preferenceUser = textUser.getText();
			preferencePassword = textPassword.getText();
			preferenceHome = textHome.getText();

			boolean connectionOk = false;

			try {
				UserLoginInfo loginInfo = new UserLoginInfo();
				loginInfo.setPassword(preferencePassword);
				loginInfo.setUserName(preferenceUser);
				loginInfo.setHostInfo(new RemoteServerInfo(preferenceHost, preferenceHost));
				loginInfo.getHostInfo().setScheme(preferenceScheme);
				loginInfo.getHostInfo().setUserHomePath(preferenceHome);
				// A non-numeric port such as "abc" throws NumberFormatException here. The catch
				// below turns it into a warning and the dialog stays open.
				loginInfo.getHostInfo().setFtpPort(Integer.parseInt(preferencePort));
				// If changeLogin returns false, a warning is shown and the method returns without
				// closing the dialog.
				connectionOk = usersService.changeLogin(loginInfo);

				if (!connectionOk) {
					MessageDialog.openWarning(getShell(), "Save configuration",
							"Error saving configuration: Invalid Login");
					return;
				}

				UserManager userManager = usersService.getUserManager();
				// Missing settings default to the DEMO_MODE false constant. Demo mode only adds a
				// notice and does not stop the login.
				if (userManager.get("DEMO_MODE", Constants.DEMO_MODE_FALSE).equals(Constants.DEMO_MODE_TRUE)) {
					MessageDialog.openInformation(getShell(), "DEMO MODE",
							"Please, note that this software is running in demo mode. Some functions may be disabled.");
				}

			} catch (Exception e1) {
				// Any exception from building the login, changeLogin or the demo check ends here:
				// it is printed, shown with its message, and the dialog stays open.
				e1.printStackTrace();
				connectionOk = false;
				MessageDialog.openWarning(getShell(), "Save configuration",
						"Error saving configuration: " + e1.getMessage());
				return;
			}

			// Only reached when changeLogin returned true, since the false case returned above.
			if (connectionOk) {
				usersService.getUserManager().savePreferences();
			}
			// Closes the dialog with the OK return code, and only after the preferences have been
			// saved.
			super.okPressed();
		}

		private void validate() {
			// The error is cleared and OK disabled first, so each path ends either with one error
			// message and OK off, or with no error and OK on.
			setErrorMessage(null);
			getButton(IDialogConstants.OK_ID).setEnabled(false);

			if (textHost.getText().isEmpty()) {
				setErrorMessage("Host name is required");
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

		private void createSettingsGroup(Group settingsGroup) {

			Label labelSchema = new Label(settingsGroup, SWT.NONE);
			labelSchema.setText("Schema:");
			GridData layoutData = new GridData();
			labelSchema.setLayoutData(layoutData);

			Group schemaGroup = new Group(settingsGroup, SWT.NONE);
			layoutData = new GridData(SWT.FILL);
			schemaGroup.setLayoutData(layoutData);
			schemaGroup.setLayout(new GridLayout(3, false));

			// All three radios share one group, so SWT keeps at most one of them selected.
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

			Label labelHost = new Label(settingsGroup, SWT.NONE);
			labelHost.setText("Host / IP:");
			GridData layoutDataHost = new GridData();
			labelHost.setLayoutData(layoutDataHost);

			textHost = new Text(settingsGroup, SWT.BORDER | SWT.SINGLE);
			layoutDataHost = new GridData();
			layoutDataHost.widthHint = 250;
			textHost.setLayoutData(layoutDataHost);

			Label labelPort = new Label(settingsGroup, SWT.NONE);
			labelPort.setText("Port:");
			GridData layoutDataPort = new GridData();
			labelPort.setLayoutData(layoutDataPort);

			textPort = new Text(settingsGroup, SWT.BORDER | SWT.SINGLE);
			// Default shown until fillForm runs, which replaces it with preferencePort.
			textPort.setText("22");
			layoutDataPort = new GridData();
			layoutDataPort.widthHint = 250;
			textPort.setLayoutData(layoutDataPort);

			Label labelUser = new Label(settingsGroup, SWT.NONE);
			labelUser.setText("User:");
			GridData layoutDataUser = new GridData();
			labelUser.setLayoutData(layoutDataUser);

			textUser = new Text(settingsGroup, SWT.BORDER | SWT.SINGLE);
			layoutDataUser = new GridData();
			layoutDataUser.widthHint = 250;
			textUser.setLayoutData(layoutDataUser);

			Label labelPassword = new Label(settingsGroup, SWT.NONE);
			labelPassword.setText("Password:");
			GridData layoutDataPassword = new GridData();
			labelPassword.setLayoutData(layoutDataPassword);

			// SWT.PASSWORD masks the characters typed.
			textPassword = new Text(settingsGroup, SWT.SINGLE | SWT.PASSWORD | SWT.BORDER);
			layoutDataPassword = new GridData();
			layoutDataPassword.widthHint = 250;
			textPassword.setLayoutData(layoutDataPassword);

			Label labelHome = new Label(settingsGroup, SWT.NONE);
			labelHome.setText("User Home:");
			GridData layoutDataHome = new GridData();
			labelHome.setLayoutData(layoutDataHome);

			textHome = new Text(settingsGroup, SWT.BORDER | SWT.SINGLE);
			layoutDataHome = new GridData();
			layoutDataHome.widthHint = 250;
			textHome.setLayoutData(layoutDataHome);

			buttonTest = new Button(settingsGroup, SWT.PUSH);
			buttonTest.setText("Test connection");
			GridData layoutDataTest = new GridData(SWT.LEFT, SWT.CENTER, true, false);
			buttonTest.setLayoutData(layoutDataTest);

		}

	}

	/**
	 * Handler fields that the inner dialog reads and writes. They belong to the handler, not the
	 * dialog, so when no active login exists, a later dialog from the same handler shows them.
	 */
	String preferenceHost = "";

	String preferencePort = "";

	String preferenceUser = "";

	String preferencePassword = "";

	String preferenceScheme = "";

	String preferenceHome = "";

	/**
	 * Filled by e4 injection, or through setUsersService when the handler is created by hand.
	 */
	@Inject
	IUsersService usersService;

	@Inject
	Provider<IRunnableContext> runnableContext;

	@Execute
	public void execute(Shell shell, IGproApp gproApp) {
		// JFace dialogs block on open by default, so this returns only after the dialog closes.
		// The return code is ignored.
		new ConnectionSettingDialog(shell).open();
	}

	public void setUsersService(IUsersService usersService) {
		this.usersService = usersService;
	}

}
