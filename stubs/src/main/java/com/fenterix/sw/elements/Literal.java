// Stand-in for the host platform's Literal: an RDF literal value with an optional datatype.
package com.fenterix.sw.elements;

import java.util.Objects;

public class Literal extends Element {

    private final String value;
    private final URIRef datatype;

    public Literal(String value, URIRef datatype) {
        this.value = value;
        this.datatype = datatype;
    }

    public String getValue() {
        return value;
    }

    public URIRef getDatatype() {
        return datatype;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Literal)) {
            return false;
        }
        Literal other = (Literal) o;
        return Objects.equals(value, other.value) && Objects.equals(datatype, other.datatype);
    }

    @Override
    public int hashCode() {
        return Objects.hash(value, datatype);
    }

    @Override
    public String toString() {
        return "\"" + value + "\"" + (datatype == null ? "" : "^^<" + datatype + ">");
    }
}
