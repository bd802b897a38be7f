// Stand-in for the host platform's WsEndpoint: a JAX-WS provider that turns messages into requests.
package com.fenterix.clerk.ws.server;

import com.fenterix.clerk.ws.WsFaultPropertyEnum;
import com.fenterix.clerk.ws.server.request.WsRequest;
import com.fenterix.clerk.ws.server.response.WsResponse;
import com.fenterix.sw.elements.Element;
import java.io.InputStream;
import java.net.URI;
import java.util.Map;
import javax.xml.ws.Provider;

public interface WsEndpoint<T> extends Provider<T> {

    WsRequest createRequest(URI action, InputStream is);

    WsResponse createResponse(WsRequest request) throws WsServerException;

    WsResponse createResponseFault(WsRequest request, Map<WsFaultPropertyEnum, Element> faultProps)
            throws WsServerException;
}
