// Stand-in for the host platform's WsServerModule: a back end that answers requests of some formats.
package com.fenterix.clerk.ws.server.module;

import com.fenterix.clerk.ws.server.request.WsRequest;
import com.fenterix.clerk.ws.server.response.WsResponse;
import java.util.Collection;

public interface WsServerModule {

    /** FormatEnum constant names. */
    Collection<String> getSupportedType();

    WsResponse newRequest(WsRequest request);
}
