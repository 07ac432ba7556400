/*
 * Pairs a user name, password and email with the RemoteServerInfo they log in to, as mutable
 * state; UserManager.setLogin throws for it when the host or user name is null or the name is
 * empty.
 */
package com.calvetro.commons.model;

/** A user's credentials on one server. */
public class UserLoginInfo {
	private String userName;
	private String password;
	private String emailAddress;
	private RemoteServerInfo hostInfo;

	/**
	 * Leaves every field null, which setLogin refuses until a host and user name are set.
	 */
	public UserLoginInfo() {
	}

	public UserLoginInfo(String userName, String password, String emailAddress, RemoteServerInfo hostInfo) {
		this.userName = userName;
		this.password = password;
		this.emailAddress = emailAddress;
		this.hostInfo = hostInfo;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getEmailAddress() {
		return emailAddress;
	}

	public void setEmailAddress(String emailAddress) {
		this.emailAddress = emailAddress;
	}

	public RemoteServerInfo getHostInfo() {
		return hostInfo;
	}

	public void setHostInfo(RemoteServerInfo hostInfo) {
		this.hostInfo = hostInfo;
	}
}
