/*
 * Checked exception that wraps a failure or carries a message from error-model building.
 */
package com.fenterix.wsrt.core.error;

public class WsErrorManagerException extends Exception {

	public WsErrorManagerException(Throwable e) {
		super(e);
	}
	
	public WsErrorManagerException(String string) {
		super(string);
	}

}
