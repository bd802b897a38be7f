package com.fenterix.wsrt.client.binding.soap;

import com.fenterix.clerk.ws.WsBindingInfo;

import javax.xml.ws.soap.SOAPBinding;

/**
 * <p>
 * SOAP 1.2 concrete WS binding.
 * </p>
 * 
 * 
 */
public class Soap12Binding extends AbstractSoapBinding {

	/**
	 * 
	 * @param info
	 *            Binding properties
	 * 
	 */
	public Soap12Binding(final WsBindingInfo info) {
		super(info);
	}

	/**
	 * This is SOAP 1.2 over HTTP.
	 */
	@Override
	public String getBindingId() {
		return SOAPBinding.SOAP12HTTP_BINDING;
	}
}
