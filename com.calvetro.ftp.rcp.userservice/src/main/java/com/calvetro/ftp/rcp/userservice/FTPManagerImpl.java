/*
 * Opens files on a remote server through commons-vfs2, building each connection's options from the
 * scheme, and wraps the resolved files for callers. Remote lookups read scheme, host, port and
 * credentials from the login injected under "ACTIVE_LOGIN", so a login must be set before
 * resolveRemoteFile or getWorkingDirectory runs. testConnection logs in with explicit parameters,
 * compares the root listing with the listing taken with the user's directory as root, and stores
 * the outcome in chRooted. getWorkingDirectory later reads that flag to choose between "/" and the
 * configured home.
 */
package com.calvetro.ftp.rcp.userservice;

import com.calvetro.commons.ftpservice.IFTPManager;
import com.calvetro.commons.ftpservice.IRemoteFile;
import com.calvetro.commons.model.RemoteServerInfo;
import com.calvetro.commons.model.UserLoginInfo;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.time.Duration;
import java.util.Arrays;

import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.FileSystemException;
import org.apache.commons.vfs2.FileSystemOptions;
import org.apache.commons.vfs2.VFS;
import org.apache.commons.vfs2.auth.StaticUserAuthenticator;
import org.apache.commons.vfs2.impl.DefaultFileSystemConfigBuilder;
import org.apache.commons.vfs2.provider.ftp.FtpFileSystemConfigBuilder;
import org.apache.commons.vfs2.provider.ftps.FtpsDataChannelProtectionLevel;
import org.apache.commons.vfs2.provider.ftps.FtpsFileSystemConfigBuilder;
import org.apache.commons.vfs2.provider.ftps.FtpsMode;
import org.apache.commons.vfs2.provider.sftp.SftpFileSystemConfigBuilder;
import org.eclipse.e4.core.di.annotations.Optional;

/**
 * Reaches the server of the active login, which the users service publishes as "ACTIVE_LOGIN",
 * through commons-vfs2 (sftp, ftps and ftp).
 */
public class FTPManagerImpl implements IFTPManager {
	/**
	 * One limit reused for every connect, session, data and socket timeout that resolve sets, for
	 * SFTP and FTP alike.
	 */
	private static final Duration TIMEOUT = Duration.ofSeconds(30);

	/**
	 * Must be non-null before resolveRemoteFile or getWorkingDirectory is called, since both read
	 * it directly.
	 */
	private UserLoginInfo activeLogin;
	/**
	 * Holds the result of the last successful testConnection; a failed test leaves the earlier
	 * value. volatile makes a value written on one thread visible to readers on others.
	 */
	private volatile boolean chRooted = false;

	@Inject
	public void setActiveLogin(@Optional @Named("ACTIVE_LOGIN") UserLoginInfo activeLogin) {
		this.activeLogin = activeLogin;
	}

	@Override
	public IRemoteFile resolveRemoteFile(String path) throws IOException {
		RemoteServerInfo host = activeLogin.getHostInfo();
		// userDirIsRoot is false, so the path is taken from the server's own root.
		return new RemoteFile(resolve(host.getScheme(), activeLogin.getUserName(), activeLogin.getPassword(),
				host.getServerURL(), host.getFtpPort(), path, false));
	}

	@Override
	public IRemoteFile resolveLocalFile(String path) throws IOException {
		// Local files come from the same default VFS manager, so both ends of a copy are
		// FileObjects.
		return new RemoteFile(VFS.getManager().toFileObject(new File(path)));
	}

	/** The user's home, or the server's root when the server shows the home as its root. */
	@Override
	public IRemoteFile getWorkingDirectory() {
		try {
			// When the last test found the home shown as root, "/" replaces the configured home,
			// e.g. /home/alice becomes "/".
			return resolveRemoteFile(chRooted ? "/" : activeLogin.getHostInfo().getUserHomePath());
		} catch (IOException e) {
			// Wrapped because this interface method declares no checked exception.
			throw new UncheckedIOException(e);
		}
	}

	/**
	 * Logs in and lists the root. On success it also learns whether the server shows the user's
	 * home as its root, which isChRooted then reports.
	 */
	@Override
	public boolean testConnection(String scheme, String user, String password, String host, int port) {
		FileObject root = null;
		FileObject home = null;
		try {
			root = resolve(scheme, user, password, host, port, "/", false);
			home = resolve(scheme, user, password, host, port, "/", true);
			// Sorting makes listing order irrelevant, e.g. root [sub, data.bin] and home
			// [data.bin, sub] both become [data.bin, sub], so chRooted is true.
			chRooted = Arrays.equals(names(root.getChildren()), names(home.getChildren()));
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			// Both file systems are closed whether or not the test succeeded.
			close(root);
			close(home);
		}
	}

	/** Whether the server last logged into by testConnection is chrooted. */
	@Override
	public boolean isChRooted() {
		return chRooted;
	}

	private static String[] names(FileObject[] files) {
		return Arrays.stream(files).map(file -> file.getName().getBaseName()).sorted().toArray(String[]::new);
	}

	/**
	 * Closes the whole file system behind the file; null is skipped because resolve may have
	 * thrown before assigning it.
	 */
	private static void close(FileObject file) {
		if (file != null) {
			file.getFileSystem().getFileSystemManager().closeFileSystem(file.getFileSystem());
		}
	}

	private static FileObject resolve(String scheme, String user, String password, String host, int port, String path,
			boolean userDirIsRoot) throws FileSystemException {
		// Fresh options per call, so settings for one scheme never carry over to another
		// connection.
		FileSystemOptions options = new FileSystemOptions();
		DefaultFileSystemConfigBuilder.getInstance().setUserAuthenticator(options,
				new StaticUserAuthenticator(null, user, password));
		// Every scheme other than SFTP takes the FTP branch; FTPS is chosen only on an exact match
		// with Scheme_FTPS.
		if (RemoteServerInfo.Scheme_SFTP.equals(scheme)) {
			SftpFileSystemConfigBuilder sftp = SftpFileSystemConfigBuilder.getInstance();
			sftp.setStrictHostKeyChecking(options, "no");
			// Decides whether "/" in the path means the server's root or the user's login
			// directory.
			sftp.setUserDirIsRoot(options, userDirIsRoot);
			sftp.setDisableDetectExecChannel(options, true);
			sftp.setConnectTimeout(options, TIMEOUT);
			sftp.setSessionTimeout(options, TIMEOUT);
		} else {
			// FtpsFileSystemConfigBuilder extends FtpFileSystemConfigBuilder, so the shared
			// settings below apply to both.
			FtpFileSystemConfigBuilder ftp = RemoteServerInfo.Scheme_FTPS.equals(scheme)
					? FtpsFileSystemConfigBuilder.getInstance()
					: FtpFileSystemConfigBuilder.getInstance();
			ftp.setPassiveMode(options, true);
			ftp.setUserDirIsRoot(options, userDirIsRoot);
			ftp.setConnectTimeout(options, TIMEOUT);
			ftp.setDataTimeout(options, TIMEOUT);
			ftp.setSoTimeout(options, TIMEOUT);
			// Only FTPS gets implicit TLS and a protected data channel.
			if (ftp instanceof FtpsFileSystemConfigBuilder) {
				((FtpsFileSystemConfigBuilder) ftp).setFtpsMode(options, FtpsMode.IMPLICIT);
				((FtpsFileSystemConfigBuilder) ftp).setDataChannelProtectionLevel(options,
						FtpsDataChannelProtectionLevel.P);
			}
		}
		return VFS.getManager().resolveFile(scheme + "://" + host + ":" + port + (path.startsWith("/") ? "" : "/") + path,
				options);
	}

	/**
	 * Callers can cast getFileObject back to FileObject, as the tests do.
	 */
	private static class RemoteFile implements IRemoteFile {
		private final FileObject fileObject;

		RemoteFile(FileObject fileObject) {
			this.fileObject = fileObject;
		}

		@Override
		public String getPath() {
			// The path inside the file system, without scheme, host or port.
			return fileObject.getName().getPath();
		}

		@Override
		public Object getFileObject() {
			return fileObject;
		}
	}
}
