// Stand-in for the host platform's XML2RDFMapper: maps an XML document to an RDF model.
package com.fenterix.clerk.rdfxml;

import com.fenterix.sw.Model;

public interface XML2RDFMapper {

    Model getRdf(String xml) throws MapperException;
}
