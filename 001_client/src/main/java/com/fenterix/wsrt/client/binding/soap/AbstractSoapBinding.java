package com.fenterix.wsrt.client.binding.soap;

import com.fenterix.clerk.ws.WsBinding;
import com.fenterix.clerk.ws.WsBindingInfo;
import com.fenterix.clerk.ws.WsBindingType;

import java.util.Map;

import javax.xml.namespace.QName;
import javax.xml.soap.SOAPMessage;
import javax.xml.ws.BindingProvider;
import javax.xml.ws.Dispatch;
import javax.xml.ws.Service;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>
 * Abstract class for SOAP WS bindings.
 * </p>
 * 
 * 
 */
public abstract class AbstractSoapBinding implements WsBinding {

	private WsBindingInfo info;

	private static Logger LOG = LoggerFactory.getLogger(AbstractSoapBinding.class);

	/**
	 * <p>
	 * Checks that the given parameter is not null.
	 * </p>
	 * 
	 * 
	 * @param <T>
	 *            The type of the parameter
	 * @param obj
	 *            The parameter to check
	 * @return obj
	 * @throws IllegalArgumentException
	 *             if obj is null.
	 */
	protected static <T> T checkNonNull(final T obj) {
		if (obj == null) {
			throw new IllegalArgumentException("Null not allowed");
		}
		return obj;
	}

	/**
	 * 
	 * @param bindingInfo
	 *            Binding properties, must not be null.
	 * 
	 */
	public AbstractSoapBinding(final WsBindingInfo bindingInfo) {
		// Rejecting null here lets every other method read info without checking it.
		info = checkNonNull(bindingInfo);
	}

	public Dispatch createDispatch() {

		LOG.debug("--> Create dispatch");
		
		QName serviceQName = new QName(info.getTargetNs(), info.getServiceName());
		QName portQName = new QName(info.getTargetNs(), info.getEndpointName());

		Service service = Service.create(serviceQName);
		// The subclass binding ID decides the SOAP version of the port. A new Service is built on
		// every call, so no dispatch is shared.
		service.addPort(portQName, getBindingId(), info.getEndpointUrl());

		// In MESSAGE mode the caller supplies and receives the whole SOAP envelope, not only the
		// body payload.
		Dispatch<SOAPMessage> dispatch = service.createDispatch(portQName,
				SOAPMessage.class, Service.Mode.MESSAGE);
		
		LOG.debug("--> Dispatch to endpoint {}", info.getEndpointUrl());

		// Set the SOAPAction URI.
		Map<String, Object> rc = dispatch.getRequestContext();
		// SOAPAction is sent only when info has one. The URI is used only while the use flag is
		// true.
		if (info.hasActionUri()) {
			rc.put(BindingProvider.SOAPACTION_USE_PROPERTY, Boolean.TRUE);
			rc.put(BindingProvider.SOAPACTION_URI_PROPERTY, info.getActionUri());
		}
		
		LOG.debug("<-- Create dispatch");

		return dispatch;
	}

	/**
	 * Each value of info2 replaces the one from info only when it is present. For example, an
	 * info2 holding only an endpoint URL dispatches to that URL, with the namespace, service and
	 * port names taken from info.
	 */
	@Override
	public Dispatch createDispatch(final WsBindingInfo info2) {

		String tns;
		String serviceName;
		String endpointName;
		String endpointUrl;

		if (info2.hasTargetNs()) {
			tns = info2.getTargetNs();
		} else {
			tns = info.getTargetNs();
		}

		if (info2.hasServiceName()) {
			serviceName = info2.getServiceName();
		} else {
			serviceName = info.getServiceName();
		}

		if (info2.hasEndpointName()) {
			endpointName = info2.getEndpointName();
		} else {
			endpointName = info.getEndpointName();
		}

		if (info2.hasEndpointUrl()) {
			endpointUrl = info2.getEndpointUrl();
		} else {
			endpointUrl = info.getEndpointUrl();
		}

		QName serviceQName = new QName(tns, serviceName);
		QName portQName = new QName(tns, endpointName);

		Service service = Service.create(serviceQName);
		service.addPort(portQName, getBindingId(), endpointUrl);

		Dispatch<SOAPMessage> dispatch = service.createDispatch(portQName,
				SOAPMessage.class, Service.Mode.MESSAGE);

		// Set the SOAPAction URI.
		Map<String, Object> rc = dispatch.getRequestContext();

		String actionUri;
		// Unlike the other fields, the fallback action is tested for null rather than with
		// hasActionUri. A null action sets no SOAPAction.
		if (info2.hasActionUri()) {
			actionUri = info2.getActionUri();
		} else {
			actionUri = info.getActionUri();
		}

		if (actionUri != null) {
			rc.put(BindingProvider.SOAPACTION_USE_PROPERTY, Boolean.TRUE);
			rc.put(BindingProvider.SOAPACTION_URI_PROPERTY, actionUri);
		}

		return dispatch;
	}

	public WsBindingType getType() {
		return info.getType();
	}

	/**
	 * 
	 * @return the binding ID to be use when creating a new SOAP binding.
	 */
	public abstract String getBindingId();

	/**
	 * 
	 * @return the name of the binding endpoint.
	 */
	@Override
	public String getEndpointName() {
		return info.getEndpointName();
	}
}
