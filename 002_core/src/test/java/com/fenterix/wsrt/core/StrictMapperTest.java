/*
 * Drives the strict XML to RDF mapper over a small payment schema given through an overridden
 * getProperties. A pay element holds one method, the method element may be left out, and card and
 * iban sit under the method class's indicator. The tests check that CHOICE takes any one
 * alternative and ALL takes its sons in any order up to their maximum. They also check the
 * cardinality helper with an unbounded maximum, and that MappingElement equality ignores a
 * differing XML name.
 */
package com.fenterix.wsrt.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.fenterix.clerk.rdfxml.Cardinality;
import com.fenterix.clerk.rdfxml.Indicator;
import com.fenterix.external.services.IDGeneratorService;
import com.fenterix.external.services.IDGeneratorServiceImpl;
import com.fenterix.service.ServiceManager;
import com.fenterix.sw.Model;
import com.fenterix.sw.elements.Literal;
import com.fenterix.sw.elements.URIRef;
import com.fenterix.sw.elements.XSD;
import com.fenterix.sw.mimpl.MemMultiIndexModel;
import com.fenterix.wsrt.core.mapper.CardinalityUtils;
import com.fenterix.wsrt.core.mapper.config.MappingElement;
import com.fenterix.wsrt.core.mapper.config.xml2rdf.StrictXML2RDFMapper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

/** The strict XML to RDF walk over the sons of a CHOICE or an ALL. */
public class StrictMapperTest {

    /**
     * RDF URIs live in urn:pay# while the XML names below use urn:pay, so the two maps translate
     * between distinct URIs.
     */
    static final URIRef PAY = new URIRef("urn:pay#", "Pay");
    static final URIRef CARD = new URIRef("urn:pay#", "card");
    static final URIRef IBAN = new URIRef("urn:pay#", "iban");
    static final URIRef METHOD = new URIRef("urn:pay#", "method");
    static final URIRef METHOD_CLASS = new URIRef("urn:pay#", "Method");

    @BeforeClass
    public static void ids() {
        // The mapper creates new resources, so an ID generator must be registered first.
        ServiceManager.INSTANCE.register(IDGeneratorService.class, new IDGeneratorServiceImpl("urn:ids#"));
    }

    /** pay holds a method, which the XML may leave out; the method's card and iban are under the indicator. */
    static Model map(Indicator indicator, Cardinality cardinality, String sons) throws Exception {
        return new StrictXML2RDFMapper() {
            @Override
            protected Map<Properties, Object> getProperties() {
                Map<URIRef, URIRef> rt2xml = new HashMap<>(Map.of(PAY, new URIRef("urn:pay", "pay"), METHOD,
                        new URIRef("urn:pay", "method"), CARD, new URIRef("urn:pay", "card"), IBAN, new URIRef("urn:pay", "iban")));
                Map<URIRef, URIRef> xml2rt = new HashMap<>();
                // xml2rt is the exact inverse of rt2xml.
                rt2xml.forEach((rdf, xml) -> xml2rt.put(xml, rdf));
                Map<Properties, Object> p = new HashMap<>();
                p.put(Properties.TARGETNS, "urn:pay");
                p.put(Properties.ROOT_ELEMENT, PAY);
                p.put(Properties.RT2XML, rt2xml);
                p.put(Properties.XML2RT, xml2rt);
                // pay's only son is method, and method's sons are card and iban.
                p.put(Properties.ELEMENTS, new HashMap<>(Map.of(PAY, List.of(METHOD), METHOD, List.of(CARD, IBAN))));
                p.put(Properties.ATTRIBUTE, new HashMap<URIRef, Boolean>());
                p.put(Properties.LITERAL, new HashMap<>(Map.of(CARD, XSD.STRING, IBAN, XSD.STRING)));
                // method points to the Method class, whose indicator is the one under test.
                p.put(Properties.RANGE, new HashMap<>(Map.of(METHOD, METHOD_CLASS)));
                p.put(Properties.NILLABLE, new HashMap<>(Map.of(METHOD, true)));
                p.put(Properties.ORDER_ELEMENT, new HashMap<URIRef, URIRef>());
                p.put(Properties.ORDER_POSITIONS, new HashMap<URIRef, URIRef>());
                // card and iban both take the cardinality under test; pay and method are exactly
                // one.
                p.put(Properties.CARDINALITY, new HashMap<>(Map.of(PAY, new Cardinality(1, 1), METHOD, new Cardinality(1, 1),
                        CARD, cardinality, IBAN, cardinality)));
                // Indicators are keyed by the element PAY and by the class METHOD_CLASS.
                p.put(Properties.INDICATOR, new HashMap<>(Map.of(PAY, Indicator.SEQUENCE, METHOD_CLASS, indicator)));
                return p;
            }
        }.getRdf("<pay xmlns='urn:pay'>" + sons + "</pay>");
    }

    static int count(Model model, URIRef property) {
        // Counts statements with the property on any subject.
        return model.find(null, property, null).size();
    }

    @Test
    public void choiceTakesAnyOneAlternativeAndAllTakesItsSonsInAnyOrderUpToTheirMaximum() throws Exception {
        // Each cardinality is tried with the method wrapper present and omitted. "%s" puts the
        // sons directly under pay.
        for (Cardinality cardinality : List.of(new Cardinality(0, 1), new Cardinality(1, 1))) {
            for (String method : List.of("%s", "<method>%s</method>")) {
                // For CHOICE only the iban alternative is given, with no card.
                Model choice = map(Indicator.CHOICE, cardinality, String.format(method, "<iban>DE89</iban>"));
                // For ALL the sons come out of order and iban appears twice, while its maximum is
                // 1.
                Model all = map(Indicator.ALL, cardinality,
                        String.format(method, "<iban>DE89</iban><card>4111</card><iban>FR76</iban>"));
                // Every case expects "1 1 1": the one iban of the choice, then one iban and one
                // card for all, because the second iban exceeds the maximum.
                assertEquals(cardinality + method, "1 1 1",
                        count(choice, IBAN) + " " + count(all, IBAN) + " " + count(all, CARD));
            }
        }
    }

    @Test
    public void unboundedMaximumAdmitsAnyCountAndEqualMappingElementsHashAlike() {
        Model model = new MemMultiIndexModel();
        model.add(PAY, IBAN, new Literal("DE89", XSD.STRING));
        // With maximum -1 and one iban already present, the helper is expected to return true.
        assertTrue(CardinalityUtils.hasMaxPropertiesAtMaximum(model, PAY, IBAN, new Cardinality(0, -1)));
        URIRef xml = new URIRef("urn:pay", "iban");
        HashSet<MappingElement> elements = new HashSet<>(List.of(new MappingElement(IBAN, xml, null)));
        // An element built from the XML name alone is expected to equal one built with that XML
        // name.
        assertTrue(elements.contains(new MappingElement(xml)));
        // An element with the same RDF URI but another XML name is found in the set too, so
        // equality and hash go by the RDF URI.
        assertTrue(elements.contains(new MappingElement(IBAN, new URIRef("urn:pay", "other"), null)));
    }
}
