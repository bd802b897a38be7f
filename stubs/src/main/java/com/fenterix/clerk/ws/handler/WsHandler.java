// Stand-in for the host platform's WsHandler: a callback told which hosts it serves.
package com.fenterix.clerk.ws.handler;

import com.fenterix.clerk.conf.WsDeclaredHost;
import java.util.Collection;

public interface WsHandler<T> {

    void setHosts(Collection<WsDeclaredHost> hosts);
}
