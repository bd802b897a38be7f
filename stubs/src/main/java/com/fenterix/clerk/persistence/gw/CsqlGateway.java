// Stand-in for the host platform's persistence gateway: a plain module that echoes the request document.
package com.fenterix.clerk.persistence.gw;

import com.fenterix.clerk.persistence.api.core.CorePersistenceManager;
import com.fenterix.clerk.ws.server.module.WsServerModule;
import com.fenterix.clerk.ws.server.request.WsRequest;
import com.fenterix.clerk.ws.server.response.WsResponse;
import java.io.InputStream;
import java.util.Collection;
import java.util.List;

public class CsqlGateway implements WsServerModule {

    private final CorePersistenceManager manager;

    public CsqlGateway(CorePersistenceManager manager) {
        this.manager = manager;
    }

    @Override
    public Collection<String> getSupportedType() {
        return List.of("CSQL");
    }

    /** Answers with the request's own stream, the same object on every call. */
    @Override
    public WsResponse newRequest(WsRequest request) {
        InputStream echoed = request.getRequest();
        return () -> echoed;
    }
}
