// Stand-in for the host platform's IndexEvent: an index was loaded or unloaded.
package com.fenterix.clerk.psm.api;

public class IndexEvent {

    public enum Type {
        LOAD, UNLOAD
    }

    private final Type type;
    private final Index source;

    public IndexEvent(Type type, Index source) {
        this.type = type;
        this.source = source;
    }

    public Type getType() {
        return type;
    }

    public Index getSource() {
        return source;
    }
}
