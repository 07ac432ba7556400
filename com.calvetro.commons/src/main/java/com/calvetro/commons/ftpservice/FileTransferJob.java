package com.calvetro.commons.ftpservice;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * One transfer asked for by the user (a file or a folder), made of one FtpFileTransfer per file.
 * Its file transfers report each status change here, so the job ends once they all have.
 */
public abstract class FileTransferJob {
	protected TransferType transferType;
	protected IFTPQueue queue;
	protected IFTPManager ftpManagerImpl;
	protected final List<FtpFileTransfer> jobFiles = new CopyOnWriteArrayList<FtpFileTransfer>();
	protected int totalNumberOfFiles;
	protected long totalTransferSize;
	protected volatile boolean doneResolving = false;
	private volatile TransferStatus status;

	/** Lists the files to transfer and queues one file transfer for each. */
	public abstract void handleTransferJob();

	public TransferStatus getStatus() {
		return status;
	}

	public void changeStatus(TransferStatus status) {
		this.status = status;
	}

	public IFTPManager getFtpManagerImpl() {
		return ftpManagerImpl;
	}

	public List<FtpFileTransfer> getJobFiles() {
		return jobFiles;
	}

	public void add(FtpFileTransfer fileTransfer) {
		jobFiles.add(fileTransfer);
	}

	/**
	 * Once every file is queued, ends the job: ERROR when a file failed, else STOPED when a file
	 * was stopped, else FINISHED. Does nothing while a file has not ended.
	 */
	public synchronized void checkFinalStatus() {
		if (!doneResolving) {
			return;
		}
		TransferStatus finalStatus = TransferStatus.FINISHED;
		for (FtpFileTransfer fileTransfer : jobFiles) {
			TransferStatus fileStatus = fileTransfer.getStatus();
			if (fileStatus == TransferStatus.ERROR) {
				finalStatus = TransferStatus.ERROR;
			} else if (fileStatus == TransferStatus.STOPED) {
				if (finalStatus == TransferStatus.FINISHED) {
					finalStatus = TransferStatus.STOPED;
				}
			} else if (fileStatus != TransferStatus.FINISHED) {
				return;
			}
		}
		changeStatus(finalStatus);
	}
}
