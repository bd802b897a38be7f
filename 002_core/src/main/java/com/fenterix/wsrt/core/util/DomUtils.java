package com.fenterix.wsrt.core.util;

import com.fenterix.clerk.rdfxml.MapperException;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.DocumentFragment;
import org.w3c.dom.Node;

/**
 * Static DOM helpers: documents to text and streams, new documents, and the check that a node can
 * receive mapped XML.
 */
public class DomUtils {

    private static Logger LOG = LoggerFactory.getLogger(DomUtils.class);

    /**
     * Serialises the document without XML declaration. A failure is logged and gives null.
     */
    public static String transformDom2XMLString(Document doc) {
        try {
            return new String(nodeToInputStream(doc).readAllBytes(), StandardCharsets.UTF_8);
        } catch (Exception e) {
            LOG.error(e.getMessage(), e);
            return null;
        }
    }

    /**
     * Returns a new empty, namespace-aware document.
     */
    public static Document createNewDocument() {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            return factory.newDocumentBuilder().newDocument();
        } catch (ParserConfigurationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Parses the text as SOAPUtils.createDom4InputSource does; null when it cannot be parsed.
     */
    public static Document createNewDocument4String(String xml) {
        return SOAPUtils.createDom4InputSource(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
    }

    public static InputStream nodeToInputStream(Node node) throws TransformerException {
        return WsUtils.nodeToInputStream(node);
    }

    /**
     * Accepts an element, a fragment or a document that has no root element yet: the nodes into
     * which mapped XML can be written.
     */
    public static void validateNode(Node node) throws MapperException {
        boolean emptyDocument = node instanceof Document && ((Document) node).getDocumentElement() == null;
        if (!(emptyDocument || node instanceof org.w3c.dom.Element || node instanceof DocumentFragment)) {
            throw new MapperException("Node cannot receive mapped XML: " + node);
        }
    }
}
