// Stand-in for the host platform's Payload: data, fault and exception messages of a call.
package com.fenterix.clerk.ws;

public class Payload {

    private static final Message[] NONE = new Message[0];

    private final Message[] data;
    private final Message[] faults;
    private final Message[] exceptions;

    public Payload(Message[] data) {
        this(data, null, null);
    }

    /** Missing arrays count as empty. */
    public Payload(Message[] data, Message[] faults, Message[] exceptions) {
        this.data = data == null ? NONE : data;
        this.faults = faults == null ? NONE : faults;
        this.exceptions = exceptions == null ? NONE : exceptions;
    }

    public Message[] getData() {
        return data;
    }

    public Message[] getFaults() {
        return faults;
    }

    public Message[] getExceptions() {
        return exceptions;
    }
}
