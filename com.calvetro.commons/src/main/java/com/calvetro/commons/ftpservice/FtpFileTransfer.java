package com.calvetro.commons.ftpservice;

/** The transfer of one file, part of a FileTransferJob. */
public abstract class FtpFileTransfer {
	protected TransferType transferType;
	protected FileTransferJob transferJob;
	protected long totalSize;
	protected volatile long transferedBytes;
	private volatile TransferStatus status;

	/** Copies the file; run by the queue. */
	public abstract void startTransfer();

	public TransferStatus getStatus() {
		return status;
	}

	/** Sets the status and lets the job check whether it has ended. */
	public void setStatus(TransferStatus status) {
		this.status = status;
		if (transferJob != null) {
			transferJob.checkFinalStatus();
		}
	}

	public long getTransferedBytes() {
		return transferedBytes;
	}

	public void setTransferedBytes(long transferedBytes) {
		this.transferedBytes = transferedBytes;
	}
}
