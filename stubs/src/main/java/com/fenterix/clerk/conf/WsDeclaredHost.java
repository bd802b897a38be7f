// Stand-in for the host platform's WsDeclaredHost: a declared web-service host address.
package com.fenterix.clerk.conf;

public interface WsDeclaredHost extends DeclaredConfigObject {

    void setValue(String value);
}
