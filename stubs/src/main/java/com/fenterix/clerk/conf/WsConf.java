// Stand-in for the host platform's WsConf: a project's web-service settings and declared hosts.
package com.fenterix.clerk.conf;

import com.fenterix.clerk.ws.WsBindingType;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class WsConf {

    private final Map<String, WsDeclaredHost> hosts = new LinkedHashMap<>();
    private Long requestTimeout;
    private TimeUnit requestTimeoutUnit;
    private WsBindingType defaultBinding;
    private String provider;

    /** Adds the host, replacing one with the same id. */
    public void addDeclaredHost(WsDeclaredHost host) {
        hosts.put(host.getId(), host);
    }

    public Collection<WsDeclaredHost> getAllDeclaredHost() {
        return new ArrayList<>(hosts.values());
    }

    public DeclaredConfigObject getDeclaredHost(String id) throws WsConfException {
        WsDeclaredHost host = hosts.get(id);
        if (host == null) {
            throw new WsConfException("Unknown declared host: " + id);
        }
        return host;
    }

    public boolean hasDeclaredHost() {
        return !hosts.isEmpty();
    }

    public void setRequestTimeout(long timeout, TimeUnit unit) {
        this.requestTimeout = timeout;
        this.requestTimeoutUnit = unit;
    }

    public boolean hasRequestTimeout() {
        return requestTimeout != null;
    }

    public long getRequestTimeout() {
        return requestTimeout;
    }

    public TimeUnit getRequestTimeoutUnit() {
        return requestTimeoutUnit;
    }

    public void setDefaultBinding(WsBindingType defaultBinding) {
        this.defaultBinding = defaultBinding;
    }

    public boolean hasDefaultBinding() {
        return defaultBinding != null;
    }

    public WsBindingType getDefaultBinding() {
        return defaultBinding;
    }

    public void setProvider(String provider) {
        this.provider = provider;
    }

    public boolean hasProvider() {
        return provider != null;
    }

    public String getProvider() {
        return provider;
    }
}
