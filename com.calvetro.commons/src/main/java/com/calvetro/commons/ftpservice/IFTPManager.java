package com.calvetro.commons.ftpservice;

import java.io.IOException;

/** Connects to the server of the active login. */
public interface IFTPManager {
	IRemoteFile resolveRemoteFile(String path) throws IOException;

	IRemoteFile resolveLocalFile(String path) throws IOException;

	IRemoteFile getWorkingDirectory();

	boolean testConnection(String scheme, String user, String password, String host, int port);

	boolean isChRooted();
}
