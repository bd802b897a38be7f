// Stand-in for the host platform's XSDTypes: kinds of XSD components behind a mapped element.
package com.fenterix.clerk.rdfxml;

public enum XSDTypes {
    ELEMENT_DECLARATION, EXTENDED_SIMPLE_TYPE_DEFINITION
}
