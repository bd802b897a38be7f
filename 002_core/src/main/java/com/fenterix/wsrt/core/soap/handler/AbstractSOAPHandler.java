/*
 * Base for the SOAP version handlers, converting between fault-property maps and SOAP fault
 * messages. createSoapFault builds an empty fault for the subclass's protocol and lets
 * createConcreteSoapFault fill it. createModelFault goes the other way: it reads a fault through
 * getWsFaultProperties and hands the map to the error manager, which turns it into a model.
 */
package com.fenterix.wsrt.core.soap.handler;

import com.fenterix.clerk.ws.WsFaultPropertyEnum;
import com.fenterix.sw.Model;
import com.fenterix.sw.elements.Element;
import com.fenterix.sw.elements.URIRef;
import com.fenterix.wsrt.core.error.WsErrorManager;
import com.fenterix.wsrt.core.error.WsErrorManagerException;

import java.util.Map;

import javax.xml.soap.MessageFactory;
import javax.xml.soap.SOAPConstants;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPFactory;
import javax.xml.soap.SOAPFault;
import javax.xml.soap.SOAPMessage;

import org.picocontainer.PicoContainer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.zkoss.zk.ui.Executions;

public abstract class AbstractSOAPHandler {

    private static Logger LOG;

    /**
     * Looked up when the class loads, from the PicoContainer stored in the web app attribute
     * "pico" of the current ZK execution, so the class must first be loaded while an execution is
     * current.
     */
    private static WsErrorManager ERROR_MANAGER = ((PicoContainer) Executions
            .getCurrent().getDesktop().getWebApp().getAttribute("pico"))
            .getComponent(WsErrorManager.class);

    public static final String SOAPACTION = "SOAPAction";

    /**
     * Each constant carries the envelope namespace URI of its SOAP version, which the handlers use
     * to qualify fault codes.
     */
    public enum SoapVersion {
        SOAP11(SOAPConstants.URI_NS_SOAP_1_1_ENVELOPE),
        SOAP12(SOAPConstants.URI_NS_SOAP_1_2_ENVELOPE);

        private String ns;

        SoapVersion(String ns) {
            this.ns = ns;
        }

        String getNs() {
            return ns;
        }
    }

    static {
        try {
            LOG = LoggerFactory.getLogger(AbstractSOAPHandler.class);
            mf = MessageFactory.newInstance();
            sf = SOAPFactory.newInstance();

        } catch (Exception e) {
            LOG.error(e.getMessage(), e);
        }

    }

    /**
     * Declared after the static block and without initializers, so the values that block assigns
     * are kept; an initializer here would run after the block and overwrite them.
     */
    private static MessageFactory mf;
    private static SOAPFactory sf;

    public abstract SoapVersion getVersion();

    public abstract boolean validate(SOAPMessage source);

    protected static <T> T checkNonNull(T t) {
        if (t == null)
            throw new IllegalArgumentException("Null not allowed");
        return t;
    }

    public SOAPMessage createSoapFault(Map<WsFaultPropertyEnum, Element> faultprops)
            throws SOAPException {

        checkNonNull(faultprops);
        
        // A local factory that shadows the static one and follows the subclass's SOAP version.
        MessageFactory mf = MessageFactory.newInstance(getVersion() == SoapVersion.SOAP11 ? SOAPConstants.SOAP_1_1_PROTOCOL
                : SOAPConstants.SOAP_1_2_PROTOCOL);
        SOAPFactory.newInstance();
        SOAPMessage soapResponse = mf.createMessage();
        SOAPFault soapFault = soapResponse.getSOAPBody().addFault();

        // Fill the soap fault from the fault properties
        soapFault = createConcreteSoapFault(soapFault, faultprops);

        soapResponse.saveChanges();
        return soapResponse;
    }

    public Model createModelFault(String request, String host, String url,
            SOAPFault fault) throws SOAPException {
        try {
            Map<WsFaultPropertyEnum, Element> faultProperties = getWsFaultProperties(fault);
            return ERROR_MANAGER.createError4WsFaultProperties(request,
                    host, url, faultProperties);
        } catch (WsErrorManagerException e) {
            throw new SOAPException(e);
        }
    }

    protected abstract Map<WsFaultPropertyEnum, Element> getWsFaultProperties(
            SOAPFault fault) throws SOAPException;
    
    protected abstract SOAPFault createConcreteSoapFault(
            SOAPFault soapFault, Map<WsFaultPropertyEnum, Element> faultprops)
            throws SOAPException;

    /**
     * Maps a fault code string, such as "env:Server", to a URI reference whose local name
     * createConcreteSoapFault writes back in the envelope namespace.
     */
    protected abstract URIRef getUriRef4Code(String code);
}
