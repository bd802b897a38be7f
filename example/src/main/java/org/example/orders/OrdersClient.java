package org.example.orders;

import com.fenterix.clerk.ws.WsBindingInfo;
import com.fenterix.clerk.ws.WsBindingInfoImpl;
import com.fenterix.clerk.ws.WsBindingType;
import com.fenterix.sw.elements.URIRef;
import com.fenterix.wsrt.client.WsSoapClient;

import java.util.List;

/**
 * The client the host's compiler makes for the "orders" service: its bindings (the service namespace
 * is the SOAPAction; the port is named after the declared host "orders") and its root classes.
 */
public class OrdersClient extends WsSoapClient {

    static final String NS = "http://example.org/orders";

    public OrdersClient() {
        super(List.<WsBindingInfo>of(binding(WsBindingType.SOAP11), binding(WsBindingType.SOAP12)));
        defaultBinding = WsBindingType.SOAP11;
    }

    private static WsBindingInfo binding(WsBindingType type) {
        return new WsBindingInfoImpl(type, NS, "OrdersService", "orders", null, NS);
    }

    @Override
    public URIRef getRequestRootElement() {
        return OrderXml2Rdf.ORDER;
    }

    @Override
    public URIRef getResponseRootElement() {
        return OrderXml2Rdf.ORDER;
    }

    @Override
    public URIRef getFaultRootElement() {
        return new URIRef(OrderXml2Rdf.RDF_NS, "OrderFault");
    }

    @Override
    public String getId() {
        return "orders";
    }
}
