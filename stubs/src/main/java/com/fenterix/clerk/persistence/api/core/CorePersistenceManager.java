// Stand-in for the host platform's CorePersistenceManager: resolves named individuals.
package com.fenterix.clerk.persistence.api.core;

import com.fenterix.sw.elements.URIRef;
import java.util.HashMap;
import java.util.Map;

public class CorePersistenceManager {

    private final Map<String, URIRef> individuals;

    public CorePersistenceManager(Map<String, URIRef> individuals) {
        this.individuals = individuals == null ? new HashMap<>() : new HashMap<>(individuals);
    }

    /** The individual of that name, or null when unknown. */
    public URIRef getIndividualRtUriRef(String name) {
        return name == null ? null : individuals.get(name);
    }
}
