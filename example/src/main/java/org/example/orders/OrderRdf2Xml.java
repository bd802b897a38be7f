/*
 * Configures the strict RDF to XML mapper that writes an Order model as XML in OrdersClient.NS. It
 * shares its RDF terms and xml() with OrderXml2Rdf through the static import, so both mappers name
 * the same XML elements. The maps are built fresh on each call.
 */
package org.example.orders;

import static org.example.orders.OrderXml2Rdf.*;

import com.fenterix.sw.elements.URIRef;
import com.fenterix.sw.elements.XSD;
import com.fenterix.wsrt.core.mapper.config.rdf2xml.StrictRDF2XMLMapper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The RDF to XML mapper the host's compiler makes for the class Order; the attribute id is
 * written unqualified.
 */
public class OrderRdf2Xml extends StrictRDF2XMLMapper {

    @Override
    protected Map<Properties, Object> getProperties() {
        Map<Properties, Object> p = new HashMap<>();
        p.put(Properties.TARGETNS, OrdersClient.NS);
        p.put(Properties.ROOT_ELEMENT, ORDER);
        // Every entry except ID goes through xml(). ID gets an empty namespace, so it is written
        // as a bare id.
        p.put(Properties.RT2XML, Map.of(ORDER, xml("order"), ID, new URIRef("", "id"), CUSTOMER, xml("customer"),
                QUANTITY, xml("quantity"), ITEM, xml("item"), SKU, xml("sku")));
        // ID appears in ORDER's child list and also in ATTRIBUTES.
        p.put(Properties.ELEMENTS, Map.of(ORDER, List.of(ID, CUSTOMER, QUANTITY, ITEM), ITEM, List.of(SKU)));
        p.put(Properties.ATTRIBUTES, new HashMap<>(Map.of(ID, true)));
        // QUANTITY is typed XSD.INT and the other three literals XSD.STRING.
        p.put(Properties.LITERAL, Map.of(ID, XSD.STRING, CUSTOMER, XSD.STRING, QUANTITY, XSD.INT, SKU, XSD.STRING));
        p.put(Properties.NILLABLE, new HashMap<URIRef, Boolean>());
        p.put(Properties.TYPES, new HashMap<URIRef, String>());
        return p;
    }
}
