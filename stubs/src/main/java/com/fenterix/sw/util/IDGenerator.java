// Stand-in for the host platform's IDGenerator: hands out fresh resource names.
package com.fenterix.sw.util;

import com.fenterix.sw.elements.URIRef;

public interface IDGenerator {

    /** A new resource, distinct from every earlier one. */
    URIRef newURIRef();
}
