// Stand-in for the host platform's WsBindingInfo: where and how to reach a service endpoint.
package com.fenterix.clerk.ws;

public interface WsBindingInfo {

    WsBindingType getType();

    String getTargetNs();

    String getServiceName();

    String getEndpointName();

    String getEndpointUrl();

    /** May be null: then no SOAPAction is set. */
    String getActionUri();

    boolean hasTargetNs();

    boolean hasServiceName();

    boolean hasEndpointName();

    boolean hasEndpointUrl();

    boolean hasActionUri();
}
