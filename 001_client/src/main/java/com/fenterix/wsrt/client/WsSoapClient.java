package com.fenterix.wsrt.client;

import com.fenterix.clerk.conf.WsDeclaredHost;
import com.fenterix.clerk.rdfxml.MapperException;
import com.fenterix.clerk.rdfxml.RDFXMLMapperService;
import com.fenterix.clerk.ws.Message;
import com.fenterix.clerk.ws.Payload;
import com.fenterix.clerk.ws.WsBinding;
import com.fenterix.clerk.ws.WsBindingInfo;
import com.fenterix.clerk.ws.WsBindingInfoImpl;
import com.fenterix.clerk.ws.WsBindingType;
import com.fenterix.clerk.ws.WsInvoker;
import com.fenterix.clerk.ws.WsInvokerException;
import com.fenterix.clerk.ws.client.provider.WsProvider;
import com.fenterix.clerk.ws.handler.ReceiveHandler;
import com.fenterix.clerk.ws.handler.SendHandler;
import com.fenterix.clerk.ws.handler.WsHandler;
import com.fenterix.service.ServiceManager;
import com.fenterix.sw.Model;
import com.fenterix.sw.elements.URIRef;
import com.fenterix.wsrt.client.binding.WsBindingFactory;
import com.fenterix.wsrt.client.binding.WsBindingFactoryException;
import com.fenterix.wsrt.client.handler.call.CallHandler;
import com.fenterix.wsrt.client.handler.receive.DefaultReceiveHandler;
import com.fenterix.wsrt.client.handler.send.DefaultSendHandler;
import com.fenterix.wsrt.core.error.WsErrorManager;
import com.fenterix.wsrt.core.error.WsErrorManagerException;
import com.fenterix.wsrt.core.metainfo.WsMetainfoManager;
import com.fenterix.wsrt.core.soap.handler.AbstractSOAPHandler;
import com.fenterix.wsrt.core.util.DomUtils;
import com.fenterix.wsrt.core.util.SOAPUtils;
import com.fenterix.wsrt.core.util.WsUtils;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.xml.namespace.QName;
import javax.xml.soap.MessageFactory;
import javax.xml.soap.SOAPBody;
import javax.xml.soap.SOAPConstants;
import javax.xml.soap.SOAPEnvelope;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPMessage;
import javax.xml.soap.SOAPPart;
import javax.xml.ws.BindingProvider;
import javax.xml.ws.Dispatch;
import javax.xml.ws.Service;
import javax.xml.ws.soap.SOAPBinding;
import javax.xml.ws.soap.SOAPFaultException;

import org.picocontainer.PicoContainer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Node;
import org.zkoss.zk.ui.Executions;

/**
 * <p>
 * Base class which encapsulates a soap web service client using different
 * binding types. It covers common utilities to implement:
 * <ul>
 * <li>A normal call: {@link #call(Payload)}
 * <li>A out/in call: {@link #receive()} and {@link #receive(ReceiveHandler)}
 * </ul>
 * </p>
 * 
 * 
 * <p>
 * Business client has to implement the abstract methods to return the right
 * model root node corresponding it's xml2rdf mappings.
 * </p>
 * 
 * 
 */
public abstract class WsSoapClient implements WsInvoker{

	private static Logger LOG = LoggerFactory.getLogger(WsSoapClient.class);
	private final static RDFXMLMapperService MAPPER = (RDFXMLMapperService) ServiceManager.INSTANCE
			.getService(RDFXMLMapperService.class);

	// dependencies
	private static WsErrorManager ERROR_MANAGER;
	private static WsMetainfoManager METAINFO_MANAGER;

	static {
		// Both managers are looked up from the "pico" container of the web app only when a ZK
		// execution is current while the class loads. Otherwise they stay null until preInvocation
		// finds them during a later call.
		if (ERROR_MANAGER == null && Executions.getCurrent() != null) {
			ERROR_MANAGER = ((PicoContainer) Executions.getCurrent()
					.getDesktop().getWebApp().getAttribute("pico"))
					.getComponent(WsErrorManager.class);
		}
		if (METAINFO_MANAGER == null && Executions.getCurrent() != null) {
			METAINFO_MANAGER = ((PicoContainer) Executions.getCurrent()
					.getDesktop().getWebApp().getAttribute("pico"))
					.getComponent(WsMetainfoManager.class);
		}
	}

	// dynamic parameters
	protected Map<WsBindingType, WsBinding> bindings;

	/**
	 * Full list of declared hosts for the current client.
	 */

	private Collection<WsDeclaredHost> _validHosts;
	private Collection<WsDeclaredHost> _invalidHosts;

	/**
	 * List of endpoints and its dispatches as resulting responses.
	 * 
	 * 
	 */

	private Map<WsDeclaredHost, Dispatch<SOAPMessage>> dispatches;

	// hardcoded parameters
	protected String targetNamespace;
	protected String serviceName;
	protected String endpointName;
	protected String defaultEndpoint;
	protected String[] schemas;
	protected boolean validateRequest;
	protected String soapAction;

	// internal implementation members
	private SOAPMessage requestSoap;
	private Collection<Message> responseData;
	private Collection<Message> responseFaults;
	private Collection<Message> responseExceptions;
	private Map<Dispatch<SOAPMessage>, SOAPMessage> soapResponses;
	private long requestTimeout;
	private TimeUnit requestTimeoutUnit;

	protected WsBindingType defaultBinding;

	// configurable dynamic object handlers
	private CallHandler callHandler = new CallHandler();
	/**
	 * These defaults serve send(Payload) and receive() when no handler is given.
	 */
	private SendHandler sendHandler = new DefaultSendHandler();
	private ReceiveHandler receiveHandler = new DefaultReceiveHandler();

	private WsProvider provider;

	/**
	 * Constructor with binding info mandatory.
	 * 
	 * @param bindingsInfo
	 *            Non null param with binding info
	 */
	public WsSoapClient(Collection<WsBindingInfo> bindingsInfo) {
		// The binding info collection itself must not be null, though it may be empty.
		checkNonNull(bindingsInfo);
		initBindings(bindingsInfo);
	}

	/**
	 * Initialization of the current binding info.
	 * 
	 * @param bindingsInfo
	 */

	private void initBindings(Collection<WsBindingInfo> bindingsInfo) {
		this.bindings = new HashMap<WsBindingType, WsBinding>();

		// A binding the factory cannot build is logged and left out. When two infos share a type,
		// the later one replaces the earlier.
		for (WsBindingInfo bindingInfo : bindingsInfo) {
			try {
				this.bindings.put(bindingInfo.getType(),
						WsBindingFactory.getWsBinding(bindingInfo));
			} catch (WsBindingFactoryException e) {
				LOG.error(e.getMessage(), e);
			}
		}
	}

	/**
	 * Utility method to fast a NPE check at the beginning of the method
	 * 
	 * @param t
	 *            obj to check
	 * @return obj
	 * @throws IllegalArgumentException
	 *             if obj is null
	 */
	protected static <T> T checkNonNull(T t) {
		if (t == null) {
			throw new IllegalArgumentException("Null not allowed");
		}
		return t;
	}

	/**
	 * Function which creates a ready to use dispatch
	 * 
	 * @param bindingType
	 *            Exact binding type.
	 * @param endpointUrl
	 *            Full uri endpoint name
	 * @return Dispatch ready to use for the giving parameters
	 */
	private Dispatch<SOAPMessage> createDispatch(String bindingType,
			String endpointUrl) {

		// Service and port names share targetNamespace, so both must be set before a dispatch is
		// created.
		QName serviceQName = new QName(targetNamespace, serviceName);
		QName portQName = new QName(targetNamespace, endpointName);

		Service service = Service.create(serviceQName);

		service.addPort(portQName, bindingType, endpointUrl);

		Dispatch<SOAPMessage> dispatch = service.createDispatch(portQName,
				SOAPMessage.class, Service.Mode.MESSAGE);

		Map<String, Object> rc = dispatch.getRequestContext();
		// The SOAPAction header is requested only when soapAction is set; otherwise the request
		// context is left untouched.
		if (soapAction != null) {
			rc.put(BindingProvider.SOAPACTION_USE_PROPERTY, Boolean.TRUE);
			rc.put(BindingProvider.SOAPACTION_URI_PROPERTY, soapAction);
		}

		return dispatch;
	}

	/**
	 * Local method to invoke the async method and return issues notified by the
	 * timeout method.
	 * 
	 * @param futureResponse
	 *            Future object as result of calling any invokeAsync method
	 * @return SOAPMessage Once all its handlers as well as the response are
	 *         successfully processed.
	 * @throws WsInvokerException
	 */
	private SOAPMessage waitTimeout(Future futureResponse)
			throws WsInvokerException {

		SOAPMessage response = null;

		long outTime = 0;
		long inTime = System.currentTimeMillis();
		try {
			// Future.get waits at most requestTimeout in requestTimeoutUnit. The timeout starts at
			// 0, so unless setRequestTimeout is called, a call that has not already finished times
			// out straight away.
			response = (SOAPMessage) futureResponse.get(requestTimeout,
					requestTimeoutUnit);
		} catch (Exception e) {
			outTime = System.currentTimeMillis();
			if (e instanceof TimeoutException) {
				long total = outTime - inTime;
				LOG.debug("Used time is {} and timeout {}", total,
						requestTimeout);
			}

			if (futureResponse != null) {
				// Cancelling with interruption stops the pending exchange, so it does not keep
				// running after the caller has given up on it.
				futureResponse.cancel(true);
			}

			// ExecutionException only wraps what the async call threw, so its cause is passed on
			// instead. That keeps the real error at the top of the WsInvokerException.
			if (e instanceof ExecutionException) {
				e = (Exception) e.getCause();
			}
			throw new WsInvokerException(e);
		}

		outTime = System.currentTimeMillis();
		LOG.debug("Invokation time {}", outTime-inTime);
		return response;
	}

	/**
	 * Generate a model resulting of process a given SOAPMessage.
	 * 
	 * @param soapMsg
	 *            SOAP message to be mapped to model
	 * @param addMetainfo
	 *            true if metainfo needs to be added or false otherwise
	 * @param hostName
	 *            Host name from which the request was derivated.
	 * @param hostAddress
	 *            Host address (uri) from which the request was derivated.
	 * @return Model corresponding with the SOAPMessage response
	 * 
	 * @throws WsInvokerException
	 * @throws SOAPException
	 */
	private Model createModel4SOAPMessage(SOAPMessage soapMsg,
			boolean addMetainfo, String hostName, String hostAddress)
			throws WsInvokerException, SOAPException {
		String bodyResponse = SOAPUtils.getSOAPBodyAsString(soapMsg);
		Model modelResponse = null;
		try {
			// Any failure in mapping, metainfo or validation is wrapped, so callers see a single
			// exception type.
			modelResponse = MAPPER
					.getXml2Rdf(getResponseRootElement()).getRdf(bodyResponse);

			URIRef respRoot = getResponseRootElement();
			// Metainfo is added only once the metainfo manager has been resolved; until then
			// responses are mapped without it.
			if (addMetainfo && METAINFO_MANAGER != null) {
				modelResponse = METAINFO_MANAGER.addMetainfo(modelResponse,
						hostName, hostAddress, respRoot);
			}

			// The mapped response must have exactly one root node. Zero or two roots make this
			// host's response an exception instead of data.
			validateModel(modelResponse);
		} catch (Exception e) {
			throw new WsInvokerException(e);
		}

		return modelResponse;
	}

	/**
	 * Method to build all the underlining variables required for every
	 * invocation to several targets.
	 * 
	 * @param pInputData
	 * @param handler
	 * @throws WsInvokerException
	 */

	@SuppressWarnings("unchecked")
	private void preMultiInvocation(Payload pInputData,
			WsHandler<SOAPMessage> handler) throws WsInvokerException {

		// The collectors are instance fields rebuilt for every invocation, so one client instance
		// serves one invocation at a time.
		responseData = new ArrayList<Message>();
		responseFaults = new ArrayList<Message>();
		responseExceptions = new ArrayList<Message>();
		soapResponses = new HashMap<Dispatch<SOAPMessage>, SOAPMessage>();
		// receive passes no payload, so its request is an empty envelope of the default binding.
		if (pInputData != null) {
			createRequest(defaultBinding, pInputData);
		} else {
			try {
				requestSoap = newMessageFactory(defaultBinding).createMessage();
			} catch (SOAPException e) {
				throw new WsInvokerException(e);
			}
		}

		if (handler != null) {
			// The handler is given the valid hosts before any dispatch is invoked.
			handler.setHosts(this._validHosts);
		}

		LOG.debug("XML Request {}", SOAPUtils.getSOAPEnvelopeAsString(requestSoap));
	}

	/**
	 * Method to call before every invocation which allows to catch all the
	 * dynamic stuff and associate it to the dynamic properties of the
	 * dispatched objects.
	 * 
	 * @param dispatch
	 * @param dhost
	 * @return
	 */
	private Dispatch<SOAPMessage> preInvocation(
			Dispatch<SOAPMessage> dispatch, WsDeclaredHost dhost) {
		/*
		 * Lazily resolve the managers from the web app container
		 */
		if (ERROR_MANAGER == null && Executions.getCurrent() != null) {
			ERROR_MANAGER = ((PicoContainer) Executions
					.getCurrent().getDesktop().getWebApp()
					.getAttribute("pico"))
					.getComponent(WsErrorManager.class);
		}
		if (METAINFO_MANAGER == null && Executions.getCurrent() != null) {
			METAINFO_MANAGER = ((PicoContainer) Executions
					.getCurrent().getDesktop().getWebApp()
					.getAttribute("pico"))
					.getComponent(WsMetainfoManager.class);
		}

		return dispatch;
	}

	/**
	 * Method which takes all actions after a dispatch call
	 * 
	 * @param dispatch
	 *            object to dispatch
	 * @param responseSoap
	 *            soap response
	 * @param dhost
	 *            dynamic declared host
	 * 
	 * @return created out model
	 */
	@SuppressWarnings("unchecked")
	private Model postInvocation(Dispatch<SOAPMessage> dispatch,
			SOAPMessage responseSoap, WsDeclaredHost dhost)
			throws WsInvokerException {

		LOG.debug("XML Response {}", SOAPUtils.getSOAPEnvelopeAsString(responseSoap));
		// Responses are keyed by dispatch, and there is one dispatch per host, so each host keeps
		// its own raw response.
		this.soapResponses.put(dispatch, responseSoap);

		Model modelResponse;
		try {
			modelResponse = createModel4SOAPMessage(responseSoap, true,
					dhost.getName(), dhost.getValue());
		} catch (SOAPException e) {
			throw new WsInvokerException(e);
		}

		this.responseData.add(new Message(modelResponse.toString(),
				modelResponse));
		
		return modelResponse;
	}

	/**
	 * After a multi invocation must be called to encapsulate all the results and
	 * execute final processing.
	 * 
	 */
	private Payload postMultiInvocation() {

		// create response payload object
		Payload result = new Payload(
				this.responseData
						.toArray(new Message[this.responseData.size()]),
				this.responseFaults
						.toArray(new Message[this.responseFaults.size()]),
				this.responseExceptions
						.toArray(new Message[this.responseExceptions.size()]));

		// clean up
		this.responseData = null;
		this.responseFaults = null;
		this.responseExceptions = null;
		this.soapResponses = null;
		this.requestSoap = null;

		return result;
	}

	/**
	 * Process an exception to detect faults, exceptions or any exception
	 * provoked by the provider. This response will affect the
	 * responseExceptions member if other exceptions and responseFaults if it is
	 * a soap fault exception and responseData if the resulting model is a
	 * business fault.
	 * 
	 * @param ex
	 *            Exception to process
	 * @param dispatch
	 *            dispatch causing the exception
	 */
	private void processException(WsInvokerException ex,
			Dispatch<SOAPMessage> dispatch, WsDeclaredHost wsDeclaredHost) {
		try {
			Model exceptionModel = null;
			// first delegate process exception to the provider and its copy if
			// required.
			if (this.provider != null) {
				// The provider gets the first chance to turn the exception into a fault message.
				// Whenever it does, that fault becomes the entry for this host and the error
				// manager entry below is skipped.
				SOAPMessage faultMsg = provider.processException(ex,
						requestSoap.getSOAPBody());
				if (faultMsg != null) {
					exceptionModel = createModel4SOAPMessage(faultMsg, true,
							wsDeclaredHost.getName(), wsDeclaredHost.getValue());
					Message errMsg = new Message(exceptionModel.toString(),
							exceptionModel);
					// The provider decides whether its fault counts as a business answer, which
					// goes with the normal data, or as a fault.
					if (provider.faultBusinnessMsg()) {
						this.responseData.add(errMsg);
					} else {
						this.responseFaults.add(errMsg);
					}
				}
			}

			Throwable currentCause;

			Exception currentEx = ex;

			currentCause = currentEx.getCause();

			// iterate until find throwable responsible of ex cause
			while (currentCause.getCause() != null
					&& currentCause != currentCause.getCause()) {
				currentEx = (Exception) currentCause;
				currentCause = currentEx.getCause();
			}

			// a SOAP fault from the host goes to the faults
			if (exceptionModel == null && currentCause instanceof SOAPFaultException) {
				this.responseFaults.add(createFault4Exception(dispatch, wsDeclaredHost,
						(Exception) currentCause, getFaultRootElement()));
			} else if (exceptionModel == null) {
				// they result in exception
				Message exception = ERROR_MANAGER.createError4Exception(
						currentEx, wsDeclaredHost, this.requestSoap);
				this.responseExceptions.add(exception);
			}

		} catch (Exception e) {
			LOG.error("Error at process ws exception", e);
			Message exception = null;
			try {
				exception = ERROR_MANAGER.createError4Exception(e,
						wsDeclaredHost, this.requestSoap);
				this.responseExceptions.add(exception);
			} catch (Exception e1) {
				LOG.error(e1.getMessage(), e1);
			}
		}
	}

	/**
	 * Method which execute a call method with control of the timeout instead of
	 * using timeout support from the client.
	 * 
	 * @param dispatch
	 *            ready to call dispatch
	 * @param request
	 *            request to pass
	 * @return
	 * @throws WsInvokerException
	 */
	@SuppressWarnings("unchecked")
	private SOAPMessage doCallWithTimeout(Dispatch dispatch, SOAPMessage request)
			throws WsInvokerException {
		// The dispatch is invoked asynchronously so that the timeout is enforced here by
		// waitTimeout and not by the web service client.
		Future futureResponse = dispatch.invokeAsync(request, callHandler);
		return waitTimeout(futureResponse);
	}

	@SuppressWarnings("unchecked")
	private SOAPMessage doSendWithTimeout(Dispatch dispatch,
			SOAPMessage request, SendHandler<SOAPMessage> sendHandler)
			throws WsInvokerException {
		Future futureResponse = dispatch.invokeAsync(request, sendHandler);
		return waitTimeout(futureResponse);
	}

	@SuppressWarnings("unchecked")
	private SOAPMessage doReceiveWithTimeout(Dispatch dispatch,
			SOAPMessage request, ReceiveHandler<SOAPMessage> handler) throws WsInvokerException {
		Future futureResponse = dispatch.invokeAsync(request, handler);
		return waitTimeout(futureResponse);
	}

	/**
	 * Method to invoke the web service by invoking different dispatch depending
	 * on their success predicates.
	 * <p>
	 * This method will also take advantage of any webservice
	 * {@link #setProvider(WsProvider) provider} set to the
	 * current client.
	 * </p>
	 * 
	 * @param pInputData
	 *            payload with the information to invoke
	 * @return Payload with the result response making separate categories into
	 *         normal response and fault responses and exceptions.
	 * @throws WsInvokerException
	 *             Only if global issues caused by the client or provider
	 */

	public Payload call(Payload pInputData) throws WsInvokerException {

		preMultiInvocation(pInputData, null);

		// setEndpoints must have run first, because it builds dispatches. Each host is tried on
		// its own, so one failing host does not stop the others.
		for (Entry<WsDeclaredHost, Dispatch<SOAPMessage>> entry : dispatches
				.entrySet()) {
			try {
				LOG.debug("--> Calling to ... {}",entry.getKey().toString());
				// Resolves the managers here as well, for the case where the class was loaded
				// outside a ZK execution.
				Dispatch<SOAPMessage> dispatch = preInvocation(
						entry.getValue(), entry.getKey());
				// send invocation
				SOAPMessage responseSoap = doCallWithTimeout(dispatch,
						requestSoap);
				postInvocation(dispatch, responseSoap, entry.getKey());
			} catch (WsInvokerException ex) {
				processException(ex, entry.getValue(), entry.getKey());
			}
		}

		return postMultiInvocation();

	}

	/** {@inheritDoc} */
	public Payload send(Payload pInputData, SendHandler handler)
			throws WsInvokerException {

		// An explicit handler is required here, since the handler-less variant exists for the
		// default.
		preMultiInvocation(pInputData, checkNonNull(handler));

		for (Entry<WsDeclaredHost, Dispatch<SOAPMessage>> entry : dispatches
				.entrySet()) {
			try {
				Dispatch<SOAPMessage> dispatch = preInvocation(
						entry.getValue(), entry.getKey());
				// send invocation
				SOAPMessage responseSoap = doSendWithTimeout(dispatch,
						requestSoap, handler);

				postInvocation(dispatch, responseSoap, entry.getKey());
			} catch (WsInvokerException ex) {
				processException(ex, entry.getValue(), entry.getKey());
			}
		}

		return postMultiInvocation();
	}

	/** {@inheritDoc} */
	public Payload send(Payload pInputData) throws WsInvokerException {
		
		preMultiInvocation(pInputData, this.sendHandler);

		for (Entry<WsDeclaredHost, Dispatch<SOAPMessage>> entry : dispatches
				.entrySet()) {

			try {
				Dispatch<SOAPMessage> dispatch = preInvocation(
						entry.getValue(), entry.getKey());
				// send invocation
				SOAPMessage responseSoap = doSendWithTimeout(dispatch,
						requestSoap, this.sendHandler);
				postInvocation(dispatch, responseSoap, entry.getKey());
			} catch (WsInvokerException ex) {
				processException(ex, entry.getValue(), entry.getKey());
			}
		}

		return postMultiInvocation();
	}

	/** {@inheritDoc} */
	public Payload receive() throws WsInvokerException {

		preMultiInvocation(null, receiveHandler);

		for (Entry<WsDeclaredHost, Dispatch<SOAPMessage>> entry : dispatches
				.entrySet()) {
			try {
				Dispatch<SOAPMessage> dispatch = preInvocation(
						entry.getValue(), entry.getKey());
				// receive invocation
				SOAPMessage responseSoap = doReceiveWithTimeout(dispatch,
						requestSoap, receiveHandler);
				postInvocation(dispatch, responseSoap, entry.getKey());
			} catch (WsInvokerException ex) {
				processException(ex, entry.getValue(), entry.getKey());
			}
		}
		return postMultiInvocation();
	}

	/** {@inheritDoc} */
	public Payload receive(ReceiveHandler handler) throws WsInvokerException {

		preMultiInvocation(null, checkNonNull(handler));

		for (Entry<WsDeclaredHost, Dispatch<SOAPMessage>> entry : dispatches
				.entrySet()) {
			try {
				Dispatch<SOAPMessage> dispatch = preInvocation(
						entry.getValue(), entry.getKey());
				// receive invocation
				SOAPMessage responseSoap = doReceiveWithTimeout(dispatch,
						requestSoap, handler);
				postInvocation(dispatch, responseSoap, entry.getKey());
			} catch (WsInvokerException ex) {
				processException(ex, entry.getValue(), entry.getKey());
			}
		}

		return postMultiInvocation();
	}

	/**
	 * Creates a fault message corresponding to the given exception.
	 * 
	 * @param dispatch
	 *            dispatch used at the request calling
	 * @param host
	 *            declared host the request was sent to
	 * @param ex
	 *            Exception to translate to a fault model
	 * @throws WsInvokerException
	 *             if any error occurs creating the fault
	 */
	private Message createFault4Exception(Dispatch dispatch,
			WsDeclaredHost host, Exception ex, URIRef faultRootElement)
			throws WsInvokerException {
		Model faultModel = null;
		String requestString = null;

		// Only SOAP faults can be turned into a fault model; any other exception type is rejected.
		if (ex instanceof SOAPFaultException) {
			SOAPFaultException sfe = (SOAPFaultException) ex;

			try {
				// The request is read in place, as the hosts after this one send it too.
				requestString = new String(WsUtils.getInputStream2BResponse(requestSoap)
						.readAllBytes(), StandardCharsets.UTF_8);

				faultModel = SOAPUtils
						.createFault4SoapFault(requestString, host.getId(),
								host.getValue(), sfe.getFault(),
								getSoapVersion(dispatch));
			} catch (Exception e) {
				LOG.error(e.getMessage(), e);
				// When building the fault fails, an error manager entry is returned in its place,
				// and the method throws only if that also fails.
				try {
					return ERROR_MANAGER.createError4Exception(e, host,
							this.requestSoap);
				} catch (WsErrorManagerException e1) {
					throw new WsInvokerException(e1);
				}
			}

			dispatch.getBinding().getBindingID();
			return new Message(faultModel.toString(), faultModel);
		} else {
			throw new WsInvokerException(
					"Cannot create fault from exception class "
							+ ex.getClass().getCanonicalName());
		}
	}

	/**
	 * Checking the binding information from the dispatch we get the related
	 * soap version.
	 * 
	 * @param dispatch
	 * @return
	 * @throws SOAPException
	 */
	private AbstractSOAPHandler.SoapVersion getSoapVersion(Dispatch dispatch) throws SOAPException {
		// Only the SOAP 1.1 and SOAP 1.2 HTTP binding IDs are recognised; any other binding ID is
		// an error.
		if (SOAPBinding.SOAP11HTTP_BINDING.equals(dispatch.getBinding()
				.getBindingID())) {
			return AbstractSOAPHandler.SoapVersion.SOAP11;
		} else if (SOAPBinding.SOAP12HTTP_BINDING.equals(dispatch.getBinding()
				.getBindingID())) {
			return AbstractSOAPHandler.SoapVersion.SOAP12;
		} else {
			throw new SOAPException(
					"Cannot identify soap version for dispatch with binding id "
							+ dispatch.getBinding().getBindingID());
		}
	}

	/**
	 * Validates a initial response model to see if it is worth to generate a
	 * payload to do more validation for business errors.
	 * 
	 * @param model
	 *            model to validate. Cannot be empty
	 * @return always true, if error, exception.
	 * @throws WsInvokerException
	 *             if model could not be generated correctly.
	 */
	private boolean validateModel(Model model) throws WsInvokerException {
		// Example: a response mapped into two root resources fails here even if both are well
		// formed.
		if (model.getRootNodes().size() != 1) {
			throw new WsInvokerException(
					"Response model comes with 0 or more than 1 root nodes");
		}
		return true;
	}

	/**
	 * Builds the soap request from the given payload.
	 * 
	 * @param type
	 *            current type of the binding
	 * @param pInputData
	 *            Payload with the information to invoke. The count of the data
	 *            information has to be 1.
	 * @throws WsInvokerException
	 */
	private void createRequest(WsBindingType type,
			Payload pInputData) throws WsInvokerException {
		// The payload's model is validated before it is mapped into the SOAP body.
		Model requestModel = WsUtils.retrieveModel4Payload(pInputData);

		WsUtils.validateModel(requestModel);

		// first of all create the main request
		this.requestSoap = createSoapRequest(type, requestModel);
	}

	/**
	 * Initialize tha dispatches members as based on the defined bindings and
	 * hosts.
	 * 
	 * @throws WsInvokerException
	 */

	private Map<WsDeclaredHost, Dispatch<SOAPMessage>> createDispatches()
			throws WsInvokerException {

		this.dispatches = new HashMap<WsDeclaredHost, Dispatch<SOAPMessage>>();

		// create dispatches for the defined hosts and the default binding
		if (_validHosts != null && _validHosts.size() > 0) {
			for (WsDeclaredHost dh : _validHosts) {
				// Every host uses the default binding with the host value as endpoint URL. If that
				// binding is unset or failed to build, the host is left out with only a warning,
				// so it never shows up in results.
				if (defaultBinding != null
						&& this.bindings.containsKey(defaultBinding)) {
					WsBinding binding = this.bindings.get(defaultBinding);
					WsBindingInfoImpl impl = new WsBindingInfoImpl();
					impl.setEndpointUrl(dh.getValue());
					Dispatch<SOAPMessage> dispatch = (Dispatch<SOAPMessage>)binding.createDispatch(impl);
					this.dispatches.put(dh, dispatch);
				} else {
					LOG.warn("Cannot create dispatch to type {}",defaultBinding);
				}

			}
		} else {
			LOG.error("No create dispatches becasuse no valid hosts for the invocation.");
		}
			
		return this.dispatches;
	}

	/**
	 * Convert the given model to a SOAP message which can be later used as a
	 * SOAP invocation or request.
	 * 
	 * @param type
	 *            Binding type of the soap message.
	 * @param model
	 *            to process
	 * @return a ready to use soap message to set into the dispatch method
	 *         call(soap).
	 * @throws WsInvokerException
	 */
	private SOAPMessage createSoapRequest(WsBindingType type, Model model)
			throws WsInvokerException {
		try {
			checkNonNull(model);
			SOAPMessage soapRequest = newMessageFactory(type).createMessage();
			SOAPPart part = soapRequest.getSOAPPart();
			SOAPEnvelope env = part.getEnvelope();
			SOAPBody body = env.getBody();
			// map the model into the soap body
			MAPPER.getRdf2Xml(this.getRequestRootElement()).getXML(model, body);

			// call request provider for aditional preprocessing
			if (this.provider != null) {
				// The provider may return a different message, and the one it returns is the
				// request that is sent.
				soapRequest = this.provider.processRequest(soapRequest);
				LOG.debug("After provider request processing... {}", SOAPUtils.getSOAPEnvelopeAsString(soapRequest));
			}

			return soapRequest;
		} catch (Exception e) {
			throw new WsInvokerException(e);
		}
	}

	/**
	 * Message factory of the binding's SOAP version.
	 */
	private static MessageFactory newMessageFactory(WsBindingType type) throws SOAPException {
		return MessageFactory.newInstance(type == WsBindingType.SOAP12 ? SOAPConstants.SOAP_1_2_PROTOCOL
				: SOAPConstants.SOAP_1_1_PROTOCOL);
	}

	/** {@inheritDoc} */
	public void setEndpoints(Collection validDH, Collection invalidDH)
			throws WsInvokerException {
		// Each call replaces the previous dispatch map entirely.
		this._validHosts = validDH;
		this._invalidHosts = invalidDH;
		createDispatches();
	}


	/**
	 * Get's the default endpoint for the web service
	 * 
	 * @return endpoint
	 */
	public String getDefaultEndpoint() {
		if (defaultEndpoint == null) {
			// Taken from the default binding the first time and then cached, so a binding change
			// later does not alter it.
			defaultEndpoint = bindings.get(defaultBinding).getEndpointName();
		}
		return defaultEndpoint;
	}

	/**
	 * Creates a payload from the given string interpreting it as a XML string
	 * representing a model.
	 * 
	 * @param requestXML
	 *            xml data
	 * @return payload which can be process by ws invoker and client.
	 * @deprecated mapping using utility method to extract it from the entire
	 *             soap message
	 */
	@Deprecated
	public Payload createPayloadRequest4XML(String requestXML) {
		Model request;
		try {
			request = MAPPER.getXml2Rdf(this.getRequestRootElement())
					.getRdf(requestXML);
			Message m = new Message(request.toString(), request);
			// The payload carries exactly one data message. On a mapping error the method returns
			// null.
			return new Payload(Collections.singletonList(m).toArray(
					new Message[1]));
		} catch (MapperException e) {
			LOG.error(e.getMessage(), e);
		}
		return null;
	}

	/**
	 * To get the xml response from the given payload.
	 * 
	 * @param responsePayload
	 *            Any valid data generated by the web service invoker
	 * @return XML response
	 * 
	 * @deprecated mapping using utility method to extract it from the entire
	 *             soap message
	 */
	@Deprecated
	public String createXMLResponse4Payload(Payload responsePayload) {
		// Only the first data message is used, so the payload must carry at least one.
		Model model = (Model) responsePayload.getData()[0].getContent();

		SOAPMessage soapMessage = SOAPUtils.newSOAPMessage();
		Node node = null;
		try {
			node = MAPPER.getRdf2Xml(this.getResponseRootElement()).getXML(
					model, soapMessage.getSOAPBody());
		} catch (Exception e) {
			LOG.error(e.getMessage(), e);
			return null;
		}

		return DomUtils.transformDom2XMLString(node.getOwnerDocument());
	}

	/**
	 * Response root element has to be implemented by the children
	 * implementation to return the link for a well known model root element.
	 * 
	 * @return root element for the implemented response method.
	 */
	public abstract URIRef getResponseRootElement();

	/**
	 * Request root element has to be implemented by the children
	 * implementation to return the link for a well known model root element.
	 * 
	 * @return root element for the implemented request method.
	 */

	public abstract URIRef getRequestRootElement();

	/**
	 * 
	 * Root element for the possible fault node which comes as error. This is
	 * generic for all basic faults. The difficulty comes when this Fault
	 * element comes with several nodes under it.
	 * 
	 * @return root element for the fault model.
	 */

	public abstract URIRef getFaultRootElement();

	/**
	 * Identifier of the current client
	 * 
	 * @return
	 */
	public abstract String getId();

	/**
	 * Global request timeout to be used by the client.
	 * 
	 * @param timeout
	 *            to be use
	 */
	public void setRequestTimeout(long timeout) {
		this.requestTimeout = timeout;
	}

	/**
	 * Global request timeout unit to be used by the client.
	 * 
	 * @param timeoutUnit
	 */

	public void setRequestTimeoutUnit(TimeUnit timeoutUnit) {
		this.requestTimeoutUnit = timeoutUnit;
	}

	public void setDefaultBinding(WsBindingType btype) {
		// A null default binding is rejected here, so createDispatches only meets null when this
		// setter was never called.
		this.defaultBinding = checkNonNull(btype);
	}

	public void setProvider(WsProvider provider) {
		// A provider cannot be removed by setting null once it has been set.
		this.provider = checkNonNull(provider);
	}

}
