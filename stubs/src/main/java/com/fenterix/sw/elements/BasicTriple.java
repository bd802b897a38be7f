// Stand-in for the host platform's BasicTriple: a plain immutable RDF statement.
package com.fenterix.sw.elements;

import java.util.Objects;

public class BasicTriple implements Triple {

    private final Element subject;
    private final Element predicate;
    private final Element object;

    public BasicTriple(Element subject, Element predicate, Element object) {
        this.subject = subject;
        this.predicate = predicate;
        this.object = object;
    }

    @Override
    public Element getSubject() {
        return subject;
    }

    @Override
    public Element getPredicate() {
        return predicate;
    }

    @Override
    public Element getObject() {
        return object;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Triple)) {
            return false;
        }
        Triple t = (Triple) o;
        return Objects.equals(subject, t.getSubject()) && Objects.equals(predicate, t.getPredicate())
                && Objects.equals(object, t.getObject());
    }

    @Override
    public int hashCode() {
        return Objects.hash(subject, predicate, object);
    }

    @Override
    public String toString() {
        return "(" + subject + ", " + predicate + ", " + object + ")";
    }
}
