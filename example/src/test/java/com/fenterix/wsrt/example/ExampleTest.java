/*
 * Drives the deployed example through the shared host. host.invoke runs a client operation by
 * name, while post, get and read talk HTTP straight to the server on port 18080. The tests cover
 * mapped values and call metainfo, a network failure, the factory's refusals and unload, the
 * filter's WSDL and XSD with rewritten addresses, service lookup across unload and load, action
 * resolution and send then receive. Tests share the host's state, so a test that unloads something
 * reloads it or works on its own factory.
 */
package com.fenterix.wsrt.example;

import static com.fenterix.wsrt.example.TestHost.request;
import static com.fenterix.wsrt.example.TestHost.values;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.fenterix.clerk.conf.Configuration;
import com.fenterix.clerk.psm.api.IndexEvent;
import com.fenterix.clerk.ws.Payload;
import com.fenterix.clerk.ws.WsFactoryException;
import com.fenterix.clerk.ws.server.WsServerException;
import com.fenterix.sw.Model;
import com.fenterix.wsrt.client.WsSoapFactory;
import com.fenterix.wsrt.server.filter.WsServerFilter;
import com.fenterix.wsrt.server.soap.WsSoapServer;

import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;

import org.junit.BeforeClass;
import org.junit.Test;

/** The deployed example project run the way the host runs it. */
public class ExampleTest {

    static final String SERVICE = "http://127.0.0.1:18080/ws/csql/example.org/orders";
    static Host host;

    @BeforeClass
    public static void start() throws Exception {
        host = TestHost.get();
    }

    @Test
    public void sampleRequestComesBackWithItsValuesAndTheCallMetainfo() throws Exception {
        // The expected values come from request.xml. values() joins several objects with commas,
        // so two skus give "X1,X2".
        Payload response = host.invoke("call", "orders", request());
        assertEquals(1, response.getData().length);
        assertEquals(0, response.getFaults().length + response.getExceptions().length);
        Model model = (Model) response.getData()[0].getContent();
        assertEquals("A-17", values(model, "http://example.org/orders#id"));
        assertEquals("ACME", values(model, "http://example.org/orders#customer"));
        assertEquals("3", values(model, "http://example.org/orders#quantity"));
        assertEquals("X1,X2", values(model, "http://example.org/orders#sku"));
        assertEquals("orders", values(model, "http://example.org/ws#host"));
        assertEquals(SERVICE, values(model, "http://example.org/ws#url"));
    }

    @Test
    public void hostWhereNothingListensGivesANetworkException() throws Exception {
        // The extra argument "offline" names a host on port 18099, where nothing listens. The call
        // yields one exception of type errors#Network that carries that URL.
        Payload response = host.invoke("call", "orders", request(), "offline");
        assertEquals(0, response.getData().length);
        assertEquals(1, response.getExceptions().length);
        Model model = (Model) response.getExceptions()[0].getContent();
        assertEquals("http://example.org/errors#Network", values(model, "http://example.org/errors#type"));
        assertEquals("http://127.0.0.1:18099/ws/csql/example.org/orders", values(model, "http://example.org/ws#url"));
    }

    @Test
    public void factoryRefusesUnknownServicesAndMultihostWithoutLocationsAndUnloads() throws Exception {
        WsSoapFactory factory = new WsSoapFactory(host.component(Configuration.class));
        // With a list of locations and true, an invoker is made. The loop below shows that a null
        // or empty list is refused.
        assertTrue(factory.newInvoker("orders", new String[] {SERVICE}, true) != null);
        for (String[] locations : new String[][] {null, {}}) {
            try {
                factory.newInvoker("orders", locations, true);
                fail();
            } catch (WsFactoryException expected) {
            }
        }
        try {
            factory.newInvoker("nope");
            fail();
        } catch (WsFactoryException expected) {
        }
        // After the UNLOAD event this factory refuses even orders. That is why this check comes
        // last in the test.
        factory.onEvent(new IndexEvent(IndexEvent.Type.UNLOAD, null));
        try {
            factory.newInvoker("orders");
            fail();
        } catch (WsFactoryException expected) {
        }
    }

    @Test
    public void filterServesTheServiceDescriptionsWithThisServersAddresses() throws Exception {
        String wsdl = get(SERVICE + "?wsdl", 200);
        // The soap:address and schemaLocation in the WSDL are rewritten to the address the request
        // used.
        assertTrue(wsdl, wsdl.contains("<soap:address location=\"" + SERVICE + "\"/>"));
        assertTrue(wsdl.contains("schemaLocation=\"" + SERVICE + "?xsd=0\""));
        String xsd = get(SERVICE + "?xsd=0", 200);
        // The shared commons schema is served under /ws/CSQL/ in upper case, unlike the service
        // path.
        String commons = "http://127.0.0.1:18080/ws/CSQL/commons/commons-persistence?xsd=0";
        assertTrue(xsd, xsd.contains("schemaLocation=\"" + commons + "\""));
        assertTrue(get(commons, 200).contains("targetNamespace=\"http://example.org/commons\""));
        // An unknown service gives 404 with this exact body, and a REST path gives 404 mentioning
        // REST.
        assertEquals("Service not found null", get("http://127.0.0.1:18080/ws/csql/example.org/none?wsdl", 404));
        assertTrue(get("http://127.0.0.1:18080/ws/rest/example.org/orders?xsd", 404).contains("REST"));
        // A raw socket lets the request carry Host: wsbox, and the WSDL address must use that
        // name. Under HTTP/1.0 the server closes the connection after replying, which lets
        // readAllBytes return.
        try (Socket socket = new Socket("127.0.0.1", 18080)) {
            socket.getOutputStream().write("GET /ws/csql/example.org/orders?wsdl HTTP/1.0\r\nHost: wsbox\r\n\r\n".getBytes());
            String named = new String(socket.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            assertTrue(named, named.contains("<soap:address location=\"http://wsbox/ws/csql/example.org/orders\"/>"));
        }
        HttpServletRequest call = (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {HttpServletRequest.class}, (proxy, method, args) ->
                        method.getName().equals("getParameterNames") ? Collections.emptyEnumeration() : null);
        try {
            // The chain's ServletException must come out of doFilter; the test fails if the filter
            // swallows it.
            new WsServerFilter().doFilter(call, null, (request, response) -> {
                throw new ServletException("servlet down");
            });
            fail();
        } catch (ServletException expected) {
        }
    }

    @Test
    public void serverFindsLoadedServicesAndStopsOnUnload() throws Exception {
        WsSoapServer server = host.component(WsSoapServer.class);
        URI ns = URI.create("http://example.org/orders");
        // Services are looked up by namespace URI, which gives the client id orders.
        assertEquals("orders", server.getService(ns).getId());
        server.onEvent(new IndexEvent(IndexEvent.Type.UNLOAD, null));
        try {
            server.getService(ns);
            fail();
        } catch (WsServerException expected) {
        }
        // LOAD brings the service back, which later tests on the same host rely on.
        server.onEvent(new IndexEvent(IndexEvent.Type.LOAD, null));
        assertEquals("orders", server.getService(ns).getId());
    }

    @Test
    public void endpointTakesTheActionFromTheAddressingHeader() throws Exception {
        // With no SOAPAction, the WS-Addressing Action header names the service namespace. The
        // answer echoes the posted order's id W1.
        String answer = post("<a:Action xmlns:a='http://www.w3.org/2005/08/addressing'>http://example.org/orders</a:Action>", 200);
        assertTrue(answer, answer.contains("id=\"W1\""));
    }

    @Test
    public void requestWithNeitherSoapActionNorHeaderGetsAFault() throws Exception {
        // With neither an action nor a header the server answers 500 with a SOAP 1.1 Client fault.
        String answer = post("", 500);
        assertTrue(answer, answer.contains("<faultcode>SOAP-ENV:Client</faultcode>"));
        assertTrue(answer, answer.contains("Service not found"));
    }

    @Test
    public void receiveGivesBackTheOrderLastSent() throws Exception {
        // R-1 sets this order apart from the sample's A-17, so the received id proves that this
        // send was the last.
        String order = request().replace("A-17", "R-1");
        assertEquals(1, host.invoke("send", "orders", order).getData().length);
        Payload response = host.invoke("receive", "orders", null);
        Model model = (Model) response.getData()[0].getContent();
        assertEquals("R-1", values(model, "http://example.org/orders#id"));
        assertEquals(SERVICE, values(model, "http://example.org/ws#url"));
    }

    /** Posts an order to the service with the header's content and no SOAPAction; the answer. */
    static String post(String header, int status) throws Exception {
        // Sends a SOAP 1.1 envelope as text/xml with no SOAPAction header. The header text goes in
        // verbatim, and the body is always an empty order with id W1.
        HttpURLConnection connection = (HttpURLConnection) new URL(SERVICE).openConnection();
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "text/xml");
        connection.getOutputStream().write(("<S:Envelope xmlns:S='http://schemas.xmlsoap.org/soap/envelope/'><S:Header>" + header
                + "</S:Header><S:Body><o:order xmlns:o='http://example.org/orders' id='W1'/></S:Body></S:Envelope>").getBytes());
        return read(connection, status);
    }

    static String get(String url, int status) throws Exception {
        return read((HttpURLConnection) new URL(url).openConnection(), status);
    }

    static String read(HttpURLConnection connection, int status) throws Exception {
        assertEquals(status, connection.getResponseCode());
        // Any status other than 200 is read from getErrorStream, since getInputStream throws for
        // 4xx and 5xx responses.
        try (InputStream in = status == 200 ? connection.getInputStream() : connection.getErrorStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
