// Stand-in for the host platform's MapperException: an RDF/XML mapping error.
package com.fenterix.clerk.rdfxml;

public class MapperException extends Exception {

    private static final long serialVersionUID = 1L;

    public MapperException(String message) {
        super(message);
    }

    public MapperException(Throwable cause) {
        super(cause);
    }

    public MapperException(String message, Throwable cause) {
        super(message, cause);
    }
}
