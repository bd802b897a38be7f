// Stand-in for the host platform's Model: a set of RDF triples with simple lookups.
package com.fenterix.sw;

import com.fenterix.sw.elements.Element;
import com.fenterix.sw.elements.Triple;
import com.fenterix.sw.elements.URIRef;
import java.util.Collection;

public interface Model {

    /** Subjects that are the object of no triple. */
    Collection<Element> getRootNodes();

    /** The rdf:type of the node, or null when it has none. */
    URIRef getType(Element node);

    void setType(Element subject, URIRef type);

    void add(Element subject, URIRef predicate, Element object);

    /** Adds the triple; answers whether it was new. */
    boolean add(Triple triple);

    /** Triples matching the pattern; null matches anything. Never null. */
    Collection<Triple> find(Element subject, URIRef predicate, Element object);

    /** The first triple matching the pattern, or null. */
    Triple findOne(Element subject, URIRef predicate, Element object);

    /** Subjects typed with the given rdf:type. */
    Collection<Element> findByType(URIRef type);

    /** All triples, in insertion order. */
    Collection<Triple> getTriples();
}
