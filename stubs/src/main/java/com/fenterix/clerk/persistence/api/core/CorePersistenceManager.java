// Stand-in for the host platform's CorePersistenceManager: resolves named individuals and names the
// folder where what is persisted is kept.
package com.fenterix.clerk.persistence.api.core;

import com.fenterix.sw.elements.URIRef;
import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class CorePersistenceManager {

    private final Map<String, URIRef> individuals;
    private final File folder;

    /** Keeps what is persisted in the system's temporary folder. */
    public CorePersistenceManager(Map<String, URIRef> individuals) {
        this(individuals, new File(System.getProperty("java.io.tmpdir"), "persistence"));
    }

    public CorePersistenceManager(Map<String, URIRef> individuals, File folder) {
        this.individuals = individuals == null ? new HashMap<>() : new HashMap<>(individuals);
        this.folder = folder;
    }

    /** The individual of that name, or null when unknown. */
    public URIRef getIndividualRtUriRef(String name) {
        return name == null ? null : individuals.get(name);
    }

    /** The folder where what is persisted is kept; it lasts across runs. */
    public File getFolder() {
        return folder;
    }
}
