// Stand-in for the host platform's WsRequestImpl: a plain request holder.
package com.fenterix.clerk.ws.server.request;

import com.fenterix.clerk.ws.server.service.WsService;
import java.io.InputStream;
import java.net.URI;

public class WsRequestImpl implements WsRequest {

    private final URI namespace;
    private final URI action;
    private final InputStream request;

    /** The namespace is the action URI. */
    public WsRequestImpl(URI action, InputStream request) {
        this.namespace = action;
        this.action = action;
        this.request = request;
    }

    /** The namespace is the service's. */
    public WsRequestImpl(WsService service, URI action, InputStream request) {
        this.namespace = service.getNamespace();
        this.action = action;
        this.request = request;
    }

    @Override
    public URI getNamespace() {
        return namespace;
    }

    @Override
    public URI getAction() {
        return action;
    }

    @Override
    public InputStream getRequest() {
        return request;
    }
}
