/*
 * Tests the Order mappers on one sample request: strict mapping, relaxed mapping, writing the
 * model back as XML, and the mapper service's load and unload handling. Each test derives its
 * variant document from the shared request by plain string replacement.
 */
package org.example.orders;

import static com.fenterix.wsrt.example.TestHost.values;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.fenterix.clerk.conf.Configuration;
import com.fenterix.clerk.conf.Project;
import com.fenterix.clerk.conf.WebContext;
import com.fenterix.clerk.psm.api.IndexEvent;
import com.fenterix.clerk.rdfxml.MapperException;
import com.fenterix.external.services.IDGeneratorService;
import com.fenterix.external.services.IDGeneratorServiceImpl;
import com.fenterix.service.ServiceManager;
import com.fenterix.sw.Model;
import com.fenterix.sw.elements.URIRef;
import com.fenterix.wsrt.core.mapper.RDFXMLMapperServiceImpl;
import com.fenterix.wsrt.core.mapper.config.xml2rdf.RelaxedXML2RDFMapper;
import com.fenterix.wsrt.example.TestHost;

import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

/** The mappers the host's compiler made for Order, and the mapper service that loads them. */
public class MappersTest {

    /**
     * Read once in ids(), and each test's replace target must occur in it verbatim, or the variant
     * equals the original and the test proves nothing.
     */
    static String request;

    @BeforeClass
    public static void ids() throws Exception {
        // This goes on the process-wide ServiceManager instance, so it stays registered for every
        // test in the class.
        ServiceManager.INSTANCE.register(IDGeneratorService.class, new IDGeneratorServiceImpl("http://example.org/ids#"));
        request = TestHost.request();
    }

    /**
     * The assertions below expect several values joined by commas and no value as an empty string,
     * for example "X1,X2" and "".
     */
    static String value(Model model, URIRef property) {
        return values(model, property.getURI());
    }

    @Test
    public void strictModeMapsTheDocumentAndRejectsInvalidLiteralsAndUnexpectedElements() throws Exception {
        Model model = new OrderXml2Rdf().getRdf(request);
        assertEquals("A-17|ACME|3|X1,X2", value(model, OrderXml2Rdf.ID) + "|" + value(model, OrderXml2Rdf.CUSTOMER)
                + "|" + value(model, OrderXml2Rdf.QUANTITY) + "|" + value(model, OrderXml2Rdf.SKU));
        // The request's two item elements give two Item resources.
        assertEquals(2, model.findByType(OrderXml2Rdf.ITEM_CLASS).size());
        // Inserting an extra attribute before id leaves the id mapping intact.
        assertEquals("A-17", value(new OrderXml2Rdf().getRdf(request.replace(" id=", " extra=\"1\" id=")), OrderXml2Rdf.ID));

        // The unknown element and its sku Z9 are skipped, so only X1 and X2 remain.
        Model skipped = new OrderXml2Rdf().getRdf(request.replace("<o:item><o:sku>X1</o:sku></o:item>",
                "<o:bogus><o:sku>Z9</o:sku></o:bogus><o:item><o:sku>X1</o:sku></o:item>"));
        assertEquals("X1,X2", value(skipped, OrderXml2Rdf.SKU));

        // An unparsable quantity is dropped in strict mode, while the other elements still map.
        Model invalid = new OrderXml2Rdf().getRdf(request.replace(">3<", ">abc<"));
        assertEquals("", value(invalid, OrderXml2Rdf.QUANTITY));
        assertEquals("ACME", value(invalid, OrderXml2Rdf.CUSTOMER));
    }

    @Test
    public void relaxedModeKeepsInvalidLiterals() throws Exception {
        // This borrows OrderXml2Rdf's configuration, so only the mapper class, and with it the
        // mode, differs from the strict test.
        RelaxedXML2RDFMapper relaxed = new RelaxedXML2RDFMapper() {
            @Override
            protected Map<Properties, Object> getProperties() {
                return new OrderXml2Rdf().getProperties();
            }
        };
        Model model = relaxed.getRdf(request.replace(">3<", ">abc<"));
        assertEquals("abc", value(model, OrderXml2Rdf.QUANTITY));
        assertEquals("X1,X2", value(model, OrderXml2Rdf.SKU));
    }

    @Test
    public void modelIsWrittenBackAsTheSameXml() throws Exception {
        String xml = new OrderRdf2Xml().getXML(new OrderXml2Rdf().getRdf(request));
        // The captured prefix must be the same on every element and bound to the orders namespace,
        // whatever name the writer picks, and element order and values must match the request.
        assertTrue(xml, xml.matches("<(\\w+):order id=\"A-17\" xmlns:\\1=\"http://example.org/orders\"><\\1:customer>ACME"
                + "</\\1:customer><\\1:quantity>3</\\1:quantity><\\1:item><\\1:sku>X1</\\1:sku></\\1:item><\\1:item>"
                + "<\\1:sku>X2</\\1:sku></\\1:item></\\1:order>"));
    }

    @Test
    public void serviceLoadsTheProjectsMappersFromTheClassPathAndDropsThemOnUnload() throws Exception {
        RDFXMLMapperServiceImpl service = new RDFXMLMapperServiceImpl(
                new Configuration(new WebContext(new Project("Orders Demo", null, null, null))));
        // A LOAD event with no Index source is enough for the service to find both mappers.
        service.onEvent(new IndexEvent(IndexEvent.Type.LOAD, null));
        assertTrue(service.getXml2Rdf(OrderXml2Rdf.ORDER) instanceof OrderXml2Rdf);
        assertTrue(service.getRdf2Xml(OrderXml2Rdf.ORDER) instanceof OrderRdf2Xml);
        // On a second LOAD an unknown class must throw MapperException, and after UNLOAD even
        // Order must throw, because its mappers are dropped.
        for (IndexEvent.Type type : new IndexEvent.Type[] {IndexEvent.Type.LOAD, IndexEvent.Type.UNLOAD}) {
            service.onEvent(new IndexEvent(type, null));
            try {
                service.getXml2Rdf(type == IndexEvent.Type.LOAD ? new URIRef(OrderXml2Rdf.RDF_NS, "Nothing") : OrderXml2Rdf.ORDER);
                // Reached only if no MapperException was thrown.
                fail();
            } catch (MapperException expected) {
            }
        }
    }
}
