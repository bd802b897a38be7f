// Stand-in for the host platform's WsBinding: creates dispatches for a service endpoint.
package com.fenterix.clerk.ws;

import javax.xml.ws.Dispatch;

public interface WsBinding {

    @SuppressWarnings("rawtypes")
    Dispatch createDispatch(WsBindingInfo info);

    String getEndpointName();
}
