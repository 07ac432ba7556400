/*
 * Checks that a job takes its status from its file transfers only once resolving is done, and that
 * ERROR outranks STOPED, which outranks FINISHED.
 */
package com.calvetro.commons.ftpservice;

import static com.calvetro.commons.ftpservice.TransferStatus.ERROR;
import static com.calvetro.commons.ftpservice.TransferStatus.FINISHED;
import static com.calvetro.commons.ftpservice.TransferStatus.RUNNING;
import static com.calvetro.commons.ftpservice.TransferStatus.STOPED;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class FileTransferJobTest {

	/**
	 * Wires a do-nothing file transfer to the job both ways: transferJob so setStatus reaches
	 * checkFinalStatus, and add so the job loops over it.
	 */
	static FtpFileTransfer file(FileTransferJob job) {
		FtpFileTransfer file = new FtpFileTransfer() {
			@Override
			public void startTransfer() {
			}
		};
		file.transferJob = job;
		job.add(file);
		return file;
	}

	@Test
	public void jobEndsOnceEveryFileEndedWithErrorBeforeStopedBeforeFinished() {
		FileTransferJob job = new FileTransferJob() {
			@Override
			public void handleTransferJob() {
			}
		};
		job.changeStatus(RUNNING);
		FtpFileTransfer first = file(job);
		FtpFileTransfer second = file(job);
		first.setStatus(FINISHED);
		second.setStatus(FINISHED);
		// doneResolving is still false, so checkFinalStatus returns early and the job stays
		// RUNNING though both files FINISHED.
		assertEquals("still resolving", RUNNING, job.getStatus());
		job.doneResolving = true;
		// One file not ended makes checkFinalStatus return without touching the job.
		second.setStatus(RUNNING);
		assertEquals(RUNNING, job.getStatus());
		second.setStatus(STOPED);
		assertEquals(STOPED, job.getStatus());
		first.setStatus(ERROR);
		assertEquals(ERROR, job.getStatus());
		first.setStatus(FINISHED);
		second.setStatus(FINISHED);
		assertEquals(FINISHED, job.getStatus());
	}
}
