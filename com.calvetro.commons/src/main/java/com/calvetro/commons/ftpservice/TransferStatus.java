/*
 * States shared by jobs and file transfers; a job ends as ERROR, STOPED or FINISHED.
 */
package com.calvetro.commons.ftpservice;

public enum TransferStatus {
	RESOLVING, RUNNING, CANCELING, STOPED, FINISHED, ERROR
}
