package com.calvetro.users;

import com.calvetro.commons.model.RemoteServerInfo;
import com.calvetro.commons.model.UserLoginInfo;

import java.util.List;

public interface IUsersService {
	List<UserLoginInfo> getLoginInfoList();

	List<RemoteServerInfo> getHostsInfoList();

	void addLoginInfo(UserLoginInfo newInfo);

	/** Checks the login and, when it is accepted, makes it the active one. */
	boolean changeLogin(UserLoginInfo newInfo);

	UserLoginInfo getActiveLogin();

	UserManager getUserManager();

	boolean canLogin(UserLoginInfo newUser);

	boolean initLogin() throws Exception;
}
