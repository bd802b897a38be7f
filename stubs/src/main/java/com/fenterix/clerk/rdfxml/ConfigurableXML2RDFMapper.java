// Stand-in for the host platform's ConfigurableXML2RDFMapper: an XML-to-RDF mapper with setup and mode.
package com.fenterix.clerk.rdfxml;

public interface ConfigurableXML2RDFMapper extends XML2RDFMapper {

    void init();

    MapperMode getMode();
}
