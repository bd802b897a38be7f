/*
 * Receives raw SOAP 1.1 messages as a JAX-WS provider, works out the action URI and hands the
 * message to a WsProxyServer, turning its answer or any failure into a SOAP message. The action
 * comes from the SOAPAction property of the message context, or from the first WS-Addressing
 * Action header when that fails. The proxy is either set by startAsEndpoint or looked up on the
 * first invoke from the container stored in the web application, so invoke needs either that call
 * or an injected WebServiceContext.
 */
package com.fenterix.wsrt.server.soap;

import com.fenterix.clerk.ws.WsFaultPropertyEnum;
import com.fenterix.clerk.ws.server.WsEndpoint;
import com.fenterix.clerk.ws.server.WsProxyServer;
import com.fenterix.clerk.ws.server.WsServerException;
import com.fenterix.clerk.ws.server.module.WsServerModule;
import com.fenterix.clerk.ws.server.request.WsRequest;
import com.fenterix.clerk.ws.server.request.WsRequestImpl;
import com.fenterix.clerk.ws.server.response.WsResponse;
import com.fenterix.sw.elements.Element;
import com.fenterix.wsrt.core.util.SOAPUtils;
import com.fenterix.wsrt.core.util.WsUtils;

import java.io.InputStream;
import java.net.URI;
import java.util.Collection;
import java.util.Map;

import javax.annotation.Resource;
import javax.servlet.ServletContext;
import javax.xml.soap.SOAPMessage;
import javax.xml.ws.BindingProvider;
import javax.xml.ws.BindingType;
import javax.xml.ws.Endpoint;
import javax.xml.ws.Service;
import javax.xml.ws.ServiceMode;
import javax.xml.ws.WebServiceContext;
import javax.xml.ws.WebServiceProvider;
import javax.xml.ws.handler.MessageContext;
import javax.xml.ws.soap.SOAPBinding;

import org.picocontainer.MutablePicoContainer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.NodeList;
import org.zkoss.zk.ui.WebApp;
import org.zkoss.zk.ui.http.WebManager;

@WebServiceProvider
@ServiceMode(value = Service.Mode.MESSAGE)
@BindingType(value = SOAPBinding.SOAP11HTTP_BINDING)
public class Soap11Endpoint implements WsEndpoint<SOAPMessage> {

  private static Logger LOG = LoggerFactory.getLogger(Soap11Endpoint.class);

  /**
   * Value of a SOAPAction that is only an empty pair of quotes; prepareActionURI rejects it so
   * that the header fallback is tried instead.
   */
  private static final String EMPTY_ACTION = "\"\"";

  /**
   * Injected by the JAX-WS runtime; invoke reads the SOAPAction from it and initProxyServer reads
   * the servlet context from it.
   */
  @Resource
  WebServiceContext context;
  /**
   * Null until invoke resolves it lazily through initProxyServer or startAsEndpoint sets it
   * directly.
   */
  private WsProxyServer proxy;

  protected static <T> T checkNonNull(final T t) {
    if (t == null) {
      throw new IllegalArgumentException("Null not allowed");
    }
    return t;
  }

  @Override
  public WsRequest createRequest(URI action, InputStream is) {
    checkNonNull(is);
    return new WsRequestImpl(action, is);
  }

  @Override
  public WsResponse createResponse(WsRequest request) throws WsServerException {
    return null;
  }

  @Override
  public WsResponse createResponseFault(WsRequest request, Map<WsFaultPropertyEnum, Element> faultProps) throws WsServerException {
    return null;
  }

  @Override
  public SOAPMessage invoke(SOAPMessage source) {
    checkNonNull(source);
    if (proxy == null) {
      initProxyServer();
    }
    LOG.debug("Received message: {}", SOAPUtils.getSOAPEnvelopeAsString(source));

    URI actionURI = null;
    String actionString = null;

    try {
      // Any exception in this block, including a missing, empty-quoted or unparsable SOAPAction,
      // moves control to the header fallback below.
      actionString = (String) context.getMessageContext().get(BindingProvider.SOAPACTION_URI_PROPERTY);
      actionURI = new URI(prepareActionURI(actionString));
    } catch (Exception e) {
      // Fall back to the WS-Addressing Action header
      NodeList nl = null;
      try {
        nl = source.getSOAPHeader().getElementsByTagNameNS("http://www.w3.org/2005/08/addressing", "Action");
        // Only the first Action element is used. With none, actionURI stays null, and the request
        // without an action then fails below and is answered with a fault.
        if (nl.getLength() > 0) {
          actionString = nl.item(0).getTextContent();
          actionURI = new URI(prepareActionURI(actionString));
        }
      } catch (Exception e1) {
        LOG.error(e1.getMessage());
        return SOAPUtils.createFault("No action URI defined");
      }
    }

    WsRequest request;
    try {
      // The message is turned into an input stream for the request; the proxy then resolves the
      // service from the request's namespace and SOAPUtils wraps the module's response.
      request = createRequest(actionURI, WsUtils.getInputStream2BResponse(source));
      WsResponse response = proxy.doRequest(request);
      return SOAPUtils.createResponse(response);
    } catch (Exception e) {
      LOG.error(e.getMessage(), e);
      // Any failure while building or dispatching the request is answered with a fault that
      // carries its reason.
      return SOAPUtils.createFault(e.toString());
    }
  }

  /**
   * Goes from the servlet context to the ZK WebManager attribute, its WebApp and the pico
   * container stored under "pico", and takes the WsProxyServer component from it; without an
   * injected context, proxy is left unchanged.
   */
  private void initProxyServer() {
    if (context != null) {
      ServletContext servletContext = (ServletContext) context.getMessageContext().get(MessageContext.SERVLET_CONTEXT);
      WebManager wm = (WebManager) servletContext.getAttribute("javax.zkoss.zk.ui.WebManager");
      WebApp wa = wm.getWebApp();
      MutablePicoContainer pico = (MutablePicoContainer) wa.getAttribute("pico");
      proxy = pico.getComponent(WsProxyServer.class);
    }
  }

  private Collection<WsServerModule> resolveModules(URI wsaction) {
    return null;
  }

  /**
   * Strips every double quote, so a SOAPAction of "urn:a:b" with its quotes becomes urn:a:b; the
   * value made of just two quotes is rejected with an exception so that the caller falls back to
   * another source.
   */
  private String prepareActionURI(String actionString) throws Exception {
    if (actionString.equals(EMPTY_ACTION)) {
      throw new Exception("Invalid action");
    }
    return (actionString != null) ? actionString.replace("\"", "") : null;
  }

  @Deprecated
  public void startAsEndpoint(String address, WsSoapServer server) {
    this.proxy = checkNonNull(server);
    Endpoint endpoint = Endpoint.create(SOAPBinding.SOAP11HTTP_BINDING, this);
    endpoint.publish(checkNonNull(address));
  }
}
