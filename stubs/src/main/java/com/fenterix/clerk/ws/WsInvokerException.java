// Stand-in for the host platform's WsInvokerException: a failure while invoking a web service.
package com.fenterix.clerk.ws;

public class WsInvokerException extends Exception {

    private static final long serialVersionUID = 1L;

    public WsInvokerException(String message) {
        super(message);
    }

    public WsInvokerException(Throwable cause) {
        super(cause);
    }
}
