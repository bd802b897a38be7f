// Stand-in for the host platform's Triple: one RDF statement.
package com.fenterix.sw.elements;

public interface Triple {

    Element getSubject();

    Element getPredicate();

    Element getObject();
}
