/*
 * Starts the real manager, queue and users services in a fresh Eclipse context and drives a menu
 * handler's dialogs through timed steps. start builds the display, test servers and secure storage
 * once per class. Each test calls startProgram, then run with steps that find windows by title and
 * widgets by label or text. Steps record message box texts into messages, which tests compare
 * against the expected sequence.
 */
package com.calvetro.ftp.rcp.ui.handlers;

import com.calvetro.commons.GRPOApplication;
import com.calvetro.commons.IGproApp;
import com.calvetro.commons.ftpservice.IFTPManager;
import com.calvetro.commons.ftpservice.IFTPQueue;
import com.calvetro.ftp.rcp.userservice.FTPManagerImpl;
import com.calvetro.ftp.rcp.userservice.FTPQueueImpl;
import com.calvetro.ftp.rcp.userservice.FTPUsersServiceImpl;
import com.calvetro.ftp.rcp.userservice.TestServers;
import com.calvetro.users.IUsersService;

import java.lang.reflect.Proxy;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.internal.preferences.EclipsePreferences;
import org.eclipse.core.runtime.ContributorFactorySimple;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.RegistryFactory;
import org.eclipse.core.runtime.spi.RegistryStrategy;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.eclipse.e4.core.contexts.EclipseContextFactory;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.ui.model.application.MApplication;
import org.eclipse.e4.ui.model.application.impl.ApplicationFactoryImpl;
import org.eclipse.equinox.internal.security.auth.AuthPlugin;
import org.eclipse.osgi.service.environment.EnvironmentInfo;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.rules.TemporaryFolder;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.ServiceReference;

/**
 * Joins the program's services as E4LifeCycle does, over secure storage kept in a test folder,
 * against the test servers, and drives the dialogs on the UI thread.
 */
public abstract class DialogTestBase {
	/**
	 * A class rule, so the folder exists before start and holds the home tree, keyring and
	 * password file for every test of the class.
	 */
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();
	static TestServers servers;
	/**
	 * One display and parent shell per class; run dispatches on this display, so tests must run on
	 * the thread that created it.
	 */
	static Display display;
	static Shell window;
	IEclipseContext context;
	/**
	 * A new instance per test, so values such as DEMO_MODE do not carry over; startProgram puts it
	 * in the context.
	 */
	IEclipsePreferences preferences = new EclipsePreferences();
	IUsersService usersService;
	/** What each message box said, in order. */
	List<String> messages = new ArrayList<String>();
	/**
	 * Set by the last scheduled timer, which ends run's event loop.
	 */
	boolean stepsDone;

	@BeforeClass
	public static void start() throws Exception {
		servers = new TestServers(tmp.newFolder("home").toPath());
		display = new Display();
		window = new Shell(display);
		// Secure storage as the start script sets it up: a keyring and a master password file.
		Path keyring = tmp.getRoot().toPath().resolve("keyring");
		Files.writeString(keyring, "org.eclipse.equinox.security.preferences.cipher=PBEWithHmacSHA512AndAES_256\n"
				+ "org.eclipse.equinox.security.preferences.keyFactory=PBEWithHmacSHA512AndAES_256\n");
		Path password = Files.writeString(tmp.getRoot().toPath().resolve("password"), "test");
		// Every call on the EnvironmentInfo proxy returns this array, so whichever argument
		// accessor is used sees the keyring and password options.
		String[] args = { "-eclipse.keyring", keyring.toString(), "-eclipse.password", password.toString() };
		Object environment = Proxy.newProxyInstance(EnvironmentInfo.class.getClassLoader(),
				new Class<?>[] { EnvironmentInfo.class }, (proxy, method, arguments) -> args);
		// A ServiceReference stub with identity only: equal just to itself, a constant hash, equal
		// ordering, and null for every other method.
		Object reference = Proxy.newProxyInstance(ServiceReference.class.getClassLoader(),
				new Class<?>[] { ServiceReference.class }, (proxy, method, arguments) -> switch (method.getName()) {
				case "hashCode" -> 1;
				case "equals" -> proxy == arguments[0];
				case "compareTo" -> 0;
				default -> null;
				});
		// A minimal BundleContext: filters are real, a lookup of EnvironmentInfo yields the single
		// stub reference and any other class name null, getService returns the environment proxy
		// for any reference, and all else returns null.
		BundleContext bundleContext = (BundleContext) Proxy.newProxyInstance(BundleContext.class.getClassLoader(),
				new Class<?>[] { BundleContext.class }, (proxy, method, arguments) -> switch (method.getName()) {
				case "createFilter" -> FrameworkUtil.createFilter((String) arguments[0]);
				case "getServiceReferences" -> EnvironmentInfo.class.getName().equals(arguments[0])
						? new ServiceReference<?>[] { (ServiceReference<?>) reference }
						: null;
				case "getService" -> environment;
				default -> null;
				});
		// The plugin's service lookups go through the stub context, so it sees the keyring
		// arguments.
		new AuthPlugin().start(bundleContext);
		// Encryption looks up the storage's extension points.
		Object token = new Object();
		// The same token object must be handed to addContribution, which checks it against the key
		// given here.
		IExtensionRegistry registry = RegistryFactory.createRegistry(new RegistryStrategy(null, null), token, null);
		// Reads plugin.xml from the jar holding AuthPlugin, under the org.eclipse.equinox.security
		// contributor, so its extensions become known.
		registry.addContribution(
				new URL("jar:" + AuthPlugin.class.getProtectionDomain().getCodeSource().getLocation() + "!/plugin.xml")
						.openStream(),
				ContributorFactorySimple.createContributor("org.eclipse.equinox.security"), false, null, null, token);
		// Made the default, so code that asks RegistryFactory for a registry gets this one.
		RegistryFactory.setDefaultRegistryProvider(() -> registry);
	}

	@AfterClass
	public static void stop() throws Exception {
		servers.stop();
		display.dispose();
	}

	/** Registers the services in a new application context, as the life cycle does at start. */
	void startProgram() {
		// A new context on each call, so a second startProgram, as in the restart test, rebuilds
		// every service from what is stored.
		context = EclipseContextFactory.create();
		MApplication application = ApplicationFactoryImpl.eINSTANCE.createApplication();
		application.setContext(context);
		context.set(MApplication.class, application);
		// Set before any service is made, since ContextInjectionFactory.make injects only what the
		// context already holds.
		context.set(IEclipsePreferences.class, preferences);
		context.set(IGproApp.class, new GRPOApplication());
		context.set(Shell.class, window);
		// Made in this order so each later service can be injected with those set before it.
		context.set(IFTPManager.class, ContextInjectionFactory.make(FTPManagerImpl.class, context));
		context.set(IFTPQueue.class, ContextInjectionFactory.make(FTPQueueImpl.class, context));
		// Also kept in a field for tests to call directly.
		usersService = ContextInjectionFactory.make(FTPUsersServiceImpl.class, context);
		context.set(IUsersService.class, usersService);
	}

	/** Runs a menu item's handler while the steps act on its dialog, 300 ms apart. */
	void run(Class<?> handler, Runnable... steps) {
		stepsDone = false;
		// Timers are started before the handler, since the handler may not return while its dialog
		// is open and only the timers, dispatched by that dialog's own loop, can act on it.
		schedule(steps, 0);
		ContextInjectionFactory.invoke(ContextInjectionFactory.make(handler, context), Execute.class, context);
		// Keeps dispatching after the handler returns until the final timer has closed leftovers,
		// so any remaining steps still run.
		while (!stepsDone) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
	}

	private void schedule(Runnable[] steps, int next) {
		// Each step fires 300 ms after the one before was run, giving windows time to open.
		display.timerExec(300, () -> {
			if (next < steps.length) {
				// Scheduled first: the step may open a message box that waits for the next one.
				schedule(steps, next + 1);
				steps[next].run();
			} else {
				// Whatever is still open is closed, so that a wrong turn fails instead of hanging.
				for (Shell shell : display.getShells()) {
					if (shell != window && !shell.isDisposed()) {
						// Recorded so the assertion on messages fails with the window's title.
						messages.add("left open: " + shell.getText());
						shell.dispose();
					}
				}
				stepsDone = true;
			}
		});
	}

	/**
	 * Returns the last shell in display order with exactly this title, or fails the test.
	 */
	static Shell shell(String title) {
		Shell[] shells = display.getShells();
		for (int i = shells.length - 1; i >= 0; i--) {
			if (shells[i].getText().equals(title)) {
				return shells[i];
			}
		}
		throw new AssertionError("no window " + title);
	}

	/**
	 * Depth-first, parent before its children; returns found so callers can pass a new list
	 * inline.
	 */
	static <T> List<T> all(Composite parent, Class<T> type, List<T> found) {
		for (Control child : parent.getChildren()) {
			if (type.isInstance(child)) {
				found.add(type.cast(child));
			}
			if (child instanceof Composite) {
				all((Composite) child, type, found);
			}
		}
		return found;
	}

	/** The text field beside the label. */
	static Text field(String title, String label) {
		for (Label candidate : all(shell(title), Label.class, new ArrayList<Label>())) {
			if (candidate.getText().equals(label)) {
				Control[] siblings = candidate.getParent().getChildren();
				// Takes the control right after the label among the same parent's children, e.g. a
				// label at index 2 gives the Text at 3; anything but a Text there throws
				// ClassCastException.
				return (Text) siblings[List.of(siblings).indexOf(candidate) + 1];
			}
		}
		throw new AssertionError("no field " + label);
	}

	static Button button(String title, String text) {
		for (Button button : all(shell(title), Button.class, new ArrayList<Button>())) {
			// Mnemonic ampersands are dropped, so "&OK" matches "OK".
			if (button.getText().replace("&", "").equals(text)) {
				return button;
			}
		}
		throw new AssertionError("no button " + text);
	}

	static void press(String title, String text) {
		Button button = button(title, text);
		// A radio is selected first because notifyListeners alone changes no state; its sibling
		// radios are not cleared, which is why a test unselects one by hand.
		if ((button.getStyle() & SWT.RADIO) != 0) {
			button.setSelection(true);
		}
		// A plain Selection event sent straight to the listeners, with no real click.
		button.notifyListeners(SWT.Selection, new Event());
	}

	/** Notes what the message box titled so says, then closes it. */
	Runnable message(String title) {
		return () -> {
			List<String> texts = new ArrayList<String>();
			// Joins every label's text in tree order with no separator; that string is what tests
			// compare.
			all(shell(title), Label.class, new ArrayList<Label>()).forEach(label -> texts.add(label.getText()));
			messages.add(String.join("", texts));
			// Closing the box lets the code that opened it go on before the next step.
			press(title, "OK");
		};
	}

	/** Fills a login form: scheme, host, port, user and password. */
	static Runnable fill(String title, String scheme, String port, String password) {
		return () -> {
			// scheme is the radio button's text, such as "SFTP" or "FTP (unsafe)".
			press(title, scheme);
			field(title, "Host / IP:").setText("127.0.0.1");
			// Port stays a string so tests can enter "x" to reach the number check.
			field(title, "Port:").setText(port);
			field(title, "User:").setText("alice");
			field(title, "Password:").setText(password);
		};
	}
}
