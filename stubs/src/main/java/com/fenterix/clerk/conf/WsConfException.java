// Stand-in for the host platform's WsConfException: a web-service configuration error.
package com.fenterix.clerk.conf;

public class WsConfException extends Exception {

    private static final long serialVersionUID = 1L;

    public WsConfException(String message) {
        super(message);
    }
}
