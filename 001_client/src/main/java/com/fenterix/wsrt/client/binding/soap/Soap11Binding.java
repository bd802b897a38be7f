package com.fenterix.wsrt.client.binding.soap;

import com.fenterix.clerk.ws.WsBindingInfo;

import javax.xml.ws.soap.SOAPBinding;

/**
 * <p>
 * SOAP 1.1 concrete WS binding.
 * </p>
 * 
 * 
 */
public class Soap11Binding extends AbstractSoapBinding {

	/**
	 * 
	 * @param info
	 *            Binding properties
	 * 
	 */
	public Soap11Binding(final WsBindingInfo info) {
		super(info);
	}

	/**
	 * This is SOAP 1.1 over HTTP. AbstractSoapBinding registers every port with this ID.
	 */
	@Override
	public String getBindingId() {
		return SOAPBinding.SOAP11HTTP_BINDING;
	}
}
