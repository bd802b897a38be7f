package org.example.orders;

/** Loaded beside ItemXml2Rdf; items are not written back to XML here. */
public class ItemRdf2Xml extends OrderRdf2Xml {
}
