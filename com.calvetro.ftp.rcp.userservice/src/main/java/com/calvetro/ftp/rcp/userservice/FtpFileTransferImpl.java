/*
 * Copies one file between two VFS FileObjects and reports progress through a FileTransferListener
 * passed as the CopyStreamListener. startTransfer sets RUNNING, runs copyFrom, and maps a
 * FileSystemException to ERROR and an OperationCanceledException to STOPED. copyFrom resolves the
 * target as the destination itself, deletes it when its type differs from the source's, writes the
 * content, and marks the transfer FINISHED. stop only sets CANCELING and leaves it to other code
 * to act on that status.
 */
package com.calvetro.ftp.rcp.userservice;

import com.calvetro.commons.ftpservice.FtpFileTransfer;
import com.calvetro.commons.ftpservice.TransferStatus;
import com.calvetro.commons.ftpservice.TransferType;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import org.apache.commons.net.io.CopyStreamListener;
import org.apache.commons.net.io.Util;
import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.FileSelector;
import org.apache.commons.vfs2.FileSystemException;
import org.apache.commons.vfs2.NameScope;
import org.apache.commons.vfs2.util.FileObjectUtils;
import org.eclipse.core.runtime.OperationCanceledException;

public class FtpFileTransferImpl extends FtpFileTransfer {
	FileTransferListener progressMonitor;

	public FileObject source;
	public FileObject destination;

	public FtpFileTransferImpl(FileObject source, FileObject destination, long size, TransferType transferType,FileTransferJobImpl transferJob) {
		this.source=source;
		this.destination=destination;
		this.transferType=transferType;
		this.transferJob=transferJob;
		// The size comes from the caller and is not read again here.
		this.totalSize=size;
		this.transferedBytes=0;
		this.progressMonitor=new FileTransferListener();
		// The listener is linked back to this transfer and to its destination before any copy
		// starts.
		progressMonitor.fileTransferJob=this;
		progressMonitor.destFile=destination;
	}
	public String getSourceName() {
		return source.getName().getBaseName();
	}
	public String getSourcePath(){
		return source.getName().getPath();
	}

	public String getDestinationParentPath() {
		try {
			return destination.getParent().getName().getPath();
		} catch (FileSystemException e) {
			e.printStackTrace();
		}
		// Null is returned when the parent cannot be resolved.
		return null;
	}

	public String getDestinationPath(){
		try {
			return destination.getName().getPath();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Any exception, not only a FileSystemException, leads to null.
		return null;
	}

	public void startTransfer(){
		setStatus(TransferStatus.RUNNING);
		try {
			copyFrom();
		} catch (FileSystemException e) {
			setStatus(TransferStatus.ERROR);
			e.printStackTrace();
		}catch (OperationCanceledException e) {
			e.printStackTrace();
			setStatus(TransferStatus.STOPED);
		}

		// Both catches fall through, so this line prints for every outcome, including errors and
		// uploads.
		System.out.println(source.getName().getBaseName()+" download complete.");
	}

	private void copyFrom_folder(FileSelector selector) throws FileSystemException {
		if (!FileObjectUtils.exists(source)) {
			throw new FileSystemException("vfs.provider/copy-missing-file.error", source);
		}
		final ArrayList<FileObject> files = new ArrayList<FileObject>();
		source.findFiles(selector, false, files);
		for (FileObject srcFile : files) {
			final String relPath = source.getName().getRelativeName(srcFile.getName());
			FileObject destFile = destination.resolveFile(relPath, NameScope.DESCENDENT_OR_SELF);

			// remove the destination if its type differs from the source
			if (FileObjectUtils.exists(destFile) && destFile.getType() != srcFile.getType()) {
				destFile.deleteAll();
			}

			try {
				if(srcFile.getType().hasContent()) {
					setStatus(TransferStatus.FINISHED);
					continue;
				}
				if (srcFile.getType().hasChildren()) {
					destFile.createFolder();
				}
			} catch (IOException e) {
				throw new FileSystemException("vfs.provider/copy-file.error", e, new Object[] { srcFile, destFile });
			}
		}
	}
	private void copyFrom() throws FileSystemException {
		if (!FileObjectUtils.exists(source)) {
			throw new FileSystemException("vfs.provider/copy-missing-file.error", source);
		}
		// A name relative to itself is ".", so destFile resolves to destination.
		final String relPath = source.getName().getRelativeName(source.getName());
		FileObject destFile = destination.resolveFile(relPath, NameScope.DESCENDENT_OR_SELF);
		// remove the destination if its type differs from the source
		if (FileObjectUtils.exists(destFile) && destFile.getType() != source.getType()) {
			// For example, an existing folder where a file is expected is deleted together with
			// its contents before the write.
			destFile.deleteAll();
		}

		try {
			// Only types with content are written. A folder source gets no write and no FINISHED
			// status, so it stays RUNNING.
			if(source.getType().hasContent()) {
				writeContent(source, destFile, progressMonitor);
				setStatus(TransferStatus.FINISHED);
			}
		} catch (IOException e) {
			throw new FileSystemException("vfs.provider/copy-file.error", e, new Object[] { source, destFile });
		}
	}
	private static void writeContent(FileObject sourceFile, FileObject destinationFile, CopyStreamListener progressMonitor) throws IOException {
		final InputStream sourceFileIn = sourceFile.getContent().getInputStream();
		try {
			final OutputStream destinationFileOut = destinationFile.getContent().getOutputStream();
			try {
				// Uses a buffer of 8,192,000 bytes. The source size is passed so the listener can
				// report progress against it.
				Util.copyStream(sourceFileIn,
						destinationFileOut, 
						8192000,
						sourceFile.getContent().getSize(), 
						progressMonitor);
			} finally {
				// The nested finally blocks close the output stream first and then the input
				// stream, each even when the copy throws.
				destinationFileOut.close();
			}
		} finally {
			sourceFileIn.close();
		}
	}
	public void stop(){
		setStatus(TransferStatus.CANCELING);
	}
}
