// Stand-in for the host platform's RDFXMLMapperService: finds the mappers of a class.
package com.fenterix.clerk.rdfxml;

import com.fenterix.clerk.psm.api.IndexListener;
import com.fenterix.sw.elements.URIRef;

public interface RDFXMLMapperService extends IndexListener {

    void start();

    void stop();

    XML2RDFMapper getXml2Rdf(URIRef classUri) throws MapperException;

    RDF2XMLMapper getRdf2Xml(URIRef classUri) throws MapperException;
}
