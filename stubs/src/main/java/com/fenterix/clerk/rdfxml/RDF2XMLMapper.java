// Stand-in for the host platform's RDF2XMLMapper: writes an RDF model as XML under a node.
package com.fenterix.clerk.rdfxml;

import com.fenterix.sw.Model;
import org.w3c.dom.Node;

public interface RDF2XMLMapper {

    Node getXML(Model model, Node node) throws MapperException;
}
