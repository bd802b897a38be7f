package com.fenterix.wsrt.server.soap;

import static org.junit.Assert.assertEquals;

import com.fenterix.wsrt.core.util.SOAPUtils;

import javax.xml.soap.SOAPMessage;

import org.junit.Test;

public class Soap11EndpointTest {

    @Test
    public void requestWithNeitherSoapActionNorHeaderGetsAFault() throws Exception {
        SOAPMessage answer = new Soap11Endpoint().invoke(SOAPUtils.makeSOAPMessage(
                "<S:Envelope xmlns:S='http://schemas.xmlsoap.org/soap/envelope/'><S:Body><a xmlns='urn:a'/></S:Body></S:Envelope>"));
        assertEquals("No action URI defined", answer.getSOAPBody().getFault().getFaultString());
    }
}
