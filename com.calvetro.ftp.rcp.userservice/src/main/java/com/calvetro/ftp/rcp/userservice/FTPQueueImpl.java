package com.calvetro.ftp.rcp.userservice;

import com.calvetro.commons.ftpservice.FileTransferJob;
import com.calvetro.commons.ftpservice.FtpFileTransfer;
import com.calvetro.commons.ftpservice.IFTPManager;
import com.calvetro.commons.ftpservice.IFTPQueue;
import com.calvetro.commons.ftpservice.TransferStatus;

import jakarta.inject.Inject;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Resolves jobs on threads of their own and copies their files on one background thread, one file
 * after another.
 */
public class FTPQueueImpl implements IFTPQueue {
	@Inject
	IFTPManager ftpManager;

	private final List<FileTransferJob> jobs = new CopyOnWriteArrayList<FileTransferJob>();
	private final ExecutorService jobRunner = Executors.newCachedThreadPool(FTPQueueImpl::daemon);
	private final ExecutorService fileRunner = Executors.newSingleThreadExecutor(FTPQueueImpl::daemon);

	@Override
	public IFTPManager getFTPManager() {
		return ftpManager;
	}

	@Override
	public void addJob(FileTransferJob job) {
		jobs.add(job);
		jobRunner.execute(job::handleTransferJob);
	}

	/** A file transfer stopped before its turn ends STOPED without being started. */
	@Override
	public void addJob(FtpFileTransfer fileTransfer) {
		fileRunner.execute(() -> {
			if (fileTransfer.getStatus() == TransferStatus.CANCELING) {
				fileTransfer.setStatus(TransferStatus.STOPED);
			} else {
				fileTransfer.startTransfer();
			}
		});
	}

	/** Nothing here shows the jobs; their own status and totals are current. */
	@Override
	public void fileTransferJobUpdated(FileTransferJob job) {
	}

	/** The jobs added so far. */
	public List<FileTransferJob> getJobs() {
		return jobs;
	}

	private static Thread daemon(Runnable runnable) {
		Thread thread = new Thread(runnable, "FTP queue");
		thread.setDaemon(true);
		return thread;
	}
}
