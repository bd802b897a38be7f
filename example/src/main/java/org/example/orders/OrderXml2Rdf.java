/*
 * Configures the strict XML to RDF mapper that reads an order document into RDF. It also owns the
 * RDF terms and xml() that OrderRdf2Xml and the tests import. getProperties builds the name maps
 * both ways, and the tables for structure, literal types and cardinality, all keyed by those
 * terms.
 */
package org.example.orders;

import com.fenterix.clerk.rdfxml.Cardinality;
import com.fenterix.clerk.rdfxml.Indicator;
import com.fenterix.sw.elements.URIRef;
import com.fenterix.sw.elements.XSD;
import com.fenterix.wsrt.core.mapper.config.xml2rdf.StrictXML2RDFMapper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The XML to RDF mapper the host's compiler makes for the class Order:
 * {@code <order id=".."><customer/><quantity/>(<item><sku/></item>)*</order>}. The maps are built
 * on each call, as the mapper reads them once per document.
 */
public class OrderXml2Rdf extends StrictXML2RDFMapper {

    public static final String RDF_NS = "http://example.org/orders#";
    public static final URIRef ORDER = new URIRef(RDF_NS, "Order");
    public static final URIRef ID = new URIRef(RDF_NS, "id");
    public static final URIRef CUSTOMER = new URIRef(RDF_NS, "customer");
    public static final URIRef QUANTITY = new URIRef(RDF_NS, "quantity");
    public static final URIRef ITEM = new URIRef(RDF_NS, "item");
    /**
     * This is the class of an item node, kept apart from ITEM, the property that links an order to
     * its items.
     */
    public static final URIRef ITEM_CLASS = new URIRef(RDF_NS, "Item");
    public static final URIRef SKU = new URIRef(RDF_NS, "sku");

    static URIRef xml(String localName) {
        return new URIRef(OrdersClient.NS, localName);
    }

    @Override
    protected Map<Properties, Object> getProperties() {
        // Unlike OrderRdf2Xml, ID here maps to a qualified xml("id").
        Map<URIRef, URIRef> rt2xml = new HashMap<>(Map.of(ORDER, xml("order"), ID, xml("id"),
                CUSTOMER, xml("customer"), QUANTITY, xml("quantity"), ITEM, xml("item"), SKU, xml("sku")));
        Map<URIRef, URIRef> xml2rt = new HashMap<>();
        // Builds the inverse, so reading xml("customer") yields CUSTOMER. The six XML names are
        // distinct, so the inversion loses no entry.
        rt2xml.forEach((rdf, xml) -> xml2rt.put(xml, rdf));

        Map<Properties, Object> p = new HashMap<>();
        p.put(Properties.TARGETNS, OrdersClient.NS);
        p.put(Properties.ROOT_ELEMENT, ORDER);
        p.put(Properties.RT2XML, rt2xml);
        p.put(Properties.XML2RT, xml2rt);
        // ID is left out of ORDER's children because it is read as an attribute.
        p.put(Properties.ELEMENTS, new HashMap<>(Map.of(ORDER, List.of(CUSTOMER, QUANTITY, ITEM), ITEM, List.of(SKU))));
        p.put(Properties.ATTRIBUTE, new HashMap<>(Map.of(ID, true)));
        p.put(Properties.LITERAL, new HashMap<>(Map.of(ID, XSD.STRING, CUSTOMER, XSD.STRING, QUANTITY, XSD.INT, SKU, XSD.STRING)));
        // The values of ITEM are nodes of class ITEM_CLASS, and their own children are listed
        // under ITEM in ELEMENTS.
        p.put(Properties.RANGE, new HashMap<>(Map.of(ITEM, ITEM_CLASS)));
        p.put(Properties.NILLABLE, new HashMap<URIRef, Boolean>());
        p.put(Properties.ORDER_ELEMENT, new HashMap<URIRef, URIRef>());
        p.put(Properties.ORDER_POSITIONS, new HashMap<URIRef, URIRef>());
        // ITEM's (0, -1) is the one entry not fixed at exactly one, matching the repeated item in
        // the document shape. Every other term must occur once.
        p.put(Properties.CARDINALITY, new HashMap<>(Map.of(ORDER, new Cardinality(1, 1), CUSTOMER, new Cardinality(1, 1),
                QUANTITY, new Cardinality(1, 1), ITEM, new Cardinality(0, -1), SKU, new Cardinality(1, 1))));
        // The keys here are ORDER and ITEM_CLASS, the classes, not the ITEM property.
        p.put(Properties.INDICATOR, new HashMap<>(Map.of(ORDER, Indicator.SEQUENCE, ITEM_CLASS, Indicator.SEQUENCE)));
        return p;
    }
}
