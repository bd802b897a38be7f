// Stand-in for the host platform's XSD datatype constants.
package com.fenterix.sw.elements;

public final class XSD {

    public static final String NS = "http://www.w3.org/2001/XMLSchema#";
    public static final URIRef STRING = new URIRef(NS, "string");
    public static final URIRef INT = new URIRef(NS, "int");
    public static final URIRef INTEGER = new URIRef(NS, "integer");
    public static final URIRef LONG = new URIRef(NS, "long");
    public static final URIRef DECIMAL = new URIRef(NS, "decimal");
    public static final URIRef DOUBLE = new URIRef(NS, "double");
    public static final URIRef FLOAT = new URIRef(NS, "float");
    public static final URIRef BOOLEAN = new URIRef(NS, "boolean");
    public static final URIRef DATE = new URIRef(NS, "date");
    public static final URIRef DATE_TIME = new URIRef(NS, "dateTime");

    private XSD() {
    }
}
