/*
 * Checks, for every WsBindingType value, the dispatch built through WsBindingFactory. Its binding
 * ID must match the SOAP version. Its request context must carry the SOAP action and the endpoint
 * URL of the host passed to createDispatch, not the URL held in the binding info.
 */
package com.fenterix.wsrt.client.binding;

import static org.junit.Assert.assertEquals;

import com.fenterix.clerk.ws.WsBindingInfoImpl;
import com.fenterix.clerk.ws.WsBindingType;

import javax.xml.ws.BindingProvider;
import javax.xml.ws.Dispatch;
import javax.xml.ws.soap.SOAPBinding;

import org.junit.Test;

public class WsBindingFactoryTest {

    @Test
    public void eachSoapVersionGetsItsBindingAndDispatchesTakeTheGivenUrl() throws Exception {
        for (WsBindingType type : WsBindingType.values()) {
            WsBindingInfoImpl info = new WsBindingInfoImpl(type, "urn:o", "OrdersService", "orders", "http://127.0.0.1:1/a", "urn:o");
            // The binding info names URL /a and this host names /b, so the assertion on the
            // endpoint address shows which of the two wins.
            WsBindingInfoImpl host = new WsBindingInfoImpl();
            host.setEndpointUrl("http://127.0.0.1:1/b");
            Dispatch<?> dispatch = WsBindingFactory.getWsBinding(info).createDispatch(host);
            // Every value other than SOAP11 is expected to give the SOAP 1.2 binding ID.
            assertEquals(type == WsBindingType.SOAP11 ? SOAPBinding.SOAP11HTTP_BINDING : SOAPBinding.SOAP12HTTP_BINDING,
                    dispatch.getBinding().getBindingID());
            assertEquals("http://127.0.0.1:1/b", dispatch.getRequestContext().get(BindingProvider.ENDPOINT_ADDRESS_PROPERTY));
            assertEquals("urn:o", dispatch.getRequestContext().get(BindingProvider.SOAPACTION_URI_PROPERTY));
        }
    }
}
