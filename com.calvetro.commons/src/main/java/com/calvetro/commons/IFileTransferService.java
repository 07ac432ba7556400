/*
 * Declares upload and download operations between path strings on one side and Object-typed
 * sources or targets on the other, plus drop support for a widget and a check for UI upload.
 */
package com.calvetro.commons;

import java.util.List;

import org.eclipse.swt.widgets.Control;

public interface IFileTransferService {
	void uploadFiles(List<Object> sourceFiles, String targetFolder);

	void uploadFile(Object source, String targetFolder);

	void downloadFiles(List<String> ftpFilesList, Object targetFolder);

	void downloadFile(String source, Object targetFolder);

	void customDropCapability(Control control);

	boolean canUseUIUpload();

	/**
	 * Marked deprecated, like downloadFilesFrom; both take a single string.
	 */
	@Deprecated
	void uploadFilesTo(String destination);

	@Deprecated
	void downloadFilesFrom(String sourceFile);
}
