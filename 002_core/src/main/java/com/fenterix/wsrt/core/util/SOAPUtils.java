package com.fenterix.wsrt.core.util;

import com.fenterix.clerk.ws.WsFaultPropertyEnum;
import com.fenterix.clerk.ws.server.WsServerException;
import com.fenterix.clerk.ws.server.response.WsResponse;
import com.fenterix.sw.Model;
import com.fenterix.sw.elements.Element;
import com.fenterix.sw.elements.Literal;
import com.fenterix.sw.elements.URIRef;
import com.fenterix.sw.elements.XSD;
import com.fenterix.wsrt.core.soap.handler.AbstractSOAPHandler;
import com.fenterix.wsrt.core.soap.handler.SOAP11Handler;
import com.fenterix.wsrt.core.soap.handler.SOAP12Handler;
import com.fenterix.wsrt.core.xml.XMLUtils;

import java.io.InputStream;
import java.io.StringReader;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.soap.MessageFactory;
import javax.xml.soap.SOAPBody;
import javax.xml.soap.SOAPConstants;
import javax.xml.soap.SOAPEnvelope;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPFactory;
import javax.xml.soap.SOAPFault;
import javax.xml.soap.SOAPHeader;
import javax.xml.soap.SOAPHeaderElement;
import javax.xml.soap.SOAPMessage;
import javax.xml.soap.SOAPPart;
import javax.xml.transform.stream.StreamSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * Static helpers for building, reading and validating SAAJ SOAP messages. The shared factories mf
 * and sf are created once, when the class loads.
 */
public class SOAPUtils {

    private static Logger LOG = LoggerFactory.getLogger(SOAPUtils.class);
    private static MessageFactory mf;
    private static SOAPFactory sf;

    static {
        // If either factory fails to initialise, the error is only logged and the field stays
        // null. Methods that use mf then fail when they reach it, each in its own way.
        try {
            mf = MessageFactory.newInstance();
            sf = SOAPFactory.newInstance();
        } catch (Exception e) {
            LOG.error(e.getMessage(), e);
        }
    }

    @Deprecated
    public static SOAPMessage createFault(SOAPException e) {
        return null;
    }

    /**
     * Returns a SOAP 1.1 message whose body holds a Client fault with the given reason, or null
     * after logging a SOAPException.
     */
    @Deprecated
    public static SOAPMessage createFault(String string) {
        try {
            SOAPMessage message = mf.createMessage();
            message.getSOAPBody().addFault(new QName(SOAPConstants.URI_NS_SOAP_1_1_ENVELOPE, "Client"), string);
            message.saveChanges();
            return message;
        } catch (SOAPException e) {
            LOG.error(e.getMessage(), e);
        }
        return null;
    }

    /**
     * Replaces the SOAP part with the given XML text, using a fresh MessageFactory rather than mf.
     * On failure the error is logged and the result is null.
     */
    public static SOAPMessage makeSOAPMessage(String msg) {
        SOAPMessage message = null;
        try {
            MessageFactory factory = MessageFactory.newInstance();
            message = factory.createMessage();
            message.getSOAPPart().setContent(new StreamSource(new StringReader(msg)));
            message.saveChanges();
        } catch (Exception e) {
            LOG.error(e.getMessage(), e);
            return null;
        }
        return message;
    }

    private void showHeaders(SOAPMessage message) throws SOAPException {
        SOAPHeader header = message.getSOAPHeader();
        Iterator<SOAPHeaderElement> allHeaders = header.examineAllHeaderElements();
        while (allHeaders.hasNext()) {
            SOAPHeaderElement headerElement = allHeaders.next();
            QName headerName = headerElement.getElementQName();
            if (LOG.isDebugEnabled()) {
                LOG.debug("Header name={}", headerName.getLocalPart());
                LOG.debug("Actor={}", headerElement.getActor());
            }
        }
    }

    public static String getSOAPEnvelopeAsString(SOAPMessage msg) {
        checkNonNull(msg);
        Document soapMessageDoc = null;
        try {
            soapMessageDoc = msg.getSOAPPart().getEnvelope().getOwnerDocument();
        } catch (SOAPException e) {
            LOG.error(e.getMessage(), e);
            return null;
        }
        return DomUtils.transformDom2XMLString(soapMessageDoc);
    }

    /**
     * extractContentAsDocument moves the body's single child into a new document, and a copy of it
     * is put back in msg, so the body keeps its content. SAAJ throws when the body does not hold
     * exactly one element, and an empty document is then serialised instead.
     */
    public static String getSOAPBodyAsString(SOAPMessage msg) {
        checkNonNull(msg);
        Document bodyDoc = null;

        try {
            bodyDoc = msg.getSOAPBody().extractContentAsDocument();
            msg.getSOAPBody().addDocument((Document) bodyDoc.cloneNode(true));
        } catch (SOAPException e) {
            LOG.error(e.getMessage(), e);
            LOG.debug("Creating empty document");
            bodyDoc = DomUtils.createNewDocument();
        }
        return DomUtils.transformDom2XMLString(bodyDoc);

    }

    /**
     * Only the first child of the parsed string is copied. A leading comment or processing
     * instruction would be taken in place of the root element. On failure the error is logged and
     * null is returned.
     */
    public static SOAPMessage createSOAPMessage4Body(String body) {
        SOAPMessage message = null;
        try {
            message = mf.createMessage();
            SOAPBody soapbody = message.getSOAPBody();
            Document docBody = DomUtils.createNewDocument4String(body);
            LOG.debug("Before {}", DomUtils.transformDom2XMLString(docBody));
            if (docBody.hasChildNodes()) {
                //here we import the node so we can pass cross-document children
                //otherwise it will throw an exception..
                Node el = soapbody.getOwnerDocument().importNode(docBody.getFirstChild(), true);
                soapbody.appendChild(el);
            }

            message.saveChanges();
        } catch (Exception e) {
            LOG.error(e.getMessage(), e);
            return null;
        }
        return message;

    }

    /**
     * Parses namespace-aware with external entities off. Any error is logged and null is returned.
     * The caller keeps ownership of the stream, which is not closed here.
     */
    public static Document createDom4InputSource(InputStream iss) {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            // do not resolve external entities
            factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            DocumentBuilder builder = factory.newDocumentBuilder();
            InputSource is = new InputSource(iss);
            return builder.parse(is);
        } catch (Exception e) {
            LOG.error(e.getMessage(), e);
        }
        return null;
    }

    /**
     * A null response or stream yields a body holding an empty SOAP fault. Any exception,
     * including the one raised when createDom4InputSource returns null, becomes a
     * WsServerException whose Code is an empty URI and whose Reason is the exception message.
     */
    public static SOAPMessage createResponse(WsResponse response) throws WsServerException {
        SOAPMessage soapResponse = null;
        try {
            soapResponse = mf.createMessage();
            if (response != null && response.getResponse() != null) {
                Document responseDocument = createDom4InputSource(response.getResponse());
                SOAPPart soapPart = soapResponse.getSOAPPart();
                SOAPEnvelope env = soapPart.getEnvelope();
                SOAPBody body = env.getBody();
                Document bodyDom = body.getOwnerDocument();
                // With strict checking off, the DOM may skip some error tests while the response
                // tree is imported and appended below.
                bodyDom.setStrictErrorChecking(false);
                Node el = bodyDom.importNode(responseDocument.getFirstChild(), true);
                body.appendChild(el);
                // The stream is closed once the import has succeeded, and on the exception path
                // below.
                response.getResponse().close();
            } else {
                soapResponse.getSOAPBody().addFault();
            }
            soapResponse.saveChanges();

            LOG.debug("Returning response.");
            return soapResponse;
        } catch (Exception e) {
            LOG.error(e.getMessage(), e);
            try {
                response.getResponse().close();
            } catch (Exception closing) {
                // no response stream to close
            }
            Map<WsFaultPropertyEnum, Element> props =  new HashMap<WsFaultPropertyEnum, Element>();
            props.put(WsFaultPropertyEnum.Code, new URIRef(""));
            props.put(WsFaultPropertyEnum.Reason, new Literal(e.getMessage(), XSD.STRING));
            final WsServerException ex = new WsServerException(e);
            ex.setProps(props);
            throw ex;
        }
    }

    /**
     * Returns null after logging a SOAPException. If mf was never initialised, this throws a
     * NullPointerException instead.
     */
    public static SOAPMessage newSOAPMessage() {
        try {
            return mf.createMessage();
        } catch (SOAPException e) {
            LOG.error(e.getMessage(), e);
        }
        return null;
    }

    /**
     * Every argument must be non-null. Each SOAP version is handled by a new handler instance.
     */
    public static Model createFault4SoapFault(String source, String host, String url, SOAPFault fault,
            AbstractSOAPHandler.SoapVersion version) throws SOAPException {
        checkNonNull(source);
        checkNonNull(host);
        checkNonNull(url);
        checkNonNull(fault);
        checkNonNull(version);

        if (version == AbstractSOAPHandler.SoapVersion.SOAP11) {
            return new SOAP11Handler().createModelFault(source, host, url, fault);
        } else if (version == AbstractSOAPHandler.SoapVersion.SOAP12) {
            return new SOAP12Handler().createModelFault(source, host, url, fault);
        } else {
            // Reached for any version other than SOAP11 and SOAP12.
            throw new SOAPException("Cannot identify soap version.");
        }
    }

    /**
     * Throws IllegalArgumentException rather than NullPointerException. It returns its argument so
     * it can be used inline.
     */
    protected static <T> T checkNonNull(T t) {
        if (t == null) {
            throw new IllegalArgumentException("Null not allowed");
        }
        return t;
    }

    /**
     * The body's first element, its content, is validated as the document. Any failure, including
     * in serialising it, is rethrown as SOAPException. A false result therefore comes only from
     * the validator itself.
     */
    public static boolean validateBody(SOAPBody body, Collection<String> schemas) throws SOAPException {
        checkNonNull(body);
        try {
            return XMLUtils.validateXSD(DomUtils.nodeToInputStream(body.getElementsByTagName("*").item(0)), schemas);
        } catch (Exception e) {
            LOG.error(e.getMessage(), e);
            throw new SOAPException(e);
        }

    }
}
