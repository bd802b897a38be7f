/*
 * Turns failures of web service calls into RDF error models, using class and property URIs from a
 * properties resource that is loaded when the index fires a LOAD event. onEvent loads or clears
 * that mapping. load parses it into WsErrorProperty keys, and init checks the required keys,
 * setting initialized only when all of them are present. Both public builders refuse to run until
 * then. createError4Exception serializes the request envelope, builds the model through
 * createErrorModel, validates it and wraps it in a Message. createError4WsFaultProperties builds a
 * model from SOAP fault parts. Both hand the finished model to the metainfo manager last.
 */
package com.fenterix.wsrt.core.error;

import com.fenterix.clerk.commons.Util;
import com.fenterix.clerk.conf.WsDeclaredHost;
import com.fenterix.clerk.persistence.api.core.CorePersistenceManager;
import com.fenterix.clerk.psm.api.Index;
import com.fenterix.clerk.psm.api.IndexEvent;
import com.fenterix.clerk.psm.api.IndexListener;
import com.fenterix.clerk.psm.api.PsmUnit;
import com.fenterix.clerk.rdfxml.MapperException;
import com.fenterix.clerk.ws.Message;
import com.fenterix.clerk.ws.WsFaultPropertyEnum;
import com.fenterix.external.services.IDGeneratorService;
import com.fenterix.service.ServiceManager;
import com.fenterix.sw.Model;
import com.fenterix.sw.elements.Element;
import com.fenterix.sw.elements.Literal;
import com.fenterix.sw.elements.URIRef;
import com.fenterix.sw.elements.XSD;
import com.fenterix.sw.mimpl.MemMultiIndexModel;
import com.fenterix.sw.util.IDGenerator;
import com.fenterix.wsrt.core.mapper.MapperUtils;
import com.fenterix.wsrt.core.metainfo.WsMetainfoManager;
import com.fenterix.wsrt.core.util.SOAPUtils;

import java.io.InputStreamReader;
import java.net.NoRouteToHostException;
import java.net.UnknownHostException;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import javax.xml.soap.SOAPMessage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class is responsible for generating semantic error description of
 * errors occurred while accessing a WS.
 * 
 */
public class WsErrorManager implements IndexListener {
	
	private static Logger LOG = LoggerFactory.getLogger(WsErrorManager.class);
		
	/**
	 * Resolved once from the service manager when the class loads; it supplies the new URI that
	 * becomes the subject of each error node.
	 */
	private static IDGenerator ID_GENERATOR = (IDGenerator) ServiceManager.INSTANCE
			.getService(IDGeneratorService.class);
	
	/**
	 * Keys are WsErrorProperty constants, not strings, and values are URI strings; this is null
	 * after unload, so the builders rely on the initialized flag before reading it.
	 */
	private Properties properties;
	
	/**
	 * Set only by init when every required key exists; cleared at the start of load and by unload.
	 */
	private boolean initialized = false;
	
	private static final String PSM_TYPE = "ERROR_PROPERTIES";
	
	private CorePersistenceManager cpm;
	
	private WsMetainfoManager metainfo;
	
	/**
	 * Returns its argument so it can be used inline, and throws IllegalArgumentException rather
	 * than NullPointerException on null.
	 */
	protected static <T> T checkNonNull(T t) {
		if (t == null)
			throw new IllegalArgumentException("Null not allowed");
		else
			return t;
	}
	
	public WsErrorManager(WsMetainfoManager metainfo, CorePersistenceManager cpm) {
		this.metainfo = metainfo;
		this.cpm = cpm;
	}
	
	/**
	 * The else-if chain stops at the first missing key, so only that key is logged and later gaps
	 * show up on a following reload; the properties are returned whether or not they pass. Keys
	 * read later, such as the exception-type individuals, are not checked here.
	 */
	private Properties init(Properties metainfoProperties) {
		checkNonNull(metainfoProperties);

		if (!metainfoProperties.containsKey(WsErrorProperty.WS_CALL_EXCEPTION)) {
			LOG.error("Error at Ws Metainfo Manager intialization: WS_CALL_EXCEPTION");
		} else if (!metainfoProperties
				.containsKey(WsErrorProperty.WS_CALL_EXCEPTION_EXCEPTION)) {
			LOG
					.error("Error at Ws Metainfo Manager intialization: WS_CALL_EXCEPTION_EXCEPTION");
		} else if (!metainfoProperties
				.containsKey(WsErrorProperty.SYS_EXCEPTION)) {
			LOG.error("Error at Ws Metainfo Manager intialization: SYS_EXCEPTION ");
		} else if (!metainfoProperties
				.containsKey(WsErrorProperty.SYS_EXCEPTION_MESSAGE)) {
			LOG
					.error("Error at Ws Metainfo Manager intialization: SYS_EXCEPTION_MESSAGE");
		} else if (!metainfoProperties
				.containsKey(WsErrorProperty.SYS_EXCEPTION_SOURCE)) {
			LOG
					.error("Error at Ws Metainfo Manager intialization: SYS_EXCEPTION_SOURCE");
		} else if (!metainfoProperties
				.containsKey(WsErrorProperty.SYS_EXCEPTION_TYPE_C)) {
			LOG
					.error("Error at Ws Metainfo Manager intialization: SYS_EXCEPTION_TYPE_C");
		} else if (!metainfoProperties
				.containsKey(WsErrorProperty.SYS_EXCEPTION_TYPE_P)) {
			LOG
					.error("Error at Ws Metainfo Manager intialization: SYS_EXCEPTION_TYPE_P");
		} else {
			initialized = true;
		}

		return metainfoProperties;
	}

	/**
	 * Builds a WS call exception node linked to a system exception node that carries a message,
	 * the request source and an exception-type individual. Callers must check initialized first
	 * because properties is read unguarded; every failure inside, including a null
	 * customErrorMessage, surfaces as WsErrorManagerException.
	 */
	private Model createErrorModel(Exception e, String request, String host,
			String url, String customErrorMessage) throws WsErrorManagerException {
		Model rdfmodel = new MemMultiIndexModel();
		try {

			
			// The WS call exception node is typed first, then points to the system exception node
			// through the WS_CALL_EXCEPTION_EXCEPTION property.
			Element pSubjectWsException = ID_GENERATOR.newURIRef();
			rdfmodel.setType(pSubjectWsException, new URIRef((String) properties
					.get(WsErrorProperty.WS_CALL_EXCEPTION)));
			
			Element pSubjectException = ID_GENERATOR.newURIRef();

			rdfmodel.setType(pSubjectException, new URIRef((String) properties
					.get(WsErrorProperty.SYS_EXCEPTION)));

			rdfmodel.add(pSubjectWsException, new URIRef(
					(String) properties
							.get(WsErrorProperty.WS_CALL_EXCEPTION_EXCEPTION)),
					pSubjectException);

			// An empty custom message means the exception's own message is used. A null message
			// becomes the exception's class name.
			if (customErrorMessage.length() == 0) {
				rdfmodel
						.add(
								pSubjectException,
								new URIRef(
										(String) properties
												.get(WsErrorProperty.SYS_EXCEPTION_MESSAGE)),
								new Literal(
										e.getMessage() == null ? e.getClass().getName()
												: e.getMessage(), XSD.STRING));
			} else {
				rdfmodel
						.add(
								pSubjectException,
								new URIRef(
										(String) properties
												.get(WsErrorProperty.SYS_EXCEPTION_MESSAGE)),
								new Literal(customErrorMessage, XSD.STRING));
			}
			rdfmodel
					.add(
							pSubjectException,
							new URIRef(
									(String) properties
											.get(WsErrorProperty.SYS_EXCEPTION_SOURCE)),
							new Literal(request, XSD.STRING));

			// Classification runs only when the message is non-null, and the tests go from most to
			// least specific. For example, a java.net.ConnectException with message "Connection
			// refused" fails the first two tests, but its class string contains "java.net.", so it
			// maps to the network individual.
			URIRef uri = null;
			// here map exceptions to named semantic entities
			// special case for java.net.UnknownHostException

			if (e.getMessage() != null) {
				if (e instanceof UnknownHostException
						|| e.getMessage().contains(
								"java.net.UnknownHostException")) {
					uri = cpm
							.getIndividualRtUriRef((String) properties
							.get(WsErrorProperty.SYS_EXCEPTIONTYPE_IND_UNKNOWNHOST));
				} else if (e instanceof NoRouteToHostException
						|| e.getMessage().contains(
								"java.net.NoRouteToHostException")) {
					uri = cpm.getIndividualRtUriRef((String) properties
							.get(WsErrorProperty.SYS_EXCEPTIONTYPE_IND_UNREACHABLEHOST));
				} else if (e.getClass().toString().contains("java.net.")
						|| e.getMessage().contains("java.net.")) {
					uri = cpm
							.getIndividualRtUriRef((String) properties
							.get(WsErrorProperty.SYS_EXCEPTIONTYPE_IND_NETWORK));
				}
			}

			// Fallback for null messages and for exceptions outside java.net.
			if (uri == null) {
				uri = cpm.getIndividualRtUriRef((String) properties
						.get(WsErrorProperty.SYS_EXCEPTIONTYPE_IND_OTHER));
			}
			
			// The lookup can still give null if the OTHER individual is absent; the
			// NullPointerException thrown here is wrapped by the catch below.
			if (uri == null) {
				throw new NullPointerException("Cannot create error model, Impossible to identify exception's type.");
			}
			LOG.debug("Exception type uriref {}", uri.asURIRef().getURI());
			rdfmodel.add(pSubjectException, new URIRef(
					(String) properties
							.get(WsErrorProperty.SYS_EXCEPTION_TYPE_P)), uri);

			// The model returned by addMetainfo replaces rdfmodel and is what the caller receives.
			rdfmodel = metainfo.addMetainfo(rdfmodel, host, url, new URIRef(
					(String) properties
					.get(WsErrorProperty.WS_CALL_EXCEPTION)));
			return rdfmodel;
		} catch (Exception e1) {
			throw new WsErrorManagerException(e1);
		}
	}
	
	/**
	 * Replaces the persistence manager used for exception-type lookups; the next createErrorModel
	 * call uses it.
	 */
	public void setCpm(CorePersistenceManager cpm) {
		this.cpm = cpm;
	}
	
	/**
	 * Unlike the exception path, a WS call exception node is created here only when a fault code
	 * is present. Without a code, the system exception node stands alone, carrying the request
	 * text and an optional reason.
	 */
	public Model createError4WsFaultProperties(String request, String host,
			String url, Map<WsFaultPropertyEnum, Element> faultProperties)
			throws WsErrorManagerException {
		
		checkNonNull(request);
		checkNonNull(host);
		checkNonNull(url);
		checkNonNull(faultProperties);
		
		if (!initialized) {
			throw new WsErrorManagerException("Could not create error model: manager not initialized properly.");
		}
		
		Model rdfmodel = new MemMultiIndexModel();
		
		try {

			Element pSubjectException = ID_GENERATOR.newURIRef();

			rdfmodel.setType(pSubjectException, new URIRef((String) properties
					.get(WsErrorProperty.SYS_EXCEPTION)));

			Literal faultString;
			URIRef faultCode;

			if (faultProperties
					.containsKey(WsFaultPropertyEnum.Code)) {

				// The code element must be a URI reference; it becomes the exception's type and is
				// itself typed with the exception-type class.
				faultCode = faultProperties.get(
						WsFaultPropertyEnum.Code).asURIRef();
				rdfmodel.setType(faultCode, new URIRef((String) properties
						.get(WsErrorProperty.SYS_EXCEPTION_TYPE_C)));
				rdfmodel.add(pSubjectException, new URIRef((String) properties
						.get(WsErrorProperty.SYS_EXCEPTION_TYPE_P)), faultCode);

				Element pSubjectWsException = ID_GENERATOR.newURIRef();

				
				rdfmodel.setType(pSubjectWsException, new URIRef(
						(String) properties.get(WsErrorProperty.WS_CALL_EXCEPTION)));

				rdfmodel.add(pSubjectWsException, new URIRef(
						(String) properties.get(WsErrorProperty.WS_CALL_EXCEPTION_EXCEPTION)),
						pSubjectException);

			}

			if (faultProperties.containsKey(WsFaultPropertyEnum.Reason)) {
				faultString = faultProperties.get(
						WsFaultPropertyEnum.Reason).asLiteral();
				rdfmodel
						.add(
								pSubjectException,
								new URIRef(
										(String) properties.get(WsErrorProperty.SYS_EXCEPTION_MESSAGE)),
								faultString);
			}
			if (faultProperties
					.containsKey(WsFaultPropertyEnum.Role)) {
				faultProperties.get(WsFaultPropertyEnum.Role)
						.asLiteral();
			}
			rdfmodel
					.add(
							pSubjectException,
							new URIRef(
									(String) properties.get(WsErrorProperty.SYS_EXCEPTION_SOURCE)),
							new Literal(request, XSD.STRING));

			// Metainfo is added last, once the WS call exception node exists to link it to.
			return metainfo.addMetainfo(rdfmodel, host, url, new URIRef(
					(String) properties
					.get(WsErrorProperty.WS_CALL_EXCEPTION)));
		} catch (Exception e) {
			throw new WsErrorManagerException(e);
		}
	}

	/**
	 * The host's id and value are passed on as host and url for metainfo; the empty custom message
	 * makes createErrorModel use the exception's own message.
	 */
	public Message createError4Exception(Exception ex, WsDeclaredHost wdh,
			SOAPMessage requestSoap) throws WsErrorManagerException {
		
		checkNonNull(ex);
		checkNonNull(wdh);
		checkNonNull(requestSoap);
		
		if (!initialized) {
			throw new WsErrorManagerException("Could not create error model: manager not initialized properly.");
		}
		
		LOG.debug("create model for exception {}", ex.getMessage());
		
		// The whole request envelope text is stored as the exception's source literal.
		String rs = SOAPUtils.getSOAPEnvelopeAsString(requestSoap);

		Model err = createErrorModel(ex, rs, wdh.getId(), wdh
				.getValue(), "");

		try {
			// A validation failure aborts the call instead of returning an ill-formed model.
			MapperUtils.validateModel(err);
		} catch (MapperException e) {
			throw new WsErrorManagerException(e);
		}
		
		MapperUtils.logModel("WS exception created model...", err);

		// The Message carries both the string form of the model and the model itself.
		return new Message(err.toString(), err);

	}
	
	/**
	 * Errors from load are logged and swallowed, so a failed LOAD leaves the manager uninitialized
	 * without telling the index; event types other than LOAD and UNLOAD are ignored.
	 */
	public void onEvent(IndexEvent pEvent) {
		try {
			switch (pEvent.getType()) {		
			case UNLOAD:
				unload();
				break;
			case LOAD:
				load(pEvent.getSource());
				break;
			default:
			}
		} catch (Exception e) {
			LOG.error("Error reloading WsMetainfoManager", e);
		}
	}

	private void load(Index index) throws WsErrorManagerException {
		InputStreamReader isr = null;
		try {
			// Only the first unit of this type is read.
			Iterator<PsmUnit> it  = index.getPsmUnitsByType(PSM_TYPE).iterator();
			if (!it.hasNext()) {
				throw new WsErrorManagerException(
						"Cannot load error manager properties psm: compilation did not generate it or not loaded.");
			}
			
			PsmUnit psm = it.next();
			isr = new  InputStreamReader(psm.asStream());
			Properties tmp = new Properties();
			// Properties are replaced before parsing, so a failed load leaves them empty or partly
			// filled, and the manager uninitialized until init accepts them.
			initialized = false;
			properties = new Properties();
			tmp.load(isr);
			for (Object key : tmp.keySet()) {
				// Every key in the file must name a WsErrorProperty constant; valueOf throws on an
				// unknown key, which aborts the load.
				WsErrorProperty property = WsErrorProperty.valueOf((String) key);
				properties.put(property, tmp.get(key));
			}
			init(properties);  
			LOG.debug("WS error manager loaded.");
		} catch (Exception e) {
			throw new WsErrorManagerException(e);
		} finally {
			// Runs even when parsing fails; isr is still null if the failure came before the
			// reader was opened.
			Util.close(isr);
		}
	}
	
	/**
	 * Clearing the properties together with the flag makes the builders fail with
	 * WsErrorManagerException until the next LOAD.
	 */
	private void unload() {
		properties = null;
		initialized = false;
	}
	
}
