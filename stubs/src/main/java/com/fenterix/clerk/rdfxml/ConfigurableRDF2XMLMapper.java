// Stand-in for the host platform's ConfigurableRDF2XMLMapper: an RDF-to-XML mapper with setup.
package com.fenterix.clerk.rdfxml;

import com.fenterix.sw.Model;

public interface ConfigurableRDF2XMLMapper extends RDF2XMLMapper {

    void init();

    String getXML(Model model) throws MapperException;
}
