// Stand-in for the host platform's WsFactoryException: a failure to build an invoker.
package com.fenterix.clerk.ws;

public class WsFactoryException extends Exception {

    private static final long serialVersionUID = 1L;

    public WsFactoryException(String message) {
        super(message);
    }

    public WsFactoryException(Throwable cause) {
        super(cause);
    }
}
