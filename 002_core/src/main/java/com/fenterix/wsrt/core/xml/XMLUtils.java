package com.fenterix.wsrt.core.xml;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;

import javax.xml.XMLConstants;
import javax.xml.transform.Source;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.SchemaFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.SAXException;

public class XMLUtils {

    private static Logger LOG = LoggerFactory.getLogger(XMLUtils.class);

    /**
     * Validates the XML against the XSD files given by path. Invalid content gives false; a schema
     * that cannot be read or compiled throws.
     */
    public static boolean validateXSD(InputStream xml, Collection<String> schemas) throws SAXException, IOException {
        Source[] sources = schemas.stream().map(s -> new StreamSource(new File(s))).toArray(Source[]::new);
        javax.xml.validation.Validator validator = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI)
                .newSchema(sources).newValidator();
        try {
            validator.validate(new StreamSource(xml));
            return true;
        } catch (SAXException e) {
            LOG.warn("Invalid XML: {}", e.getMessage());
            return false;
        }
    }
}
