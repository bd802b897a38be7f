/*
 * Handles SOAP 1.1 faults: createConcreteSoapFault writes the Reason, Code and optional Actor
 * entries of a fault-property map into a SAAJ fault, and getWsFaultProperties reads them back into
 * such a map. validate only rejects null and accepts every other message.
 */
package com.fenterix.wsrt.core.soap.handler;

import com.fenterix.clerk.ws.WsFaultPropertyEnum;
import com.fenterix.sw.elements.Element;
import com.fenterix.sw.elements.Literal;
import com.fenterix.sw.elements.URIRef;
import com.fenterix.sw.elements.XSD;

import java.util.HashMap;
import java.util.Map;

import javax.xml.namespace.QName;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPFault;
import javax.xml.soap.SOAPMessage;

public class SOAP11Handler extends AbstractSOAPHandler {

    public enum SOAP11FaultProperty {
    }
    
    @Override
    public SoapVersion getVersion() {
        return SoapVersion.SOAP11;
    }

    @Override
    public boolean validate(SOAPMessage source) {
        checkNonNull(source);
        return true;
    }

    @Override
    protected SOAPFault createConcreteSoapFault(SOAPFault soapFault,
            Map<WsFaultPropertyEnum, Element> faultprops)
            throws SOAPException {


        checkNonNull(faultprops);
        
        // Reason is checked before Code, so a map lacking both reports the missing fault string.
        if (faultprops.containsKey(WsFaultPropertyEnum.Reason)) {
            Literal faultString = faultprops
                    .get(WsFaultPropertyEnum.Reason).asLiteral();
            soapFault.setFaultString(faultString.getValue());
        } else {
            throw new SOAPException(
                    "Fault string element is mandatory in Soap Fault 1.1");
        }
        if (faultprops.containsKey(WsFaultPropertyEnum.Code)) {
            URIRef faultCode = faultprops
                    .get(WsFaultPropertyEnum.Code).asURIRef();
            // Only the code's local name is kept, placed in the SOAP 1.1 envelope namespace
            // whatever namespace the URIRef had.
            soapFault.setFaultCode(new QName(getVersion().getNs(), faultCode.getLocalName()));
        } else {
            throw new SOAPException(
                    "Fault code element is mandatory in Soap Fault 1.1");
        }
        if (faultprops.containsKey(WsFaultPropertyEnum.Actor)) {
            Literal actor = faultprops.get(WsFaultPropertyEnum.Actor).asLiteral();
            if (actor != null) {
                soapFault.setFaultActor(actor.getValue());
            }
        }
        return soapFault;
    }

    @Override
    protected Map<WsFaultPropertyEnum, Element> getWsFaultProperties(SOAPFault fault)
            throws SOAPException {
        Map<WsFaultPropertyEnum, Element> faultprops = new HashMap<>();
        String faultCode = fault.getFaultCode();
        if (faultCode == null) {
            throw new SOAPException(
                    "Fault code element is mandatory in Soap Fault 1.1");
        } else {
            // Here Code is checked before the fault string, the reverse of the order used when
            // writing.
            faultprops.put(WsFaultPropertyEnum.Code, getUriRef4Code(faultCode));
        }
        String reason = fault.getFaultString();
        if (reason == null) {
            throw new SOAPException(
                    "Fault reason element is mandatory in Soap Fault 1.1");
        } else {
            faultprops.put(WsFaultPropertyEnum.Reason, new Literal(reason, XSD.STRING));
        }
        // Actor is optional and enters the map only when the fault has one.
        String actor = fault.getFaultActor();
        if (actor != null) {
            faultprops.put(WsFaultPropertyEnum.Actor, new Literal(actor, XSD.STRING));
        }
        return faultprops;
    }

    /**
     * A prefixed code such as "soapenv:Server" has its colon at index 7, so substring(8) gives
     * "Server". A code with no colon gives indexOf -1 and is kept whole.
     */
    @Override
    protected URIRef getUriRef4Code(String code) {
        // The code's local part in the envelope namespace of this SOAP version
        return new URIRef(getVersion().getNs(), code.substring(code.indexOf(':') + 1));
    }
}
