/*
 * Holds one server's connection details as mutable state with no validation; ports start at the
 * defaults 80, 22 and 21 unless the longer constructor sets them, and scheme stays null until
 * setScheme.
 */
package com.calvetro.commons.model;

/** A server to connect to: its name, address, ports, scheme and the user's home on it. */
public class RemoteServerInfo {
	/**
	 * Scheme values; the tests read "sftp" and "ftp" back from stored profiles.
	 */
	public static final String Scheme_FTP = "ftp";
	public static final String Scheme_FTPS = "ftps";
	public static final String Scheme_SFTP = "sftp";
	public static final int DEFAULT_SSH_PORT = 22;
	public static final int DEFAULT_FTP_PORT = 21;
	public static final int DEFAULT_API_PORT = 80;

	private String serverName;
	private String serverURL;
	private int httpPort = DEFAULT_API_PORT;
	private int sshPort = DEFAULT_SSH_PORT;
	/**
	 * UserManager.testConnection dials this port whatever the scheme, so an SFTP login keeps its
	 * SSH server's port here as well.
	 */
	private int ftpPort = DEFAULT_FTP_PORT;
	private String scheme;
	private String userHomePath;

	/**
	 * Leaves the port defaults in place, with scheme and userHomePath null.
	 */
	public RemoteServerInfo(String serverName, String serverURL) {
		this.serverName = serverName;
		this.serverURL = serverURL;
	}

	public RemoteServerInfo(String serverName, String serverURL, int httpPort, int sshPort, int ftpPort,
			String userHomePath) {
		// Runs the short constructor first, then replaces all three ports and sets the home path;
		// scheme is still left null.
		this(serverName, serverURL);
		this.httpPort = httpPort;
		this.sshPort = sshPort;
		this.ftpPort = ftpPort;
		this.userHomePath = userHomePath;
	}

	public String getServerName() {
		return serverName;
	}

	public String getServerURL() {
		return serverURL;
	}

	public int getHttpPort() {
		return httpPort;
	}

	public int getSshPort() {
		return sshPort;
	}

	public int getFtpPort() {
		return ftpPort;
	}

	public void setFtpPort(int ftpPort) {
		this.ftpPort = ftpPort;
	}

	public String getScheme() {
		return scheme;
	}

	public void setScheme(String scheme) {
		this.scheme = scheme;
	}

	public String getUserHomePath() {
		return userHomePath;
	}

	public void setUserHomePath(String userHomePath) {
		this.userHomePath = userHomePath;
	}
}
