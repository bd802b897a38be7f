// Stand-in for the host platform's WsDeclaredHostImpl: a declared host whose id is its name.
package com.fenterix.clerk.conf;

public class WsDeclaredHostImpl implements WsDeclaredHost {

    private final String name;
    private String value;

    public WsDeclaredHostImpl(String name, String value) {
        this.name = name;
        this.value = value;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getId() {
        return name;
    }

    @Override
    public String getValue() {
        return value;
    }

    @Override
    public void setValue(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return name + "=" + value;
    }
}
