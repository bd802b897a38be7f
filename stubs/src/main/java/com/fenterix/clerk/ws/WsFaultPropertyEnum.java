// Stand-in for the host platform's WsFaultPropertyEnum: the parts of a SOAP fault.
package com.fenterix.clerk.ws;

public enum WsFaultPropertyEnum {
    Code, Reason, Role, Actor, Node
}
