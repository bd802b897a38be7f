// Stand-in for the host platform's DefaultSerializer: writes a Model as RDF/XML.
package com.fenterix.sw.serial.dimpl;

import com.fenterix.sw.Model;
import com.fenterix.sw.Syntax;
import com.fenterix.sw.elements.Element;
import com.fenterix.sw.elements.Literal;
import com.fenterix.sw.elements.RDF;
import com.fenterix.sw.elements.Triple;
import com.fenterix.sw.elements.URIRef;
import com.fenterix.sw.serial.Serializer;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

public class DefaultSerializer implements Serializer {

    private boolean pretty;

    @Override
    public void setPretty(boolean pretty) {
        this.pretty = pretty;
    }

    @Override
    public String serialize(Model model, Syntax syntax) throws Exception {
        if (syntax != Syntax.RDF_XML) {
            throw new IllegalArgumentException("Unsupported syntax: " + syntax);
        }
        Map<String, String> prefixes = new LinkedHashMap<>();
        prefixes.put(RDF.NS, "rdf");
        Map<Element, List<Triple>> bySubject = new LinkedHashMap<>();
        for (Triple t : model.getTriples()) {
            prefixes.putIfAbsent(((URIRef) t.getPredicate()).getNS(), "ns" + prefixes.size());
            bySubject.computeIfAbsent(t.getSubject(), k -> new ArrayList<>()).add(t);
        }
        prefixes.remove("");
        StringWriter out = new StringWriter();
        XMLStreamWriter w = XMLOutputFactory.newInstance().createXMLStreamWriter(out);
        w.writeStartDocument("UTF-8", "1.0");
        indent(w, 0);
        w.writeStartElement("rdf", "RDF", RDF.NS);
        for (Map.Entry<String, String> p : prefixes.entrySet()) {
            w.writeNamespace(p.getValue(), p.getKey());
        }
        for (Map.Entry<Element, List<Triple>> s : bySubject.entrySet()) {
            indent(w, 1);
            w.writeStartElement("rdf", "Description", RDF.NS);
            w.writeAttribute("rdf", RDF.NS, "about", String.valueOf(s.getKey()));
            for (Triple t : s.getValue()) {
                indent(w, 2);
                URIRef p = (URIRef) t.getPredicate();
                String prefix = prefixes.getOrDefault(p.getNS(), "");
                if (t.getObject() instanceof Literal) {
                    Literal l = (Literal) t.getObject();
                    w.writeStartElement(prefix, p.getLocalName(), p.getNS());
                    if (l.getDatatype() != null) {
                        w.writeAttribute("rdf", RDF.NS, "datatype", l.getDatatype().getURI());
                    }
                    w.writeCharacters(l.getValue() == null ? "" : l.getValue());
                    w.writeEndElement();
                } else {
                    w.writeEmptyElement(prefix, p.getLocalName(), p.getNS());
                    w.writeAttribute("rdf", RDF.NS, "resource", String.valueOf(t.getObject()));
                }
            }
            indent(w, 1);
            w.writeEndElement();
        }
        indent(w, 0);
        w.writeEndElement();
        w.writeEndDocument();
        w.close();
        return out.toString();
    }

    private void indent(XMLStreamWriter w, int level) throws XMLStreamException {
        if (pretty) {
            w.writeCharacters("\n" + "  ".repeat(level));
        }
    }
}
