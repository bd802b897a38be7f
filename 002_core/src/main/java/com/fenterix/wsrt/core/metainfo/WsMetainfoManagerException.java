/*
 * Checked exception for metainfo manager failures, built from a message or a wrapped cause.
 */
package com.fenterix.wsrt.core.metainfo;

public class WsMetainfoManagerException extends Exception {

	public WsMetainfoManagerException(String string) {
		super(string);
	}

	public WsMetainfoManagerException(Throwable e) {
		super(e);
	}

}
