package com.calvetro.commons.ftpservice;

public interface IRemoteFile {
	/** The file's path on its server (or on this machine for a local file). */
	String getPath();

	/** The commons-vfs2 FileObject behind this file. */
	Object getFileObject();
}
