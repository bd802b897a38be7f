// Stand-in for the host platform's Syntax: RDF serialisation formats.
package com.fenterix.sw;

public enum Syntax {
    RDF_XML
}
