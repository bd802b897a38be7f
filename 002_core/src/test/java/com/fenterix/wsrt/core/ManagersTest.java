/*
 * Loads the error and metainfo managers once, by passing both managers the same LOAD event, which
 * carries two PSM property units written to temporary files. The error manager turns exceptions
 * into models of the exception type, the message, the request source and the call metainfo. The
 * metainfo manager links metainfo only to a root of the requested type. Managers are expected to
 * refuse work when a unit is incomplete, unloaded or never loaded. SOAP faults of both versions
 * become fault models. A handler's fault properties rebuild the same fault in that handler's SOAP
 * version.
 */
package com.fenterix.wsrt.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.fenterix.clerk.conf.WsDeclaredHostImpl;
import com.fenterix.clerk.persistence.api.core.CorePersistenceManager;
import com.fenterix.clerk.psm.api.Index;
import com.fenterix.clerk.psm.api.IndexEvent;
import com.fenterix.clerk.psm.api.PsmUnit;
import com.fenterix.clerk.web.HostExecution;
import com.fenterix.clerk.ws.WsFaultPropertyEnum;
import com.fenterix.external.services.IDGeneratorService;
import com.fenterix.external.services.IDGeneratorServiceImpl;
import com.fenterix.service.ServiceManager;
import com.fenterix.sw.Model;
import com.fenterix.sw.elements.Element;
import com.fenterix.sw.elements.Literal;
import com.fenterix.sw.elements.URIRef;
import com.fenterix.sw.elements.XSD;
import com.fenterix.sw.mimpl.MemMultiIndexModel;
import com.fenterix.wsrt.core.error.WsErrorManager;
import com.fenterix.wsrt.core.error.WsErrorManagerException;
import com.fenterix.wsrt.core.metainfo.WsMetainfoManager;
import com.fenterix.wsrt.core.metainfo.WsMetainfoManagerException;
import com.fenterix.wsrt.core.soap.handler.AbstractSOAPHandler;
import com.fenterix.wsrt.core.soap.handler.AbstractSOAPHandler.SoapVersion;
import com.fenterix.wsrt.core.soap.handler.SOAP11Handler;
import com.fenterix.wsrt.core.soap.handler.SOAP12Handler;
import com.fenterix.wsrt.core.util.SOAPUtils;

import java.io.File;
import java.lang.reflect.Method;
import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.UnknownHostException;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;
import javax.xml.soap.SOAPConstants;
import javax.xml.soap.SOAPFactory;
import javax.xml.soap.SOAPFault;
import javax.xml.soap.SOAPMessage;
import javax.xml.ws.WebServiceException;

import org.junit.BeforeClass;
import org.junit.Test;
import org.picocontainer.DefaultPicoContainer;

/** Error and metainfo managers loaded from PSM units, and SOAP faults turned into models. */
public class ManagersTest {

    /**
     * E holds the error vocabulary and W the call metainfo vocabulary. The expected URIs in the
     * tests are built from them.
     */
    static final String E = "http://example.org/errors#";
    static final String W = "http://example.org/ws#";
    /**
     * Most keys map to URIs in E. The SYS_EXCEPTIONTYPE_IND_ keys give individual names instead,
     * which must match keys of the individuals map built in load.
     */
    static final String ERRORS = "WS_CALL_EXCEPTION=" + E + "WsCallException\nWS_CALL_EXCEPTION_EXCEPTION=" + E
            + "exception\nSYS_EXCEPTION=" + E + "Exception\nSYS_EXCEPTION_MESSAGE=" + E + "message\n"
            + "SYS_EXCEPTION_SOURCE=" + E + "source\nSYS_EXCEPTION_TYPE_C=" + E + "ExceptionType\n"
            + "SYS_EXCEPTION_TYPE_P=" + E + "type\nSYS_EXCEPTIONTYPE_IND_UNKNOWNHOST=UnknownHost\n"
            + "SYS_EXCEPTIONTYPE_IND_UNREACHABLEHOST=UnreachableHost\nSYS_EXCEPTIONTYPE_IND_NETWORK=Network\n"
            + "SYS_EXCEPTIONTYPE_IND_OTHER=Other\n";
    /**
     * The metainfo class and its host and url properties. The incomplete-unit test drops the last
     * two.
     */
    static final String METAINFO = "CALL_METAINFO=" + W + "CallMetainfo\nCALL_METAINFO__HOST=" + W
            + "host\nCALL_METAINFO__URL=" + W + "url\n";

    /**
     * Both fields are set once in load and shared by every test of the class.
     */
    static WsMetainfoManager metainfo;
    static WsErrorManager errors;

    @BeforeClass
    public static void load() throws Exception {
        // Registers the ID generator in the global service manager before either manager is built.
        ServiceManager.INSTANCE.register(IDGeneratorService.class, new IDGeneratorServiceImpl("http://example.org/ids#"));
        metainfo = new WsMetainfoManager();
        Map<String, URIRef> individuals = new HashMap<>();
        // Maps each individual name used in ERRORS to a URI in E, so an exception of kind Network
        // is expected to get type E + "Network".
        for (String name : List.of("UnknownHost", "UnreachableHost", "Network", "Other")) {
            individuals.put(name, new URIRef(E + name));
        }
        // The error manager is built over the metainfo manager and over the persistence manager
        // that resolves the individuals.
        errors = new WsErrorManager(metainfo, new CorePersistenceManager(individuals));
        // One LOAD event carrying both units goes to each manager. A manager cannot work until it
        // has been loaded.
        IndexEvent event = loadEvent(ERRORS, METAINFO);
        metainfo.onEvent(event);
        errors.onEvent(event);
        // Puts the error manager in a container and enters a host execution for it. No leave
        // follows, so the execution stays current for the rest of the class.
        DefaultPicoContainer pico = new DefaultPicoContainer();
        pico.addComponent(errors);
        HostExecution.enter(HostExecution.webApp(pico));
    }

    /**
     * The index always holds one unit of each type. Tests vary the texts to build incomplete
     * units.
     */
    static IndexEvent loadEvent(String errorUnit, String metainfoUnit) throws Exception {
        return new IndexEvent(IndexEvent.Type.LOAD, new Index(List.of(unit("ERROR_PROPERTIES", errorUnit),
                unit("METAINFO_PROPERTIES", metainfoUnit))));
    }

    static PsmUnit unit(String type, String text) throws Exception {
        File file = File.createTempFile(type, ".properties");
        file.deleteOnExit();
        Files.writeString(file.toPath(), text);
        return new PsmUnit(type, file);
    }

    /**
     * Returns the object of the first statement with that predicate on any subject. If none
     * exists, next() throws NoSuchElementException, which fails the test.
     */
    static Element object(Model model, String predicate) {
        return model.find(null, new URIRef(predicate), null).iterator().next().getObject();
    }

    @Test
    public void exceptionsBecomeErrorModelsTypedByTheirKindWithTheCallMetainfo() throws Exception {
        // This body is expected inside the error's source literal, re-serialised with double
        // quotes.
        SOAPMessage request = SOAPUtils.createSOAPMessage4Body("<a xmlns='urn:t'>1</a>");
        // Each exception is paired with the individual its kind should map to. The
        // WebServiceException whose message names a ConnectException is expected as Network too,
        // not Other.
        Map<Exception, String> kinds = Map.of(new UnknownHostException("nohost"), "UnknownHost",
                new NoRouteToHostException("no route"), "UnreachableHost", new ConnectException("refused"), "Network",
                new WebServiceException("HTTP transport error: java.net.ConnectException: refused"), "Network",
                new IllegalStateException("broken"), "Other");
        for (Map.Entry<Exception, String> kind : kinds.entrySet()) {
            Model model = (Model) errors.createError4Exception(kind.getKey(),
                    new WsDeclaredHostImpl("h1", "http://127.0.0.1:1/x"), request).getContent();
            assertEquals(kind.getKey().toString(), new URIRef(E + kind.getValue()), object(model, E + "type"));
            assertEquals(kind.getKey().getMessage(), ((Literal) object(model, E + "message")).getValue());
            assertTrue(((Literal) object(model, E + "source")).getValue().contains("<a xmlns=\"urn:t\">1</a>"));
            // The declared host's name and URL become the call metainfo of the error model.
            assertEquals("h1", ((Literal) object(model, W + "host")).getValue());
            assertEquals("http://127.0.0.1:1/x", ((Literal) object(model, W + "url")).getValue());
        }
    }

    @Test
    public void metainfoIsLinkedOnlyToARootOfTheGivenType() throws Exception {
        URIRef order = new URIRef("http://example.org/orders#Order");
        Model model = new MemMultiIndexModel();
        URIRef root = new URIRef("http://example.org/ids#root");
        model.setType(root, order);
        metainfo.addMetainfo(model, "h1", "http://127.0.0.1:1/x", order);
        Element node = model.find(root, new URIRef(order.getURI() + "_metainfo"), null).iterator().next().getObject();
        assertEquals(new URIRef(W + "CallMetainfo"), model.getType(node));
        assertEquals(new Literal("h1", XSD.STRING), object(model, W + "host"));

        Model other = new MemMultiIndexModel();
        other.setType(root, new URIRef("http://example.org/orders#Item"));
        // The root has type Item, not Order, so nothing is added and no exception is thrown.
        metainfo.addMetainfo(other, "h1", "http://127.0.0.1:1/x", order);
        assertTrue(other.findByType(new URIRef(W + "CallMetainfo")).isEmpty());
    }

    @Test
    public void managersRefuseToWorkWithoutACompleteUnit() throws Exception {
        // Four managers: one whose unit has an extra unknown key, one missing the host and url
        // keys, one loaded and then unloaded, and one never loaded. Each must throw on use.
        WsMetainfoManager unknownKey = new WsMetainfoManager();
        unknownKey.onEvent(loadEvent(ERRORS, METAINFO + "BOGUS=1\n"));
        WsMetainfoManager missingKey = new WsMetainfoManager();
        missingKey.onEvent(loadEvent(ERRORS, "CALL_METAINFO=" + W + "CallMetainfo\n"));
        WsMetainfoManager unloaded = new WsMetainfoManager();
        unloaded.onEvent(loadEvent(ERRORS, METAINFO));
        unloaded.onEvent(new IndexEvent(IndexEvent.Type.UNLOAD, null));
        for (WsMetainfoManager manager : List.of(unknownKey, missingKey, unloaded, new WsMetainfoManager())) {
            try {
                manager.addMetainfo(new MemMultiIndexModel(), "h", "u", new URIRef(W + "X"));
                fail();
            } catch (WsMetainfoManagerException expected) {
            }
        }
        try {
            // With no individuals the exception kind cannot be resolved, so building the error is
            // expected to fail with WsErrorManagerException.
            new WsErrorManager(metainfo, new CorePersistenceManager(Map.of())).createError4Exception(
                    new IllegalStateException(), new WsDeclaredHostImpl("h", "u"), SOAPUtils.newSOAPMessage());
            fail();
        } catch (WsErrorManagerException expected) {
        }
    }

    @Test
    public void soapFaultsOfBothVersionsBecomeFaultModels() throws Exception {
        for (SoapVersion version : SoapVersion.values()) {
            boolean soap11 = version == SoapVersion.SOAP11;
            String ns = soap11 ? SOAPConstants.URI_NS_SOAP_1_1_ENVELOPE : SOAPConstants.URI_NS_SOAP_1_2_ENVELOPE;
            // The fault code is Server in SOAP 1.1 and Receiver in SOAP 1.2, each in its envelope
            // namespace.
            SOAPFault fault = SOAPFactory.newInstance(soap11 ? SOAPConstants.SOAP_1_1_PROTOCOL
                    : SOAPConstants.SOAP_1_2_PROTOCOL).createFault("out of stock", new QName(ns, soap11 ? "Server" : "Receiver"));
            Model model = SOAPUtils.createFault4SoapFault("<req/>", "h1", "http://127.0.0.1:1/x", fault, version);
            assertEquals(new URIRef(soap11 ? ns : ns + "/", soap11 ? "Server" : "Receiver"), object(model, E + "type"));
            assertEquals("out of stock", ((Literal) object(model, E + "message")).getValue());
            // Exactly one WsCallException resource is expected per fault model.
            assertEquals(1, model.findByType(new URIRef(E + "WsCallException")).size());
        }
    }

    @Test
    @SuppressWarnings("unchecked")
    public void faultPropertiesReadFromAFaultBuildTheSameFaultInTheHandlersSoapVersion() throws Exception {
        // getWsFaultProperties is not public, so reflection opens it.
        Method read = AbstractSOAPHandler.class.getDeclaredMethod("getWsFaultProperties", SOAPFault.class);
        read.setAccessible(true);
        // Declared outside the loop so the second part reuses the last map, the one read through
        // the SOAP 1.2 handler.
        Map<WsFaultPropertyEnum, Element> props = null;
        for (AbstractSOAPHandler handler : List.of(new SOAP11Handler(), new SOAP12Handler())) {
            boolean soap11 = handler.getVersion() == SoapVersion.SOAP11;
            String ns = soap11 ? SOAPConstants.URI_NS_SOAP_1_1_ENVELOPE : SOAPConstants.URI_NS_SOAP_1_2_ENVELOPE;
            SOAPFault received = SOAPFactory.newInstance(soap11 ? SOAPConstants.SOAP_1_1_PROTOCOL
                    : SOAPConstants.SOAP_1_2_PROTOCOL).createFault("out of stock", new QName(ns, soap11 ? "Client" : "Sender"));
            props = (Map<WsFaultPropertyEnum, Element>) read.invoke(handler, received);
            // An actor is added. Only the SOAP 1.1 fault is expected to carry it; the 1.2 fault
            // gives null.
            props.put(WsFaultPropertyEnum.Actor, new Literal("urn:actor", XSD.STRING));
            SOAPMessage message = handler.createSoapFault(props);
            // The envelope namespace follows the handler's version, not the version of the fault
            // that was read.
            assertEquals(ns, message.getSOAPPart().getEnvelope().getNamespaceURI());
            SOAPFault fault = message.getSOAPBody().getFault();
            assertEquals(received.getFaultCodeAsQName(), fault.getFaultCodeAsQName());
            assertEquals("out of stock", fault.getFaultString());
            assertEquals(soap11 ? "urn:actor" : null, fault.getFaultActor());
        }

        // Without Reason, both handlers must refuse to build a fault and throw SOAPException.
        props.remove(WsFaultPropertyEnum.Reason);
        for (var handler : List.of(new SOAP11Handler(), new SOAP12Handler())) {
            try {
                handler.createSoapFault(props);
                fail();
            } catch (javax.xml.soap.SOAPException expected) {
            }
        }
        // A new, empty SOAP message is expected to fail SOAP 1.2 validation.
        assertFalse(new SOAP12Handler().validate(SOAPUtils.newSOAPMessage()));
    }
}
