/*
 * Handles SOAP 1.2 faults with the same map entries as the 1.1 handler, plus optional Role and
 * Node and no Actor. Writing requires Code and Reason to be present and to convert to a non-null
 * URIRef and Literal. Reading requires the fault to have a code and a reason string. validate
 * returns false for every message.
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

public class SOAP12Handler extends AbstractSOAPHandler {

    @Override
    public SoapVersion getVersion() {
        return SoapVersion.SOAP12;
    }

    @Override
    public boolean validate(SOAPMessage source) {
        return false;
    }

    @Override
    protected SOAPFault createConcreteSoapFault(SOAPFault soapFault,
            Map<WsFaultPropertyEnum, Element> faultprops)
            throws SOAPException {
        
        // Code is checked before Reason, so a map lacking both reports the missing code.
        if (faultprops.containsKey(WsFaultPropertyEnum.Code)) {
            URIRef faultCode = faultprops
                    .get(WsFaultPropertyEnum.Code).asURIRef();
            if (faultCode != null) {
                // The local name is put in the SOAP 1.2 envelope namespace, so the result does not
                // depend on the URIRef's own namespace.
                soapFault.setFaultCode(new QName(getVersion().getNs(), faultCode.getLocalName()));
            } else {
                throw new SOAPException(
                        "Fault code element is mandatory in Soap Fault 1.2");
            }
        } else {
            throw new SOAPException(
                    "Fault code element is mandatory in Soap Fault 1.2");
        }
        if (faultprops.containsKey(WsFaultPropertyEnum.Reason)) {
            Literal reason = faultprops
                    .get(WsFaultPropertyEnum.Reason).asLiteral();
            if (reason != null) {
                soapFault.setFaultString(reason.getValue());
            } else {
                throw new SOAPException(
                        "Fault reason element is mandatory in Soap Fault 1.2");
            }
        } else {
            throw new SOAPException(
                    "Fault reason element is mandatory in Soap Fault 1.2");
        }
        // Role and Node are optional and are skipped when absent or not convertible to a literal;
        // SAAJ supports both only on SOAP 1.2 faults.
        if (faultprops.containsKey(WsFaultPropertyEnum.Role)) {
            Literal role = faultprops.get(WsFaultPropertyEnum.Role).asLiteral();
            if (role != null) {
                soapFault.setFaultRole(role.getValue());
            }
        }
        if (faultprops.containsKey(WsFaultPropertyEnum.Node)) {
            Literal node = faultprops.get(WsFaultPropertyEnum.Node).asLiteral();
            if (node != null) {
                soapFault.setFaultNode(node.getValue());
            }
        }
        return soapFault;
    }

    @Override
    protected Map<WsFaultPropertyEnum, Element> getWsFaultProperties(SOAPFault fault)
            throws SOAPException {
        Map<WsFaultPropertyEnum, Element> faultprops = new HashMap<>();
        // Code is read before Reason, the same order as when writing, and both are mandatory.
        String faultCode = fault.getFaultCode();
        if (faultCode != null) {
            faultprops.put(WsFaultPropertyEnum.Code, getUriRef4Code(faultCode));
        } else {
            throw new SOAPException(
                    "Fault code element is mandatory in Soap Fault 1.2");
        }
        String reason = fault.getFaultString();
        if (reason != null) {
            faultprops.put(WsFaultPropertyEnum.Reason, new Literal(reason, XSD.STRING));
        } else {
            throw new SOAPException(
                    "Fault reason element is mandatory in Soap Fault 1.2");
        }
        // Role and Node enter the map only when the fault carries them, so the map holds two to
        // four entries.
        String role = fault.getFaultRole();
        if (role != null) {
            faultprops.put(WsFaultPropertyEnum.Role, new Literal(role, XSD.STRING));
        }
        String node = fault.getFaultNode();
        if (node != null) {
            faultprops.put(WsFaultPropertyEnum.Node, new Literal(node, XSD.STRING));
        }
        return faultprops;
    }

    /**
     * For "env:Receiver" the colon is at index 3, so substring(4) gives "Receiver". The namespace
     * gains a trailing '/', unlike the 1.1 handler's plain namespace.
     */
    @Override
    protected URIRef getUriRef4Code(String code) {
        // The code's local part under the envelope namespace of this SOAP version, after a '/'
        return new URIRef(getVersion().getNs() + "/", code.substring(code.indexOf(':') + 1));
    }

}
