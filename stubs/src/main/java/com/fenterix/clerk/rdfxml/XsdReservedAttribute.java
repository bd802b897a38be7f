// Stand-in for the host platform's XsdReservedAttribute: the reserved xsi attributes.
package com.fenterix.clerk.rdfxml;

import com.fenterix.sw.elements.URIRef;

public enum XsdReservedAttribute {
    XSI_TYPE("type"),
    XSI_SCHEMALOCATION("schemaLocation"),
    XSI_NONAMESPACE_SCHEMALOCATION("noNamespaceSchemaLocation"),
    XSI_NIL("nil");

    public static final String XSI_NS = "http://www.w3.org/2001/XMLSchema-instance";

    private final URIRef uriRef;

    XsdReservedAttribute(String localName) {
        this.uriRef = new URIRef(XSI_NS, localName);
    }

    /** True when the attribute is this xsi attribute. */
    public boolean isEquals(URIRef attribute) {
        return uriRef.equals(attribute);
    }
}
