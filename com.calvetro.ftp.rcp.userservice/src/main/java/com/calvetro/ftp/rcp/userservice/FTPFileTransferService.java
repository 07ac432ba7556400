/*
 * Wraps each upload or download request in a FileTransferJobImpl, whose constructor adds it to the
 * injected queue, so creating the job is the whole hand-off. A download with no target takes the
 * active local browser's selected path, or else asks for a folder and does nothing if the dialog
 * is cancelled. customDropCapability turns local files dropped on a control into uploads to a
 * remote folder chosen from the drop point. The two deprecated methods ask for one path in a text
 * dialog and then queue a single transfer.
 */
package com.calvetro.ftp.rcp.userservice;

import com.calvetro.commons.IFileTransferService;
import com.calvetro.commons.ftpservice.IFTPManager;
import com.calvetro.commons.ftpservice.IFTPQueue;
import com.calvetro.commons.ftpservice.IRemoteFile;
import com.calvetro.commons.ftpservice.TransferType;
import com.calvetro.commons.viewers.IFTPBrowser;
import com.calvetro.commons.viewers.IFileBrowser;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.util.List;

import org.eclipse.e4.core.di.annotations.Optional;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DropTarget;
import org.eclipse.swt.dnd.DropTargetAdapter;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.dnd.FileTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TableItem;

public class FTPFileTransferService implements IFileTransferService{

	IFTPBrowser ftpViewer;
	IFileBrowser fileBrowser;

	@Inject IFTPManager manager;
	@Inject IFTPQueue ftpQueue;

	@Inject @Named("activeShell") private Shell activeShell;
	
	@Inject
	public void setActiveFTPViewer(@Optional IFTPBrowser ftpViewer) {
		this.ftpViewer = ftpViewer;
	}
	@Inject
	public void setActiveFileBrowser(@Optional IFileBrowser fileBrowser) {
		this.fileBrowser = fileBrowser;
	}

	@Override
	public void uploadFiles(List<Object> sourceFiles, String targetFolder) {
		for(Object source:sourceFiles) {
			uploadFile(source, targetFolder);			
		}
	}
	@Override
	public void uploadFile(Object source, String targetFolder) {
		// The job is not kept because its constructor already registers it on the queue. The
		// source must be a String path, or the cast throws ClassCastException.
		new FileTransferJobImpl(ftpQueue, (String)source, targetFolder, TransferType.UPLOAD);
	}
	@Override
	public void downloadFiles(List<String> ftpFilesList, Object targetFolder) {
		// A caller-supplied folder always wins. The local browser is used only when it is present
		// and initialized, and the dialog is the last fallback.
		if(targetFolder == null) {
			if(fileBrowser != null && fileBrowser.isInitialized()) {
				targetFolder=fileBrowser.getSelectedPath();
			}else {
				targetFolder = new DirectoryDialog(activeShell).open();
				// DirectoryDialog.open returns null on cancel, so no download is queued.
				if(targetFolder == null) return;
			}
		}
		for(String source:ftpFilesList) {
			downloadFile(source, targetFolder);
		}
	}

	@Override
	public void downloadFile(String source, Object targetFolder) {
		new FileTransferJobImpl(ftpQueue, source, (String)targetFolder, TransferType.DOWNLOAD);
	}




	@Override
	public void customDropCapability(Control control) {
		// Copy, move and link drops are all accepted, and each one is handled the same way, as an
		// upload.
		int operations = DND.DROP_COPY | DND.DROP_MOVE | DND.DROP_LINK;
		Transfer[] transfers = new Transfer[] { FileTransfer.getInstance() };
		DropTarget target = new DropTarget(control, operations);
		target.setTransfer(transfers);
		target.addDropListener(new DropTargetAdapter(){
			@Override
			public void drop(DropTargetEvent event) {
				String dropFolder=null;
				// The row under the cursor is expected to carry an IRemoteFile. Dropping on a file
				// row passes that file's path, and checkUploadDestination then swaps it for its
				// parent folder.
				if(event.item != null) {
					dropFolder = ((IRemoteFile)((TableItem)event.item).getData()).getPath();

				}else {
					dropFolder = manager.getWorkingDirectory().getPath();
				}
				// FileTransfer supplies its data as a String array of local paths.
				performDrop((String[])event.data, dropFolder);
			}
			private void performDrop(String[] data, String dropFolder) {
				for(String source:data) {
					uploadFile(source, dropFolder);
				}
			}
		});
	}
	@Override
	public boolean canUseUIUpload() {
		// Always true, so the upload UI is always offered.
		return true;
	}

	@Deprecated
	@Override
	public void uploadFilesTo(String destination) {
		InputDialog dialog = new InputDialog(activeShell, "Select Files to Upload", "Enter Source", "", null);
		int res = dialog.open();
		if (res == Window.CANCEL) {
			return;
		}
		// A blank entry ends the method like a cancel, and nothing is queued.
		if(dialog.getValue().isBlank()) {
			return;
		}
		String source=dialog.getValue(); 
		uploadFile(source, destination);
	}

	@Deprecated
	@Override
	public void downloadFilesFrom(String sourceFile) {
		InputDialog dialog = new InputDialog(activeShell, "Download", "Enter Destination", "", null);
		int res = dialog.open();
		if (res == Window.CANCEL) {
			return;
		}
		String destination=dialog.getValue();
		//Replace white space with underscores
		destination = destination.replaceAll("\\s+","_");
		//Remove brackets and slashes
		destination = destination.replaceAll("\\(|\\)|\\[|\\]|\\\\|/", "");
		downloadFile(sourceFile, destination);
	}

}
