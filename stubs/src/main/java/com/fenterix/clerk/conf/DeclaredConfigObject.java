// Stand-in for the host platform's DeclaredConfigObject: a named configuration value.
package com.fenterix.clerk.conf;

public interface DeclaredConfigObject {

    String getName();

    String getId();

    String getValue();
}
