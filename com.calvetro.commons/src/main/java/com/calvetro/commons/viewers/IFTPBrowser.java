package com.calvetro.commons.viewers;

/** The active remote file browser, as the program puts it in the context. */
public interface IFTPBrowser {
}
