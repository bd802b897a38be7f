// Stand-in for the host platform's WsHandlerListener: told of the responses gathered by a handler.
package com.fenterix.clerk.ws.handler;

import com.fenterix.clerk.conf.WsDeclaredHost;
import java.util.Map;

public interface WsHandlerListener {

    void notifyWsResponse(String service, Map<WsDeclaredHost, String> responses) throws Exception;
}
