/*
 * Direction of a transfer, held by jobs and file transfers alike.
 */
package com.calvetro.commons.ftpservice;

public enum TransferType {
	UPLOAD, DOWNLOAD
}
