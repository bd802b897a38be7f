// Stand-in for the host platform's ID generator service: namespace + "id" + a counter.
package com.fenterix.external.services;

import com.fenterix.sw.elements.URIRef;
import java.util.concurrent.atomic.AtomicLong;

public class IDGeneratorServiceImpl implements IDGeneratorService {

    private final String namespace;
    private final AtomicLong counter = new AtomicLong();

    public IDGeneratorServiceImpl(String namespace) {
        this.namespace = namespace;
    }

    @Override
    public URIRef newURIRef() {
        return new URIRef(namespace, "id" + counter.incrementAndGet());
    }
}
