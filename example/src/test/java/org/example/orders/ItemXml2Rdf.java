/*
 * Reuses the order mapper's property maps but roots them at Item, so a top-level item element with
 * one sku maps alone.
 */
package org.example.orders;

import com.fenterix.clerk.rdfxml.Cardinality;
import com.fenterix.sw.elements.URIRef;

import java.util.List;
import java.util.Map;

/** Maps an item document, {@code <item><sku/></item>}, with Order's maps rooted at Item. */
public class ItemXml2Rdf extends OrderXml2Rdf {

    @Override
    @SuppressWarnings("unchecked")
    protected Map<Properties, Object> getProperties() {
        // The casts rely on super's nested maps being mutable, since the puts below would throw on
        // unmodifiable maps.
        Map<Properties, Object> p = super.getProperties();
        // Item, not Order, becomes the class that the document's top element maps to.
        p.put(Properties.ROOT_ELEMENT, ITEM_CLASS);
        ((Map<URIRef, URIRef>) p.get(Properties.RT2XML)).put(ITEM_CLASS, xml("item"));
        ((Map<URIRef, List<URIRef>>) p.get(Properties.ELEMENTS)).put(ITEM_CLASS, List.of(SKU));
        ((Map<URIRef, Cardinality>) p.get(Properties.CARDINALITY)).put(ITEM_CLASS, new Cardinality(1, 1));
        return p;
    }
}
