package com.calvetro.ftp.rcp.userservice;

import com.calvetro.commons.model.RemoteServerInfo;
import com.calvetro.commons.model.UserLoginInfo;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.impl.DefaultFtpServer;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.ssl.SslConfigurationFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;
import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;

/** SFTP (home shown as root), FTP and implicit FTPS servers on loopback; user alice, password secret. */
public class TestServers {
	public final Path home;
	public final SshServer sftp = SshServer.setUpDefaultServer();
	final FtpServer ftp;

	public TestServers(Path home) throws Exception {
		this.home = home;
		sftp.setHost("127.0.0.1");
		// Port 0 lets the system pick a free port; getPort gives the real one after start.
		sftp.setPort(0);
		sftp.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
		sftp.setPasswordAuthenticator((user, password, session) -> "alice".equals(user) && "secret".equals(password));
		sftp.setSubsystemFactories(List.of(new SftpSubsystemFactory()));
		// Makes home appear as "/", which FTPManagerImpl's connection test then reports as
		// chrooted.
		sftp.setFileSystemFactory(new VirtualFileSystemFactory(home));
		sftp.start();

		FtpServerFactory factory = new FtpServerFactory();
		BaseUser user = new BaseUser();
		user.setName("alice");
		user.setPassword("secret");
		user.setHomeDirectory(home.toString());
		// Without WritePermission the FTP user could only read, and uploads would fail.
		user.setAuthorities(List.of(new WritePermission()));
		factory.getUserManager().save(user);
		ListenerFactory listener = new ListenerFactory();
		listener.setServerAddress("127.0.0.1");
		listener.setPort(0);
		// The listener takes the factory's settings at this point, so the factory can then be
		// changed for the FTPS listener.
		factory.addListener("default", listener.createListener());
		// keytool writes a fresh RSA key into a temporary keystore, and waitFor holds the
		// constructor until it is written.
		Path keystore = Files.createTempDirectory("ftps").resolve("keystore.p12");
		new ProcessBuilder("keytool", "-genkeypair", "-keystore", keystore.toString(), "-storepass", "secret",
				"-alias", "ftps", "-keyalg", "RSA", "-dname", "CN=localhost", "-validity", "2").inheritIO().start()
				.waitFor();
		SslConfigurationFactory ssl = new SslConfigurationFactory();
		ssl.setKeystoreFile(keystore.toFile());
		ssl.setKeystorePassword("secret");
		listener.setSslConfiguration(ssl.createSslConfiguration());
		// Implicit TLS, matching the FtpsMode.IMPLICIT that FTPManagerImpl sets for ftps.
		listener.setImplicitSsl(true);
		factory.addListener("ftps", listener.createListener());
		ftp = factory.createServer();
		ftp.start();
	}

	/** A login as the dialogs build it, for one of the three servers. */
	public UserLoginInfo login(String scheme) {
		RemoteServerInfo host = new RemoteServerInfo("127.0.0.1", "127.0.0.1");
		host.setScheme(scheme);
		// SFTP uses its own server's port; "ftp" uses the "default" listener and any other scheme
		// the "ftps" one.
		host.setFtpPort(scheme.equals(RemoteServerInfo.Scheme_SFTP) ? sftp.getPort()
				: ((DefaultFtpServer) ftp).getListener(scheme.equals("ftp") ? "default" : "ftps").getPort());
		// getWorkingDirectory returns this path only when the last connection test found no
		// chroot.
		host.setUserHomePath("/home/alice");
		return new UserLoginInfo("alice", "secret", null, host);
	}

	public void stop() throws Exception {
		// true stops the SSH server at once instead of waiting for sessions to close.
		sftp.stop(true);
		ftp.stop();
	}
}
