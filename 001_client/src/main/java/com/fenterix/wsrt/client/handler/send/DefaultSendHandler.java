package com.fenterix.wsrt.client.handler.send;

import com.fenterix.clerk.conf.WsDeclaredHost;
import com.fenterix.clerk.ws.handler.SendHandler;
import com.fenterix.clerk.ws.handler.WsHandlerListener;
import com.fenterix.wsrt.core.util.SOAPUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPMessage;
import javax.xml.ws.BindingProvider;
import javax.xml.ws.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>
 * This send handler waits for the send responses and notifies the observers
 * when no host remains to be called.
 * </p>
 * 
 * 
 */


public class DefaultSendHandler<T> implements SendHandler<T> {

	private static Logger LOG = LoggerFactory
			.getLogger(DefaultSendHandler.class);

	/* The service name associated to this send handler. */
	private String service;

	/* The observers of this handler. */
	private List<WsHandlerListener> listeners;

	/* List of responses from hosts. */
	private Map<WsDeclaredHost, String> responses;

	/* List of hosts to call. */
	private Map<String, WsDeclaredHost> hosts2invoke;

	/* Failed calls among the hosts to call. */
	private int failures;

	/**
	 * <p>
	 * Default constructor.
	 * </p>
	 */
	public DefaultSendHandler() {
		listeners = new ArrayList<WsHandlerListener>();
		responses = new HashMap<WsDeclaredHost, String>();
	}

	/**
	 * <p>
	 * Constructor. The service must be not null.
	 * </p>
	 * 
	 */
	public DefaultSendHandler(final String s) {
		// A null service name is rejected here, while the default constructor leaves it null.
		service = checkNonNull(s);
		listeners = new ArrayList<WsHandlerListener>();
		responses = new HashMap<WsDeclaredHost, String>();

	}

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
	 * Process the send response and notify the observers when everything has
	 * got an answer.
	 * </p>
	 */
	@Override
	public void handleResponse(final Response<T> res) {

		LOG.debug("--> default send callback");

		// Failures from get or from any listener are only logged. A throwing listener keeps later
		// listeners from being called.
		try {
			if (res.isDone()) {
				processResponse(res);
			} else if (res.isCancelled()) {
				LOG.warn("Send has been cancelled");
			}

			// Notification happens only once every host has answered or failed. If setHosts was
			// never called, hosts2invoke is null, and the exception is logged below with no
			// notification.
			if (readyToNotify()) {
				// The failed hosts are taken off with their count.
				hosts2invoke.clear();
				failures = 0;
				for (WsHandlerListener l : listeners) {
					l.notifyWsResponse(service, responses);
				}
			}
		} catch (Exception ex) {
			LOG.error(ex.getMessage(), ex);
		}
	}

	private void processResponse(final Response<T> res)
			throws InterruptedException, ExecutionException, SOAPException {

		// The host is found by the endpoint URL the response carries and is taken off the hosts to
		// call. A failed call carries no context to find its host by, so it is only counted: the
		// hosts left when the count reaches their number are the failed ones.
		if (res.getContext() == null) {
			failures++;
			return;
		}
		WsDeclaredHost host = hosts2invoke.remove(res.getContext().get(
				BindingProvider.ENDPOINT_ADDRESS_PROPERTY));
		responses.put(host, SOAPUtils
				.getSOAPEnvelopeAsString((SOAPMessage) res.get()));
	}

	private boolean readyToNotify() {
		return hosts2invoke.size() == failures;
	}

	public void addHandlerListener(final WsHandlerListener l) {
		// Duplicates are allowed, so the same listener can be notified more than once.
		listeners.add(l);
	}

	public void removeHandlerListener(final WsHandlerListener l) {
		listeners.remove(l);
	}

	/**
	 * Adds the given hosts to the hosts to call, keyed by their value.
	 */
	@Override
	public void setHosts(final Collection<WsDeclaredHost> endpoints) {
		// The map is built lazily and never reset, so repeated calls accumulate hosts.
		if (hosts2invoke == null) {
			hosts2invoke = new HashMap<String, WsDeclaredHost>();
		}

		for (WsDeclaredHost host : endpoints) {
			// Hosts with equal values share one key, and the last one wins.
			hosts2invoke.put(host.getValue(), host);
		}
	}

	/**
	 * @return the service
	 */
	public String getService() {
		return service;
	}

	/**
	 * @param service
	 *            the service to set
	 */
	public void setService(String service) {
		this.service = service;
	}
}
