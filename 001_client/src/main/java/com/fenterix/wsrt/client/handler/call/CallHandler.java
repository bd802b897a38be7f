package com.fenterix.wsrt.client.handler.call;

import javax.xml.soap.SOAPMessage;
import javax.xml.ws.AsyncHandler;
import javax.xml.ws.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>
 * This class keeps the response and logs any error while retrieving it.
 * </p>
 * 
 * 
 */
public class CallHandler implements AsyncHandler<SOAPMessage> {

	private static Logger LOG = LoggerFactory.getLogger(CallHandler.class);

	/**
	 * This stays null until a completed call succeeds.
	 */
	private SOAPMessage response;

	@Override
	public void handleResponse(final Response<SOAPMessage> res) {

		if (res.isDone()) {
			// A failed get is logged and leaves the earlier response in place.
			try {
				response = res.get();
			} catch (Exception ex) {
				LOG.error(ex.getMessage(), ex);
			}
		}
	}

}
