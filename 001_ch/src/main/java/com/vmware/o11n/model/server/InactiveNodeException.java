/*
 * A checked remote exception whose constructors pass an optional message and cause straight
 * through to RemoteException.
 */
package com.vmware.o11n.model.server;

import java.rmi.RemoteException;

public class InactiveNodeException extends RemoteException {
	private static final long serialVersionUID = 1L;

	public InactiveNodeException() {
		super();
	}
	
	public InactiveNodeException(String errorMessage) {
		super(errorMessage);
	}

	/**
	 * The cause stays reachable through getCause.
	 */
	public InactiveNodeException(String errorMessage, Throwable cause) {
		super(errorMessage, cause);
	}

}
