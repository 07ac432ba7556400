package com.calvetro.users;

/** A login that cannot be used at all: none, no host, or no user name. */
public class InvalidLoginInfoException extends Exception {
	private static final long serialVersionUID = 1L;

	public InvalidLoginInfoException(String message) {
		super(message);
	}
}
