/*
 * Carries out one requested upload or download of a file or folder, using VFS FileObjects resolved
 * through the queue's FTP manager. The constructor adds the job to the queue. handleTransferJob
 * resolves the source and destination, walks the source tree, and queues one FtpFileTransferImpl
 * per regular file while it adds up the total size. Before it starts and before each entry it
 * checks for cancellation: a CANCELING job becomes STOPED and returns, and an already STOPED job
 * just returns.
 */
package com.calvetro.ftp.rcp.userservice;

import com.calvetro.commons.ftpservice.FileTransferJob;
import com.calvetro.commons.ftpservice.IFTPQueue;
import com.calvetro.commons.ftpservice.TransferStatus;
import com.calvetro.commons.ftpservice.TransferType;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;

import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.NameScope;
import org.apache.commons.vfs2.Selectors;

public class FileTransferJobImpl extends FileTransferJob{
	String source;
	String destination;
	public FileTransferJobImpl(IFTPQueue queue, String source, String destination, TransferType transferType) {
		super();
		this.source=source;
		this.destination=destination;
		this.transferType=transferType;
		this.queue=queue;
		// Set before addJob so that the queue receives a fully initialized job.
		this.ftpManagerImpl= queue.getFTPManager();
		queue.addJob(this);
	}
	/*
	 * Resolves the remote target of an upload inside the destination folder.
	 */
	private FileObject checkUploadDestination(FileObject  sourceFile)throws IOException{
		FileObject remoteFile=(FileObject)getFtpManagerImpl().resolveRemoteFile(destination).getFileObject();
		
		// A destination that is a file is replaced by its folder. For example, "/home/u/x.txt"
		// with local "/tmp/a.txt" gives "/home/u/a.txt".
		if(remoteFile.isFile()) {
			//Get the parent folder
			remoteFile=remoteFile.getParent();
		}
		
		remoteFile=remoteFile.resolveFile(remoteFile.getName().getPath()+"/"+sourceFile.getName().getBaseName());
	
		return remoteFile;
	}
	private FileObject checkUploadSource()throws IOException{
		FileObject localFile=(FileObject)getFtpManagerImpl().resolveLocalFile(source).getFileObject();		
		return localFile;
	}
	
	private FileObject checkDownloadSource() throws IOException {
		FileObject remoteFile=(FileObject)getFtpManagerImpl().resolveRemoteFile(source).getFileObject();
		// A missing remote source throws FileNotFoundException. handleTransferJob catches it as an
		// IOException, prints it and ends the job in ERROR.
		if(!remoteFile.exists()) {
			throw new FileNotFoundException();
		}
		return remoteFile;
	}
	private FileObject checkDownloadDestination(FileObject remote) throws IOException {
		FileObject local=(FileObject)getFtpManagerImpl().resolveLocalFile(destination).getFileObject();
		
		// An existing folder receives the remote base name, so "C:/dl" with "/srv/r.log" becomes
		// "C:/dl/r.log". Any other destination is used as the target path itself.
		if(local.exists() && local.isFolder()) {
			local=(FileObject)getFtpManagerImpl().resolveLocalFile(destination+"/"+remote.getName().getBaseName()).getFileObject();
		}
		return local;
	}
	public String getSource() {
		return source;
	}
	public String getDestination() {
		return destination;
	}
	public void handleTransferJob() {
		try {
			if(getStatus() == TransferStatus.CANCELING || getStatus() == TransferStatus.STOPED) {
				if(getStatus() == TransferStatus.CANCELING) {
					changeStatus(TransferStatus.STOPED);
				}
				return;
			}
			changeStatus(TransferStatus.RESOLVING);
			ArrayList<FileObject> files = new ArrayList<FileObject>();
			FileObject  sourceFile ; 
			FileObject  destinationFile;
			if(transferType==TransferType.DOWNLOAD) {
				sourceFile=checkDownloadSource();
				destinationFile=checkDownloadDestination(sourceFile);
			}else {
				sourceFile=checkUploadSource();
				destinationFile=checkUploadDestination(sourceFile);
			}
			System.out.print("calling sourceFile.findFiles");
			// SELECT_ALL includes the base itself, so a single-file source yields a list of one.
			sourceFile.findFiles(Selectors.SELECT_ALL,false,files);
			System.out.print("finished sourceFile.findFiles");
			// This provisional count includes folders. The count after the loop replaces it with the
			// number of queued file transfers.
			totalNumberOfFiles=files.size();
			for (FileObject srcFile : files) {
				if(getStatus() == TransferStatus.CANCELING || getStatus() == TransferStatus.STOPED) {
					if(getStatus() == TransferStatus.CANCELING) {
						changeStatus(TransferStatus.STOPED);
					}
					return;
				}
				if (srcFile.isFile()) {
					// queue one file transfer
					String relPath = sourceFile.getName().getRelativeName(srcFile.getName());
					FileObject destFile = destinationFile.resolveFile(relPath, NameScope.DESCENDENT_OR_SELF);
					FtpFileTransferImpl fileTransferJob=new FtpFileTransferImpl(srcFile, destFile, srcFile.getContent().getSize(),transferType,this);
					add(fileTransferJob);
					totalTransferSize+=srcFile.getContent().getSize();
					// The queue is told after each file so that the size and count it shows keep
					// growing during resolution.
					queue.fileTransferJobUpdated(this);
					queue.addJob(fileTransferJob);
					// Past 1000 entries every queued file adds a 100 ms pause, so 2000 files take
					// at least 200 s to resolve.
					if(files.size()>1000) {
						try {
							Thread.sleep(100);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
			}
			totalNumberOfFiles=jobFiles.size();
			changeStatus(TransferStatus.RUNNING);
			// doneResolving is set only after all children are queued and the status is RUNNING.
			doneResolving=true;
			try {
				// Waits one second before checkFinalStatus runs.
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			checkFinalStatus();
		} catch (IOException e) {
			e.printStackTrace();
			// Only IOException is mapped to ERROR; any other exception leaves this method
			// unchanged.
			changeStatus(TransferStatus.ERROR);
		}
	}
}
