// Stand-in for the host platform's URIRef: an RDF resource named by a URI, equal by its full URI.
package com.fenterix.sw.elements;

public class URIRef extends Element {

    private final String ns;
    private final String localName;

    /** Splits the URI after the last '#', else the last '/', else the last ':'. */
    public URIRef(String uri) {
        String u = uri == null ? "" : uri;
        int cut = u.lastIndexOf('#');
        if (cut < 0) {
            cut = u.lastIndexOf('/');
        }
        if (cut < 0) {
            cut = u.lastIndexOf(':');
        }
        this.ns = u.substring(0, cut + 1);
        this.localName = u.substring(cut + 1);
    }

    /** A null namespace counts as "". */
    public URIRef(String ns, String localName) {
        this.ns = ns == null ? "" : ns;
        this.localName = localName == null ? "" : localName;
    }

    public String getURI() {
        return ns + localName;
    }

    public String getNS() {
        return ns;
    }

    public String getLocalName() {
        return localName;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof URIRef && ((URIRef) o).getURI().equals(getURI());
    }

    @Override
    public int hashCode() {
        return getURI().hashCode();
    }

    @Override
    public String toString() {
        return getURI();
    }
}
