// Stand-in for the host platform's Message: an identified piece of payload content.
package com.fenterix.clerk.ws;

public class Message {

    private final String id;
    private final Object content;

    public Message(String id, Object content) {
        this.id = id;
        this.content = content;
    }

    public String getId() {
        return id;
    }

    public Object getContent() {
        return content;
    }

    @Override
    public String toString() {
        return "Message[" + id + "]";
    }
}
