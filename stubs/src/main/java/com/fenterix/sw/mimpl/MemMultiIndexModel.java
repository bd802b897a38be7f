// Stand-in for the host platform's MemMultiIndexModel: an in-memory Model kept in insertion order.
package com.fenterix.sw.mimpl;

import com.fenterix.sw.Model;
import com.fenterix.sw.elements.BasicTriple;
import com.fenterix.sw.elements.Element;
import com.fenterix.sw.elements.RDF;
import com.fenterix.sw.elements.Triple;
import com.fenterix.sw.elements.URIRef;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

public class MemMultiIndexModel implements Model {

    private final Set<Triple> triples = new LinkedHashSet<>();

    @Override
    public Collection<Element> getRootNodes() {
        Set<Element> objects = new HashSet<>();
        for (Triple t : triples) {
            objects.add(t.getObject());
        }
        Set<Element> roots = new LinkedHashSet<>();
        for (Triple t : triples) {
            if (!objects.contains(t.getSubject())) {
                roots.add(t.getSubject());
            }
        }
        return new ArrayList<>(roots);
    }

    @Override
    public URIRef getType(Element node) {
        Triple t = findOne(node, RDF.TYPE, null);
        return t == null ? null : t.getObject().asURIRef();
    }

    @Override
    public void setType(Element subject, URIRef type) {
        add(new BasicTriple(subject, RDF.TYPE, type));
    }

    @Override
    public void add(Element subject, URIRef predicate, Element object) {
        add(new BasicTriple(subject, predicate, object));
    }

    @Override
    public boolean add(Triple triple) {
        return triples.add(triple);
    }

    @Override
    public Collection<Triple> find(Element subject, URIRef predicate, Element object) {
        List<Triple> found = new ArrayList<>();
        for (Triple t : triples) {
            if (matches(subject, t.getSubject()) && matches(predicate, t.getPredicate())
                    && matches(object, t.getObject())) {
                found.add(t);
            }
        }
        return found;
    }

    @Override
    public Triple findOne(Element subject, URIRef predicate, Element object) {
        Collection<Triple> found = find(subject, predicate, object);
        return found.isEmpty() ? null : found.iterator().next();
    }

    @Override
    public Collection<Element> findByType(URIRef type) {
        List<Element> subjects = new ArrayList<>();
        for (Triple t : find(null, RDF.TYPE, type)) {
            subjects.add(t.getSubject());
        }
        return subjects;
    }

    @Override
    public Collection<Triple> getTriples() {
        return new ArrayList<>(triples);
    }

    private static boolean matches(Element pattern, Element value) {
        return pattern == null || Objects.equals(pattern, value);
    }

    @Override
    public String toString() {
        return "model@" + Integer.toHexString(System.identityHashCode(this));
    }
}
