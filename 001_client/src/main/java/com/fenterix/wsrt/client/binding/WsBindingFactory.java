package com.fenterix.wsrt.client.binding;

import com.fenterix.clerk.ws.WsBinding;
import com.fenterix.clerk.ws.WsBindingInfo;
import com.fenterix.wsrt.client.binding.soap.Soap11Binding;
import com.fenterix.wsrt.client.binding.soap.Soap12Binding;

/**
 * <p>
 * Create a WSBinding object depending on the binding information provided by
 * the WSBindingInfo.
 * </p>
 * 
 */
public class WsBindingFactory {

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
	 * <p>
	 * Create a WSBinding object according to its type provided by the
	 * WSBindingInfo.
	 * </p>
	 * 
	 * @param info
	 *            Parameter describing a WS-BindingInfo.
	 * @return A WSBinding object.
	 * @throws WsBindingFactoryException
	 *             if the binding type is not supported.
	 * @throws IllegalArgumentException
	 *             if binding info is null.
	 */
	public static WsBinding getWsBinding(final WsBindingInfo info)
			throws WsBindingFactoryException {

		// A null info fails here with IllegalArgumentException before its type is read.
		checkNonNull(info);

		WsBinding bind = null;

		// Each supported type gets its own binding class. A null type makes the switch throw
		// NullPointerException, not WsBindingFactoryException.
		switch (info.getType()) {
		case SOAP11:
			bind = new Soap11Binding(info);
			break;
		case SOAP12:
			bind = new Soap12Binding(info);
			break;
		// Any other type is rejected, and the message names that type.
		default:
			throw new WsBindingFactoryException(
					"Binding type not supported "
							+ info.getType().toString());
		}

		return bind;
	}
}
