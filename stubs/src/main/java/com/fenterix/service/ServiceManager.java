// Stand-in for the host platform's ServiceManager: a registry of services keyed by class.
package com.fenterix.service;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ServiceManager {

    public static final ServiceManager INSTANCE = new ServiceManager();

    private final Map<Class<?>, Object> services = new ConcurrentHashMap<>();

    /** The service registered under the key, or null. */
    public Object getService(Class<?> key) {
        return services.get(key);
    }

    public void register(Class<?> key, Object service) {
        services.put(key, service);
    }
}
