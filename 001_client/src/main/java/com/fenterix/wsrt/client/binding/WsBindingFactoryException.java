/*
 * Checked exception that WsBindingFactory throws when a binding type is neither SOAP11 nor SOAP12.
 */
package com.fenterix.wsrt.client.binding;

public class WsBindingFactoryException extends Exception {

	/**
	 * 
	 * @param msg
	 *            Exception message.
	 */
	public WsBindingFactoryException(String msg) {
		super(msg);
	}
}
