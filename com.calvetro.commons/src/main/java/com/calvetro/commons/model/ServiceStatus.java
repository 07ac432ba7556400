package com.calvetro.commons.model;

/** A named check that must pass before a login is accepted. */
public abstract class ServiceStatus {
	protected String name;

	public String getName() {
		return name;
	}

	public abstract boolean runCheck();
}
