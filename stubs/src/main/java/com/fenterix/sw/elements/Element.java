// Stand-in for the host platform's Element: an RDF node, either a URIRef or a Literal.
package com.fenterix.sw.elements;

public abstract class Element {

    /** Returns this node as a URIRef, or null when it is not one. */
    public URIRef asURIRef() {
        return this instanceof URIRef ? (URIRef) this : null;
    }

    /** Returns this node as a Literal, or null when it is not one. */
    public Literal asLiteral() {
        return this instanceof Literal ? (Literal) this : null;
    }
}
