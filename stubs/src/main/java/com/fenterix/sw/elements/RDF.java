// Stand-in for the host platform's RDF vocabulary constants.
package com.fenterix.sw.elements;

public final class RDF {

    public static final String NS = "http://www.w3.org/1999/02/22-rdf-syntax-ns#";
    public static final URIRef TYPE = new URIRef(NS, "type");

    private RDF() {
    }
}
