/*
 * Runs OrdersClient against JAX-WS providers on port 18081 and against the example host's server
 * on 18080. It checks how send, receive and call sort answers into data, exceptions and faults.
 * start publishes the providers once for the class. Each test builds its client through client(),
 * which fixes the host order, and most run the call inside host.inExecution. All providers share
 * the static received list, and a test clears it before reading it.
 */
package com.fenterix.wsrt.example;

import static com.fenterix.wsrt.example.TestHost.request;
import static com.fenterix.wsrt.example.TestHost.values;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.fenterix.clerk.conf.WsDeclaredHost;
import com.fenterix.clerk.conf.WsDeclaredHostImpl;
import com.fenterix.clerk.ws.Payload;
import com.fenterix.clerk.ws.WsBindingType;
import com.fenterix.sw.Model;
import com.fenterix.sw.elements.URIRef;
import com.fenterix.wsrt.client.WsSoapClient;
import com.fenterix.wsrt.client.WsSoapFactory;
import com.fenterix.wsrt.client.handler.receive.DefaultReceiveHandler;
import com.fenterix.wsrt.client.handler.send.DefaultSendHandler;
import com.fenterix.wsrt.core.util.SOAPUtils;
import com.fenterix.wsrt.server.soap.Soap11Endpoint;
import com.fenterix.wsrt.server.soap.WsSoapServer;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import javax.xml.soap.SOAPMessage;
import javax.xml.ws.BindingType;
import javax.xml.ws.Endpoint;
import javax.xml.ws.Provider;
import javax.xml.ws.Service;
import javax.xml.ws.ServiceMode;
import javax.xml.ws.WebServiceProvider;
import javax.xml.ws.soap.SOAPBinding;

import org.example.orders.OrderXml2Rdf;
import org.example.orders.OrdersClient;
import org.junit.BeforeClass;
import org.junit.Test;

/** The project's client against test hosts on 127.0.0.1 and the example's own server. */
public class ClientTest {

    static final String SERVICE = "http://127.0.0.1:18080/ws/csql/example.org/orders";
    static final String TEST_HOSTS = "http://127.0.0.1:18081/";
    /**
     * Nothing listens on port 18099. A host at this URL therefore lands among the exceptions, not
     * the data, as the send and receive tests assert.
     */
    static final String REFUSED = "http://127.0.0.1:18099/refused";
    /**
     * Answering and Soap12Echo add every request they get to this list. Providers run on server
     * threads while the tests read the list, so it is a CopyOnWriteArrayList.
     */
    static final List<SOAPMessage> received = new CopyOnWriteArrayList<>();
    static Host host;

    /** A test host answering every request with one document, or with the request itself. */
    @WebServiceProvider
    @ServiceMode(Service.Mode.MESSAGE)
    public static class Answering implements Provider<SOAPMessage> {
        /**
         * This is the body document sent back. Null makes the provider echo the request.
         */
        final String answer;

        Answering(String answer) {
            this.answer = answer;
        }

        @Override
        public SOAPMessage invoke(SOAPMessage request) {
            received.add(request);
            // With a null answer the request comes back unchanged. The SOAP 1.2 test uses this to
            // see which envelope the client sent.
            return answer == null ? request : SOAPUtils.createSOAPMessage4Body(answer);
        }
    }

    /**
     * Echoes the request like Answering(null), but under the SOAP 1.2 HTTP binding.
     */
    @WebServiceProvider
    @ServiceMode(Service.Mode.MESSAGE)
    @BindingType(SOAPBinding.SOAP12HTTP_BINDING)
    public static class Soap12Echo extends Answering {
        Soap12Echo() {
            super(null);
        }
    }

    /**
     * Answers every request with a SOAP fault whose string is "out of stock". The fault tests read
     * that string as errors#message and expect the type ending in /Client.
     */
    @WebServiceProvider
    @ServiceMode(Service.Mode.MESSAGE)
    public static class Failing implements Provider<SOAPMessage> {
        @Override
        public SOAPMessage invoke(SOAPMessage request) {
            return SOAPUtils.createFault("out of stock");
        }
    }

    @BeforeClass
    public static void start() throws Exception {
        host = TestHost.get();
        // The order host answers with request.xml itself, which is how ACME reaches each response
        // mapped from it.
        Endpoint.publish(TEST_HOSTS + "order", new Answering(request()));
        Endpoint.publish(TEST_HOSTS + "item", new Answering("<o:item xmlns:o='http://example.org/orders'><o:sku>X9</o:sku></o:item>"));
        Endpoint.publish(TEST_HOSTS + "soap12", new Soap12Echo());
        Endpoint.publish(TEST_HOSTS + "fault", new Failing());
        // The alone host is a SOAP 1.1 endpoint backed by the host's own WsSoapServer, not a test
        // provider.
        new Soap11Endpoint().startAsEndpoint(TEST_HOSTS + "alone", host.component(WsSoapServer.class));
    }

    /** The client for the hosts, which it calls in the order given: their hashes keep it. */
    static WsSoapClient client(WsSoapClient client, String... urls) throws Exception {
        List<WsDeclaredHost> hosts = new ArrayList<>();
        for (String url : urls) {
            // The size before adding, so the first URL's host hashes to 0, the second to 1 and so
            // on.
            int order = hosts.size();
            // The host name is the text after the last slash. SERVICE gives "orders", SERVICE +
            // "/copy" gives "copy", and REFUSED gives "refused".
            hosts.add(new WsDeclaredHostImpl(url.substring(url.lastIndexOf('/') + 1), url) {
                @Override
                public int hashCode() {
                    return order;
                }
            });
        }
        // Each request times out after 5 seconds.
        client.setRequestTimeout(5);
        client.setRequestTimeoutUnit(TimeUnit.SECONDS);
        client.setEndpoints(hosts, List.of());
        // Returns the same instance it was given, so a caller may ignore the result, as the SOAP
        // 1.2 test does.
        return client;
    }

    @Test
    public void sendTellsTheHandlersListenersOnceWithEveryAnsweringHostsResponse() throws Exception {
        List<Map<WsDeclaredHost, String>> told = new CopyOnWriteArrayList<>();
        DefaultSendHandler<SOAPMessage> handler = new DefaultSendHandler<>("orders");
        // Map.copyOf keeps the responses as they stood when the listener ran.
        handler.addHandlerListener((service, responses) -> told.add(Map.copyOf(responses)));
        WsSoapClient client = client(new OrdersClient(), SERVICE, SERVICE + "/copy", TEST_HOSTS + "alone", REFUSED);
        Payload response = host.inExecution(() -> client.send(client.createPayloadRequest4XML(request()), handler));
        assertEquals(3, response.getData().length);
        assertEquals(1, response.getExceptions().length);
        assertEquals(1, told.size());
        assertEquals(3, told.get(0).size());
        told.get(0).values().forEach(envelope -> assertTrue(envelope, envelope.contains("ACME")));
    }

    @Test
    public void receiveSendsAnEmptyEnvelopeAndMapsTheAnswer() throws Exception {
        List<String> told = new CopyOnWriteArrayList<>();
        DefaultReceiveHandler<SOAPMessage> handler = new DefaultReceiveHandler<>("orders");
        handler.addHandlerListener((service, responses) -> told.add(service + responses.size()));
        WsSoapClient client = client(new OrdersClient(), REFUSED, TEST_HOSTS + "order");
        // Cleared just before the call, so index 0 is this call's request and not one left by an
        // earlier test.
        received.clear();
        Payload response = host.inExecution(() -> client.receive(handler));
        assertEquals(1, response.getData().length);
        assertEquals(1, response.getExceptions().length);
        assertEquals("ACME", values((Model) response.getData()[0].getContent(), "http://example.org/orders#customer"));
        assertEquals(false, received.get(0).getSOAPBody().hasChildNodes());
        assertEquals(List.of("orders1"), told);
    }

    @Test
    public void callOutsideAnExecutionKeepsTheAnswersWhenAHostFails() throws Exception {
        Field errors = WsSoapClient.class.getDeclaredField("ERROR_MANAGER");
        errors.setAccessible(true);
        errors.set(null, null);
        WsSoapClient client = client(new OrdersClient(), REFUSED, TEST_HOSTS + "order");
        assertEquals(1, client.call(client.createPayloadRequest4XML(request())).getData().length);
    }

    @Test
    public void clientWithSoap12DefaultBindingTalksSoap12() throws Exception {
        WsSoapClient client = new OrdersClient();
        client.setDefaultBinding(WsBindingType.SOAP12);
        // The result is ignored, since client() sets up the instance it was passed.
        client(client, TEST_HOSTS + "soap12");
        received.clear();
        Payload response = host.inExecution(() -> client.call(client.createPayloadRequest4XML(request())));
        assertEquals(1, response.getData().length);
        // This is the SOAP 1.2 envelope namespace, seen on the request that Soap12Echo received.
        assertEquals("http://www.w3.org/2003/05/soap-envelope", received.get(0).getSOAPPart().getEnvelope().getNamespaceURI());
        // createXMLResponse4Payload renders the mapped answer back as XML, with ACME as element
        // text.
        assertTrue(client.createXMLResponse4Payload(response).contains(">ACME</"));
    }

    @Test
    public void responseOfItsOwnRootClassCarriesTheCallMetainfo() throws Exception {
        WsSoapClient client = client(new OrdersClient() {
            @Override
            public URIRef getResponseRootElement() {
                return OrderXml2Rdf.ITEM_CLASS;
            }
        }, TEST_HOSTS + "item");
        Payload response = host.inExecution(() -> client.call(client.createPayloadRequest4XML(request())));
        Model model = (Model) response.getData()[0].getContent();
        assertEquals("X9", values(model, OrderXml2Rdf.SKU.getURI()));
        assertEquals(1, model.find(null, new URIRef(OrderXml2Rdf.ITEM_CLASS.getURI() + "_metainfo"), null).size());
        assertEquals(TEST_HOSTS + "item", values(model, "http://example.org/ws#url"));
    }

    @Test
    public void hostsSoapFaultGoesToTheFaults() throws Exception {
        WsSoapClient client = client(new OrdersClient(), TEST_HOSTS + "fault");
        Payload response = host.inExecution(() -> client.call(client.createPayloadRequest4XML(request())));
        assertEquals(0, response.getData().length + response.getExceptions().length);
        Model fault = (Model) response.getFaults()[0].getContent();
        assertEquals("out of stock", values(fault, "http://example.org/errors#message"));
        assertEquals("http://schemas.xmlsoap.org/soap/envelope/Client", values(fault, "http://example.org/errors#type"));
        assertEquals("fault", values(fault, "http://example.org/ws#host"));
        assertEquals(TEST_HOSTS + "fault", values(fault, "http://example.org/ws#url"));
    }

    @Test
    public void hostsAfterASoapFaultGetTheWholeRequest() throws Exception {
        WsSoapClient client = client(new OrdersClient(), TEST_HOSTS + "fault", TEST_HOSTS + "order", SERVICE);
        Payload response = host.inExecution(() -> client.call(client.createPayloadRequest4XML(request())));
        assertEquals(2, response.getData().length);
        for (var data : response.getData()) {
            assertEquals("ACME", values((Model) data.getContent(), "http://example.org/orders#customer"));
        }
        assertTrue(values((Model) response.getFaults()[0].getContent(), "http://example.org/errors#source").contains(">ACME<"));
    }

    @Test
    public void factoryBuiltFromAClientsJarServesItsClients() throws Exception {
        // Writes a jar to the temp directory with one entry named after the jar, which maps the
        // service id orders to OrdersClient.
        File jar = new File(System.getProperty("java.io.tmpdir"), "Jarred_ws.jar");
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar))) {
            out.putNextEntry(new ZipEntry("Jarred_ws.properties"));
            out.write("orders=org.example.orders.OrdersClient\n".getBytes());
        }
        // The factory takes the declared host orders at SERVICE, plus the timeout, its unit and
        // the default binding, as a map of settings.
        WsSoapFactory factory = new WsSoapFactory(jar.getPath(), Map.of("hosts", List.of(new WsDeclaredHostImpl("orders", SERVICE)),
                "client.timeout", 5L, "client.timeout_unit", TimeUnit.SECONDS, "client.default_binding", WsBindingType.SOAP11));
        WsSoapClient client = (WsSoapClient) factory.newInvoker("orders");
        Payload response = host.inExecution(() -> client.call(client.createPayloadRequest4XML(request())));
        // The host name in the answer is the declared host's name, orders.
        assertEquals("orders", values((Model) response.getData()[0].getContent(), "http://example.org/ws#host"));
    }
}
