package com.calvetro.commons.viewers;

/** The active local file browser, as the program puts it in the context. */
public interface IFileBrowser {
	boolean isInitialized();

	String getSelectedPath();
}
