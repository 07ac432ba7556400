/*
 * Collects FTP, FTPS or SFTP connection settings in a modal dialog opened by execute, pre-filled
 * from the users service's active login. The inner dialog reads and writes the handler's
 * preference fields, so values from one opening remain for the next when no active login exists.
 * Opening runs create, which builds widgets and listeners in createDialogArea, fills them in
 * createContents, then validates and sets ready. The test button builds a login from the form and
 * asks the user manager to test it. OK builds a login, passes it to changeLogin, and saves
 * preferences only if that returns true.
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

/**
 * Handler whose execute method shows the dialog; the preference fields below hold the dialog's
 * working copy of the settings.
 */
public class QuickConnectionMenuHandler {

	
	/**
	 * Non-static inner class, so it can reach usersService and the preference fields of the
	 * enclosing handler. validate requires host, user and password, while the scheme is checked on
	 * OK and test, and the port format only on test.
	 */
	private  class ConnectionSettingDialog  extends TitleAreaDialog {

		/**
		 * False until create finishes, so the user text listener's empty-home rule does not fire
		 * while fillForm sets the fields.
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
		 * Root of the dialog area, kept so that a second call to createDialogArea disposes the
		 * previous tree before building a new one.
		 */
		Composite localParent;
		
		public ConnectionSettingDialog(Shell parentShell) {
			super(parentShell);
		}

		/**
		 * Fixed 500 by 500 pixel size; since isResizable returns false, the user cannot change it.
		 */
		@Override
		protected  Point getInitialSize()
		 {
			 return new Point(500, 500);
		 }
		
		
		@Override
		protected boolean isResizable()
		 {
			 return false;
		 }

		/**
		 * super.create runs createContents, so all widgets, listeners and form values exist before
		 * the OK button is looked up here.
		 */
		@Override
		public void create() {
			super.create();
			
			setTitle("Quick Connect");
			setMessage(  "Set your Connection settings");

			getButton(IDialogConstants.OK_ID).setEnabled(false);
	        getShell().setText("Connection configuration");
			
			// OK starts disabled, and validate re-enables it only if host, user and password are
			// already filled, e.g. from an active login.
			validate();
			ready = true;
		}

		@Override
		protected Control createContents(final Composite parent) {
			Control content = super.createContents(parent);
			
			// Filling must come after super.createContents because the button bar must exist: the
			// setText calls fire the modify listeners, which call validate and reach the OK
			// button.
			fillForm(null);
			
			textHost.setFocus();
			return content;
		}

		@Override
		protected Control createDialogArea(final Composite parent) {
			if ((localParent != null) && (!localParent.isDisposed()))
			{
				localParent.dispose();
				localParent = null;
			}
			localParent = new Composite(parent, SWT.NONE);
			// Two equal columns; the settings group below spans both.
			localParent.setLayout(new GridLayout(2, true));
			localParent.setLayoutData(new GridData(SWT.FILL,
					SWT.CENTER, true, false, 2, 1));

			
			
			Group settingsGroup = new Group(localParent, SWT.NONE);
			GridData layoutData = new GridData(SWT.FILL, SWT.FILL, true, true);
			layoutData.horizontalSpan = 2;
			settingsGroup.setLayoutData(layoutData);
			settingsGroup.setText("Server login credentials");
			GridLayout settingsLayout = new GridLayout(2, false);
			settingsLayout.marginWidth = 20;
			settingsLayout.marginHeight = 20;
			settingsGroup.setLayout(settingsLayout);
			
			createSettingsGroup(settingsGroup);
			
			addListeners();

			parent.layout(true);
			parent.computeSize(SWT.DEFAULT,  SWT.DEFAULT);

			return localParent;
		}
		

		/**
		 * Builds a container split into three equal columns: a left composite with two equal
		 * columns, and center and right composites with one column each. No buttons are added to
		 * them; the first GridData is replaced before use.
		 */
		private void createListGroup(Group listGroup) {

			GridData layoutData = new GridData(SWT.FILL, SWT.FILL, true, true);

			Composite buttonContainer = new Composite(listGroup, SWT.NONE);
			layoutData = new GridData(SWT.FILL, SWT.FILL, true, false);
			buttonContainer.setLayoutData(layoutData);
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

		}
		
		/**
		 * A null argument falls back to the service's active login. If that is also null, the
		 * widgets get the handler's current preference values instead, which are empty strings on
		 * the first opening.
		 */
		private void fillForm(UserLoginInfo loginInfo) {
			if (loginInfo == null) {
					loginInfo = usersService.getActiveLogin();
			}
			if (loginInfo != null) {
				preferenceHost = loginInfo.getHostInfo().getServerURL();
				// The port is read from getFtpPort, where logins built from the form store it.
				preferencePort = loginInfo.getHostInfo().getFtpPort()+"";
				preferenceUser = loginInfo.getUserName();
				preferencePassword = loginInfo.getPassword();
				preferenceScheme = loginInfo.getHostInfo().getScheme();
				preferenceHome = loginInfo.getHostInfo().getUserHomePath();
				
			}
			// This overwrites the default port "22" set in createSettingsGroup, so with no active
			// login on a first opening the port field shows empty.
			textHost.setText(preferenceHost);
			textPort.setText(preferencePort);
			textUser.setText(preferenceUser);
			textPassword.setText(preferencePassword);
			textHome.setText(preferenceHome);
			
			// A radio is selected only if the scheme equals one of these lowercase strings; an
			// empty scheme leaves all three unselected, and OK then warns that a scheme must be
			// selected.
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
		 * As a side effect, copies the widget text into the shared preference fields. The host is
		 * passed as both constructor arguments, and the scheme comes from preferenceScheme as set
		 * by the radio listeners, not from the buttons.
		 */
		private UserLoginInfo getNewLogin() {
			preferenceHost = textHost.getText();
			preferencePort = textPort.getText();
			preferenceUser = textUser.getText();
			preferencePassword = textPassword.getText();
			preferenceHome = textHome.getText();
			RemoteServerInfo hostInfo = new RemoteServerInfo(preferenceHost, preferenceHost);
			hostInfo.setScheme(preferenceScheme);
			// Throws NumberFormatException for non-numeric text; the test listener guards against
			// this with its port pattern before calling.
			hostInfo.setFtpPort(Integer.parseInt(preferencePort));
			hostInfo.setUserHomePath(preferenceHome);
			
			UserLoginInfo loginInfo = new UserLoginInfo(preferenceUser, preferencePassword, null, hostInfo);
			return loginInfo;
		}

		private void addListeners() {
			
			buttonTest.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(final SelectionEvent e) {
					getButton(IDialogConstants.OK_ID).setEnabled(true);

					// Checks run in this order and stop at the first failure with a warning.
					// Unlike validate, these also require a scheme and a port of 1 to 5 digits.
					if (textHost.getText().isEmpty())
					{
						MessageDialog.openWarning(getShell(), "Connection settings","Host cannot be empty");
						return;
					}
					if (textUser.getText().isEmpty())
					{
						MessageDialog.openWarning(getShell(), "Connection settings","Username cannot be empty");
						return;
					}
					if (textPassword.getText().isEmpty())
					{
						MessageDialog.openWarning(getShell(), "Connection settings","Password cannot be empty");
						return;
					}
					if (!buttonFTP.getSelection() && !buttonSFTP.getSelection()&& !buttonFTPS.getSelection())
					{
						MessageDialog.openWarning(getShell(), "Connection settings","A Scheme must be selected");
						return;
					}
					// Accepts 1 to 5 digits only, e.g. "21" passes while "21a" and "123456" fail;
					// a value such as 99999 still passes and reaches parseInt unchanged.
					if (!textPort.getText().matches("\\d{1,5}"))
					{
						MessageDialog.openWarning(getShell(), "Connection settings","Port must be a number");
						return;
					}
					
					UserLoginInfo loginInfo = getNewLogin();
					// Here the result only selects which message is shown.
					boolean res  = usersService.getUserManager().testConnection(loginInfo);

					if (res)
						MessageDialog.openInformation(getShell(), "Connection settings","Connected successfully to "+textHost.getText());
					else
						MessageDialog.openError(getShell(), "Connection settings","Cannot connect to "+textHost.getText());
				}
			});
			
			// The host, user and password listeners re-run validate on each keystroke, keeping the
			// OK button state and error message current.
			textHost.addModifyListener(new ModifyListener() {

				@Override
				public void modifyText(final ModifyEvent e) {
					validate();
				}			
			});
			
			textUser.addModifyListener(new ModifyListener() {

				@Override
				public void modifyText(final ModifyEvent e) {
					//Set the home directory to be like "/home/ + username" (Append user to current home)
					if (ready && textHome.getText().isEmpty()||textHome.getText().contains("home"))
					{
						
						// Reached when ready and home is empty, or whenever home contains "home"
						// regardless of ready, since && binds tighter than ||. For example, home
						// "/home/al" with the user changed to "ali" becomes "/home/ali".
						textHome.setText("/home/"+textUser.getText());
						preferenceHome = textHome.getText();
					}
					
					validate();
				}			
			});

			textPassword.addModifyListener(new ModifyListener() {

				@Override
				public void modifyText(final ModifyEvent e) {
					validate();
				}			
			});
			
			
			// SWT sends selection events to both the newly selected and the deselected radio, so
			// the selection check keeps only the newly chosen scheme.
			buttonFTP.addSelectionListener(new SelectionAdapter(){
				public void widgetSelected(SelectionEvent event) {
					Button source = (Button) event.getSource();
					if (source.getSelection()) {
						preferenceScheme = RemoteServerInfo.Scheme_FTP;
					}
				}
			});
			
			buttonSFTP.addSelectionListener(new SelectionAdapter(){
				public void widgetSelected(SelectionEvent event) {
					Button source = (Button) event.getSource();
					if (source.getSelection()) {
						preferenceScheme = RemoteServerInfo.Scheme_SFTP;
					}
				}
			});
			
			buttonFTPS.addSelectionListener(new SelectionAdapter(){
				public void widgetSelected(SelectionEvent event) {
					Button source = (Button) event.getSource();
					if (source.getSelection()) {
						preferenceScheme = RemoteServerInfo.Scheme_FTPS;
					}
				}
			});

		}

		/**
		 * Re-checks host, user, password and scheme but not the port, so non-numeric port text
		 * makes parseInt throw inside the try and shows the exception message. Every failure
		 * returns early, leaving the dialog open.
		 */
		@Override
		protected void okPressed() {
			
			//Validate before ok...
			if (textHost.getText().isEmpty())
			{
				MessageDialog.openWarning(getShell(), "Connection settings","Host cannot be empty");
				return;
			}
			if (textUser.getText().isEmpty())
			{
				MessageDialog.openWarning(getShell(), "Connection settings","Username cannot be empty");
				return;
			}
			if (textPassword.getText().isEmpty())
			{
				MessageDialog.openWarning(getShell(), "Connection settings","Password cannot be empty");
				return;
			}
			if (!buttonFTP.getSelection() && !buttonSFTP.getSelection()&& !buttonFTPS.getSelection())
			{
				MessageDialog.openWarning(getShell(), "Connection settings","A Scheme must be selected");
				return;
			}
			
			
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
				loginInfo.getHostInfo().setScheme( preferenceScheme);
				loginInfo.getHostInfo().setUserHomePath(preferenceHome);
				loginInfo.getHostInfo().setFtpPort(Integer.parseInt(preferencePort));
				// A false result shows an invalid-login warning and keeps the dialog open without
				// saving.
				connectionOk = usersService.changeLogin(loginInfo);
				if (!connectionOk) {
					MessageDialog.openWarning(getShell(), "Save configuration", "Error saving configuration: Invalid Login");
					return;
				} else {
					UserManager userManager = usersService.getUserManager();
					// DEMO_MODE defaults to DEMO_MODE_FALSE when unset, so the notice appears only
					// when the stored value equals DEMO_MODE_TRUE; it is informational and does
					// not stop the dialog from closing.
					if (userManager.get("DEMO_MODE", Constants.DEMO_MODE_FALSE).equals(Constants.DEMO_MODE_TRUE)) {
						MessageDialog.openInformation(getShell(), "DEMO MODE", "Please, note that this software is running in demo mode. Some functions may be disabled.");
					}
				}
				
			} catch (Exception e) {

				// Any exception from building the login or from changeLogin lands here, and the
				// dialog stays open with the message shown.
				e.printStackTrace();
				connectionOk = false;
				MessageDialog.openWarning(getShell(), "Save configuration", "Error saving configuration: " + e.getMessage());
				return;
			}

			// Preferences are saved before super.okPressed closes the dialog with the OK return
			// code.
			if (connectionOk) {
				usersService.getUserManager().savePreferences();
			} 
			
			super.okPressed();
			
		}


		/**
		 * Clears the error message, disables OK, then checks host, user and password in that
		 * order, showing the first missing one. OK is re-enabled only when all three are
		 * non-empty; port and scheme are not checked here.
		 */
		private void validate() {
			setErrorMessage( null);

			getButton(IDialogConstants.OK_ID).setEnabled(false);
			
			if (textHost.getText().isEmpty())
			{
				setErrorMessage("Host name is required");
				return;
			}

			if (textUser.getText().isEmpty())
			{
				setErrorMessage("User name is required");
				return;
			}

			if (textPassword.getText().isEmpty())
			{
				setErrorMessage("Password is required");
				return;
			}
			
			getButton(IDialogConstants.OK_ID).setEnabled(true);
		}
		
		/**
		 * Children fill the group's two columns row by row in creation order, label then control,
		 * and the test button lands in the first column of the last row.
		 */
		private void createSettingsGroup(Group settingsGroup) {
			
			Label labelSchema = new Label(settingsGroup, SWT.NONE);
			labelSchema.setText("Schema:");
			GridData layoutData = new GridData();
			labelSchema.setLayoutData(layoutData);
			
			Group schemaGroup = new Group(settingsGroup, SWT.NONE);
			layoutData = new GridData(SWT.FILL);
			schemaGroup.setLayoutData(layoutData);
			schemaGroup.setLayout(new GridLayout(3, false));
			
			// The three radios share schemaGroup as parent, so SWT lets only one of them be
			// selected at a time.
			buttonSFTP= new Button(schemaGroup, SWT.RADIO);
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
			
			textHost = new Text(settingsGroup, SWT.SINGLE | SWT.BORDER);
			layoutDataHost = new GridData();
			layoutDataHost.widthHint = 250;
			textHost.setLayoutData(layoutDataHost);
	
			Label labelPort = new Label(settingsGroup, SWT.NONE);
			labelPort.setText("Port:");
			GridData layoutDataPort = new GridData();
			labelPort.setLayoutData(layoutDataPort);
			
			textPort = new Text(settingsGroup, SWT.SINGLE | SWT.BORDER);
			textPort.setText("22");
			layoutDataPort = new GridData();
			layoutDataPort.widthHint = 250;
			textPort.setLayoutData(layoutDataPort);
			

			Label labelUser = new Label(settingsGroup, SWT.NONE);
			labelUser.setText("User:");
			GridData layoutDataUser = new GridData();
			labelUser.setLayoutData(layoutDataUser);
			
			textUser = new Text(settingsGroup, SWT.SINGLE | SWT.BORDER);
			layoutDataUser = new GridData();
			layoutDataUser.widthHint = 250;
			textUser.setLayoutData(layoutDataUser);
			
			Label labelPassword = new Label(settingsGroup, SWT.NONE);
			labelPassword.setText("Password:");
			GridData layoutDataPassword = new GridData();
			labelPassword.setLayoutData(layoutDataPassword);
			
			// SWT.PASSWORD masks the typed characters.
			textPassword = new Text(settingsGroup, SWT.SINGLE | SWT.BORDER|SWT.PASSWORD);
			layoutDataPassword = new GridData();
			layoutDataPassword.widthHint = 250;
			textPassword.setLayoutData(layoutDataPassword);
			
			Label labelHome = new Label(settingsGroup, SWT.NONE);
			labelHome.setText("User Home:");
			GridData layoutDataHome = new GridData();
			labelHome.setLayoutData(layoutDataHome);
			
			textHome = new Text(settingsGroup, SWT.SINGLE | SWT.BORDER);
			layoutDataHome = new GridData();
			layoutDataHome.widthHint = 250;
			textHome.setLayoutData(layoutDataHome);
			
			buttonTest = new Button(settingsGroup, SWT.PUSH);
			buttonTest.setText("Test connection");
			GridData layoutDataTest = new GridData(SWT.BEGINNING,SWT.CENTER, true, false);
			buttonTest.setLayoutData(layoutDataTest);
		}
		


	}
	
		/**
		 * Shared between the dialog and the handler; they live on the handler instance, so they
		 * outlast a single dialog.
		 */
		String preferenceHost = "";
		String preferencePort = "";
		String preferenceUser = "";
		String preferencePassword = "";
		String preferenceScheme = "";
		String preferenceHome = "";
	
		/**
		 * Supplies the active login, changeLogin, and the user manager used for testing, the demo
		 * mode lookup and saving.
		 */
		@Inject
		IUsersService usersService;
		
		@Inject
		Provider<IRunnableContext> runnableContext;
		
		/**
		 * Dialog.open blocks until the dialog closes; its return code is not used.
		 */
		@Execute
		public void execute(final Shell shell, final IGproApp gproApp) {

			new ConnectionSettingDialog(shell).open();

		}
		
		/**
		 * Replaces the injected service; the dialog reads this field at each use, so the new
		 * service applies from the next call on.
		 */
		public void setUsersService(IUsersService usersService) {
			this.usersService = usersService;
		}
}
