// Stand-in for the host platform's WsRequest: an incoming request for a service.
package com.fenterix.clerk.ws.server.request;

import java.io.InputStream;
import java.net.URI;

public interface WsRequest {

    URI getNamespace();

    URI getAction();

    InputStream getRequest();
}
