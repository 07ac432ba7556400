package com.calvetro.commons.ftpservice;

/** Runs transfer jobs and file transfers away from the caller's thread. */
public interface IFTPQueue {
	IFTPManager getFTPManager();

	void addJob(FileTransferJob job);

	void addJob(FtpFileTransfer fileTransfer);

	void fileTransferJobUpdated(FileTransferJob job);
}
