/*
 * Tests SOAPUtils round trips between text and SOAP messages, where bodies come back re-serialised
 * with double-quoted attributes. It also covers responses built from a supplier of the module's
 * answer stream, which give a fault for null and a WsServerException for non-XML, and body
 * validation against XSD files from the example project.
 */
package com.fenterix.wsrt.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.fenterix.clerk.ws.WsFaultPropertyEnum;
import com.fenterix.clerk.ws.server.WsServerException;
import com.fenterix.sw.elements.Literal;
import com.fenterix.wsrt.core.util.SOAPUtils;

import java.io.ByteArrayInputStream;
import java.util.List;

import javax.xml.soap.SOAPMessage;

import org.junit.Test;

/** SOAP message utilities: messages from text, bodies as text, responses and body validation. */
public class SOAPUtilsTest {

    /**
     * A SOAP 1.1 envelope, written with single-quoted attributes.
     */
    static final String ENVELOPE = "<S:Envelope xmlns:S='http://schemas.xmlsoap.org/soap/envelope/'><S:Body>"
            + "<o:order xmlns:o='urn:o'><o:qty>2</o:qty></o:order></S:Body></S:Envelope>";

    @Test
    public void messagesAreMadeFromTextAndReadBackAsText() throws Exception {
        SOAPMessage parsed = SOAPUtils.makeSOAPMessage(ENVELOPE);
        assertTrue(SOAPUtils.getSOAPEnvelopeAsString(parsed).contains("<o:qty>2</o:qty>"));
        SOAPMessage wrapped = SOAPUtils.createSOAPMessage4Body("<o:order xmlns:o='urn:o'><o:qty>2</o:qty></o:order>");
        // The single quotes of the input come back as double quotes, and the SOAP envelope around
        // the body is left out.
        assertEquals("<o:order xmlns:o=\"urn:o\"><o:qty>2</o:qty></o:order>", SOAPUtils.getSOAPBodyAsString(wrapped));
        // the body keeps its content: a second read gives the same
        assertEquals("<o:order xmlns:o=\"urn:o\"><o:qty>2</o:qty></o:order>", SOAPUtils.getSOAPBodyAsString(wrapped));
    }

    @Test
    public void responsesWrapTheModuleAnswerOrFailWithFaultProperties() throws Exception {
        // The answer stream's root element becomes the first child of the response body.
        SOAPMessage response = SOAPUtils.createResponse(() -> new ByteArrayInputStream("<r xmlns='urn:r'>ok</r>".getBytes()));
        assertEquals("ok", response.getSOAPBody().getFirstChild().getTextContent());
        // A null supplier gives a message with a fault in its body, not an exception.
        assertNotNull(SOAPUtils.createResponse(null).getSOAPBody().getFault());
        try {
            SOAPUtils.createResponse(() -> new ByteArrayInputStream("not xml".getBytes()));
            fail();
        } catch (WsServerException e) {
            // Text that is not XML fails with WsServerException, whose properties carry a Reason
            // literal.
            assertNotNull(((Literal) e.getProps().get(WsFaultPropertyEnum.Reason)).getValue());
        }
        SOAPMessage fault = SOAPUtils.createFault("No action URI defined");
        assertEquals("No action URI defined", fault.getSOAPBody().getFault().getFaultString());
    }

    @Test
    public void bodiesAreValidatedAgainstTheServicesXsdFiles() throws Exception {
        // Relative to the working directory, so the test expects to run from a folder beside
        // example.
        String xsd = "../example/project/deploy/ws/server/soap/resources/xsd/";
        List<String> schemas = List.of(xsd + "commons/commons-persistence.xsd", xsd + "example.org/orders/orders.vm");
        String order = "<o:order xmlns:o='http://example.org/orders'><o:customer>ACME</o:customer>"
                + "<o:quantity>3</o:quantity><o:item><o:sku>X1</o:sku></o:item></o:order>";
        assertTrue(SOAPUtils.validateBody(SOAPUtils.createSOAPMessage4Body(order).getSOAPBody(), schemas));
        // A non-numeric quantity makes the body invalid. The result is false, not an exception.
        assertFalse(SOAPUtils.validateBody(SOAPUtils.createSOAPMessage4Body(order.replace(">3<", ">abc<")).getSOAPBody(), schemas));
    }
}
