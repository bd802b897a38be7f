// Stand-in for the host platform's WsBindingType: the SOAP binding versions.
package com.fenterix.clerk.ws;

public enum WsBindingType {
    SOAP11, SOAP12
}
