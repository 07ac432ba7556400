/*
 * Passes a commons-net copy's running totals to its FtpFileTransferImpl, and ends the copy by
 * throwing OperationCanceledException from inside the callback once that transfer's status is
 * CANCELING. fileTransferJob must be set before bytes are reported.
 */
package com.calvetro.ftp.rcp.userservice;

import com.calvetro.commons.ftpservice.TransferStatus;

import org.apache.commons.net.io.CopyStreamEvent;
import org.apache.commons.net.io.CopyStreamListener;
import org.apache.commons.vfs2.FileObject;
import org.eclipse.core.runtime.OperationCanceledException;

/**
 * Records the bytes copied on its file transfer, and ends the copy once that transfer is being
 * stopped.
 */
public class FileTransferListener implements CopyStreamListener {
	FtpFileTransferImpl fileTransferJob;
	FileObject destFile;

	@Override
	public void bytesTransferred(CopyStreamEvent event) {
		bytesTransferred(event.getTotalBytesTransferred(), event.getBytesTransferred(), event.getStreamSize());
	}

	@Override
	public void bytesTransferred(long totalBytesTransferred, int bytesTransferred, long streamSize) {
		// Recorded before the status check, so a stopped transfer still shows how far it got.
		fileTransferJob.setTransferedBytes(totalBytesTransferred);
		if (fileTransferJob.getStatus() == TransferStatus.CANCELING) {
			throw new OperationCanceledException();
		}
	}
}
