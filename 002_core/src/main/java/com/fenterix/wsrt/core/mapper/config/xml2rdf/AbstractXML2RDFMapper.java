package com.fenterix.wsrt.core.mapper.config.xml2rdf;

import com.fenterix.clerk.rdfxml.ConfigurableXML2RDFMapper;
import com.fenterix.clerk.rdfxml.MapperException;
import com.fenterix.clerk.rdfxml.MapperMode;
import com.fenterix.external.services.IDGeneratorService;
import com.fenterix.service.ServiceManager;
import com.fenterix.sw.Model;
import com.fenterix.sw.dt.DatatypeMappings;
import com.fenterix.sw.elements.BasicTriple;
import com.fenterix.sw.elements.Element;
import com.fenterix.sw.elements.Literal;
import com.fenterix.sw.elements.RDF;
import com.fenterix.sw.elements.Triple;
import com.fenterix.sw.elements.URIRef;
import com.fenterix.sw.elements.XSD;
import com.fenterix.sw.mimpl.MemMultiIndexModel;
import com.fenterix.wsrt.core.mapper.MapperUtils;
import com.fenterix.wsrt.core.mapper.XsdUtils;
import com.fenterix.wsrt.core.mapper.config.MappingElement;
import com.fenterix.wsrt.core.mapper.config.MappingElementResult;
import com.fenterix.wsrt.core.mapper.config.MappingError;
import com.fenterix.wsrt.core.mapper.config.MappingErrorType;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Configurable xml to rdf mapper
 * 
 */
public abstract class AbstractXML2RDFMapper implements ConfigurableXML2RDFMapper {

	public static enum Properties {
		ATTRIBUTE, CARDINALITY, ELEMENTS, INDICATOR, LITERAL, NILLABLE, ORDER_ELEMENT, ORDER_POSITIONS, RANGE, ROOT_ELEMENT, RT2XML, TARGETNS, XML2RT
	}

	private static final IDGeneratorService IDS = (IDGeneratorService) ServiceManager.INSTANCE
			.getService(IDGeneratorService.class);

	private static Logger LOG = LoggerFactory.getLogger(AbstractXML2RDFMapper.class);

	/**
	 * Instance creation constant
	 */
	protected final static URIRef NEW_INSTANCE = new URIRef("http://resource.vendor.example#", "newInstance");

	/**
	 * Returns its argument so the check can be used inline, as in isParseable.
	 */
	protected static <T> T checkNonNull(T t) {
		if (t == null) {
			throw new IllegalArgumentException("Null not allowed");
		}
		return t;
	}

	/**
	 * RDF Literal type
	 */
	private Map<URIRef, URIRef> literalType;

	/**
	 * Nillable elements
	 */
	private HashMap<URIRef, Boolean> nillableMap;

	/**
	 * Order elements
	 */
	private Map<URIRef, URIRef> orderElementMap;

	/**
	 * Order positions
	 */
	private Map<URIRef, URIRef> orderPositionMap;

	/**
	 * Attributes fields
	 */
	private HashMap<URIRef, Boolean> attributes;

	/**
	 * Range of Order Elemements
	 */
	private Map<URIRef, URIRef> rangeMap;

	/**
	 * Root element
	 */
	private URIRef rootElement;

	/**
	 * Root element wrapper
	 */
	private MappingElement rootMappingElement;

	/**
	 * RDF to XML MAP
	 */
	private Map<URIRef, URIRef> rt2xmlMap;

	/**
	 * Sons map
	 */
	private Map<URIRef, List<URIRef>> sonsMap = null;

	/**
	 * XML to RDF MAP
	 */
	private Map<URIRef, URIRef> xml2rtMap;

	/**
	 * Targetnamespace
	 */
	private String targetNS;

	/**
	 * Processed mapping elements
	 */
	private Stack<MappingElement> processedElementStack;

	/**
	 * Wrong elements stack
	 */
	private Stack<MappingElement> wrongElements;

	protected Stack<MappingElement> elementStack;

	private HashMap<MappingElement, Integer> positions;

	private HashMap<MappingElement, Integer> currentSonIndex;

	/**
	 * Mapper interface to xml
	 */
	private XMLStreamReader streamReader;

	/**
	 * Rdf model
	 */
	protected MemMultiIndexModel rdfmodel;

	/**
	 * Initializes the mapper with current properties.
	 */
	@SuppressWarnings("unchecked")
	public void init() {
		Map<AbstractXML2RDFMapper.Properties, Object> mapperProperties = getProperties();
		// Set target namespace
		if (mapperProperties.containsKey(Properties.TARGETNS)) {
			targetNS = (String) mapperProperties.get(Properties.TARGETNS);
		}

		// Set order elements ranges
		if (mapperProperties.containsKey(Properties.RANGE)) {
			rangeMap = (Map<URIRef, URIRef>) mapperProperties.get(Properties.RANGE);
		}

		// Set order elements positions
		if (mapperProperties.containsKey(Properties.ORDER_POSITIONS)) {
			orderPositionMap = (Map<URIRef, URIRef>) mapperProperties.get(Properties.ORDER_POSITIONS);
		}
		// Set order elements
		if (mapperProperties.containsKey(Properties.ORDER_ELEMENT)) {
			orderElementMap = (Map<URIRef, URIRef>) mapperProperties.get(Properties.ORDER_ELEMENT);
		}

		// Set literal types
		if (mapperProperties.containsKey(Properties.LITERAL)) {
			literalType = (Map<URIRef, URIRef>) mapperProperties.get(Properties.LITERAL);
		}

		// Set nillables
		if (mapperProperties.containsKey(Properties.NILLABLE)) {
			nillableMap = (HashMap<URIRef, Boolean>) mapperProperties.get(Properties.NILLABLE);
		}

		// Set attributes
		if (mapperProperties.containsKey(Properties.ATTRIBUTE)) {
			attributes = (HashMap<URIRef, Boolean>) mapperProperties.get(Properties.ATTRIBUTE);
		}

		// Set xsd family sons
		if (mapperProperties.containsKey(Properties.ELEMENTS)) {
			// The outer map is read-only; the son lists inside it are the configured lists.
			sonsMap = Collections.unmodifiableMap((Map<URIRef, List<URIRef>>) mapperProperties
					.get(Properties.ELEMENTS));
		}

		Map<URIRef, List<URIRef>> sons = (Map<URIRef, List<URIRef>>) mapperProperties
				.get(Properties.ELEMENTS);
		final URIRef choicetype = new URIRef(
				"http://xsdbes/xsd/output2/output_header_xsd#CABOUTType_cABOUTTypeChoiceType");
		if (sons.containsKey(choicetype)) {
		}
		// Set rt2xml map
		if (mapperProperties.containsKey(Properties.RT2XML)) {
			rt2xmlMap = (Map<URIRef, URIRef>) mapperProperties.get(Properties.RT2XML);
		}

		// Set xml2rt map
		if (mapperProperties.containsKey(Properties.XML2RT)) {
			xml2rtMap = (Map<URIRef, URIRef>) mapperProperties.get(Properties.XML2RT);
		}

		// Set root element
		if (mapperProperties.containsKey(Properties.ROOT_ELEMENT)) {
			rootElement = (URIRef) mapperProperties.get(Properties.ROOT_ELEMENT);
			// The root's parent is set to itself; doStartElementMapping tests getParent() ==
			// element to recognise the root, so the root must keep this self-link.
			rootMappingElement = new MappingElement(rootElement, rt2xmlMap.get(rootElement), rootMappingElement);
			rootMappingElement.setParent(rootMappingElement);
		}
	}

	/**
	 * Creates a rdf instance in mapper rdf model for rdf class element and
	 * updates mapping element instance. If element is OP creates instance for
	 * any OP range.
	 * 
	 * @param rdfmodel
	 * @param element
	 * @return
	 * @throws MapperException
	 */

	private Triple createRdfInstance4MappingElement(Model rdfmodel, MappingElement element) throws MapperException {
		Triple instanceTriple = null;
		// maintain elements stack
		elementStack.push(element);

		if (isOP(element)) {
			URIRef newCurrentConstant = getOPRange(element);
			instanceTriple = newInstanceTriple(newCurrentConstant);
			// update instance
			URIRef elementInstance = (URIRef) instanceTriple.getSubject();
			if (rdfmodel.add(instanceTriple)) {
				// update instance in processing stack
				element.setInstance(elementInstance);

				// create OP link between parent and current
				Triple optriple = new BasicTriple(elementStack.peek().getParent().getInstance(), element.getRdf(),
						elementInstance);
				if (!rdfmodel.add(optriple)) {
					// optional
				}
			}

			// Create order position property
			if (hasOrder(element)) {

				// create position if does not exist
				// check if exists previous occurrences based on order position
				if (!positions.containsKey(element)) {
					positions.put(element, 0);

				}
				URIRef orderPosition = getOrderPosition(element);
				int pos = positions.get(element);
				Triple orderPositionTriple = newInstancePropertyTriple(elementStack.peek().getInstance(),
						orderPosition, "" + pos);
				positions.remove(element);
				positions.put(element, ++pos);
				if (rdfmodel.add(orderPositionTriple)) {
					// optional
				}

			}
		} else {
			// Literal elements get no instance and this returns null; they are still pushed so
			// their text finds them on top of the stack.
			if (!isLiteral(element)) {
				instanceTriple = newInstanceTriple(element.getRdf());
				// update instance
				if (rdfmodel.add(instanceTriple)) {
					// update instance in processing stack
					element.setInstance((URIRef) instanceTriple.getSubject());
				}
			}
		}

		return instanceTriple;
	}

	/**
	 * @param element
	 * @throws MapperException
	 */
	private void doCharsElementMapping(MappingElement element) throws MapperException {

		String propertyValue = streamReader.getText();

		// Precondition: the element is on top of the stack (checked in preCharsElementMapping), so
		// the entry below it is the parent whose instance receives the literal.
		URIRef parentInstance = elementStack.get(elementStack.size() - 2).getInstance();

		// create rdf property for parent and current element
		Triple instanceTriple = newInstancePropertyTriple(parentInstance, element.getRdf(), propertyValue);
		if (rdfmodel.add(instanceTriple)) {
			return;
		}
		// On failure the element is taken off the stack before throwing, so the stack does not
		// keep an entry whose text was never mapped.
		if (elementStack.lastElement().equals(element)) {
			elementStack.remove(elementStack.lastElement());
		}
		throw new MapperException("Impossible to add literal " + instanceTriple.toString());
	}

	/**
	 * @param element
	 * @return
	 * @throws MapperException
	 */
	private MappingElement doEndElementMapping(MappingElement element) throws MapperException {
		MappingElement closingElement = null;

		// check for regular close
		while (!elementStack.peek().equals(element) && isNillable(elementStack.peek())) {
			elementStack.pop();
		}

		// if not above check nillable
		if (!elementStack.peek().equals(element)) {
			LOG.warn("Mapper does not expect to close {}. If there are errors before, just ignore this mesage. Otherwise contact support.",
					element.toString());
		} else {
			// regular end
			closingElement = elementStack.pop();
			// The element returned is the one beneath the order element, not the order element
			// itself.
			if (isOrderElement(closingElement)) {
				// pop also order close
				closingElement = elementStack.pop();
			}

		}
		return closingElement;
	}

	/**
	 * @throws MapperException
	 */
	private void doMapping() throws MapperException {
		MappingElement current = null;
		try {

			while (streamReader.hasNext()) {
				int action = streamReader.next();

				switch (action) {
				case XMLStreamConstants.START_ELEMENT:

					List<MappingElementResult> errors = new ArrayList<MappingElementResult>();
					URIRef currentXml = getCurrentXml();
					current = initCurrent(currentXml);
					MappingElementResult currentResult = null;

					// check we can process element
					if ((currentResult = preStartElementMapping(current)).isValid()) {
						// initialize current paths
						List<List<MappingElement>> allPaths = initCurrentPaths(current);

						// With no paths, both loops below do nothing and this STRUCTURE error is
						// what gets reported.
						if (allPaths.isEmpty()) {
							// if empty path to root element there is an error
							currentResult = new MappingElementResult(current, new MappingError(
									MappingErrorType.STRUCTURE, "Not found path to element"));
						}

						// The first path that isValidPath accepts wins; each try overwrites the
						// parent, so after a full failed loop the result and parent belong to the
						// last path.
						for (List<MappingElement> path : allPaths) {

							// find parent
							current.setParent(initCurrentParent(path));

							// validate current element starting in parent
							if ((currentResult = isValidPath(current, current.getParent(), path)).isValid()) {
								break;
							}

						}

						// on previous error try valid allpaths on newinstance
						// feature
						if (!currentResult.isValid()) {

							for (List<MappingElement> path : allPaths) {

								// find parent
								current.setParent(initCurrentParent(path));

								// validate current element starting in parent on new instance
								if ((currentResult = isNewInstance(current, current.getParent(), path)).isValid()) {
									LOG.warn("New instance for {}. If this invocation is an error, please check that XSD and source model are right. If they are, then report problem to support.",
											current.getParent().toString());
									forceClose(current.getParent());
									current.setParent(elementStack.peek());
									break;
								}
							}
						}

						// process start element signaling valid path for
						// element
						if (currentResult.isValid()) {

							doStartElementMapping(currentResult);
							postStartElementMappingSucess(currentResult);

						}
					}

					// Once an element is pushed on wrongElements, preStartElementMapping rejects
					// every later start until that element's end tag pops it, so a whole invalid
					// subtree is skipped.
					if (!currentResult.isValid()) {
						errors.add(currentResult);
						postStartElementMappingError(errors);
					}

					break;
				case XMLStreamConstants.END_ELEMENT:
					URIRef closingElXml = new URIRef(streamReader.getNamespaceURI(), streamReader.getLocalName());
					MappingElement closingEl = getLastMappingElement(closingElXml);

					if (preEndElementMapping(closingEl)) {
						MappingElement closedElementParent = null;
						closingEl = doEndElementMapping(closingEl);

						if (!elementStack.isEmpty()) {
							closedElementParent = elementStack.peek();
						} else {
							closedElementParent = getRootMappingElement();
						}

						postEndElementMappingSucess(closedElementParent, closingEl);
						// Forgetting current on its own end tag makes preCharsElementMapping drop
						// text that follows the closing tag.
						if (current != null) {
							if (closingElXml.equals(current.getXml())) {
								current = null;
								errors = null;
							}
						}
					} else {
						postEndElementMappingError(closingEl);
					}

					break;
				case XMLStreamConstants.CHARACTERS:

					if (preCharsElementMapping(current)) {
						doCharsElementMapping(current);
						postCharsElementMappingSucess();
					} else {
						postCharsElementMappingError(current);
					}
					break;

				default:
					// other events are not handled
				}

			}

		} catch (XMLStreamException e) {
			throw new MapperException(e);
		}
	}

	/**
	 * @param currentXml
	 * @return
	 * @throws MapperException
	 */
	private MappingElement initCurrent(URIRef currentXml) throws MapperException {

		if (isRootElement(currentXml)) {
			return getRootMappingElement();
		}
		return new MappingElement(currentXml);
	}

	/**
	 * Return last mapping element for an xml element
	 *
	 * @param elementXml
	 * @return
	 */
	private MappingElement getLastMappingElement(URIRef elementXml) {
		// The probe is built from the XML name only; a stacked element is found only where
		// MappingElement equality matches such a probe.
		MappingElement el = new MappingElement(elementXml);

		// first check if element is in top of wrong element stack
		if (isTopWrongElement(el)) {
			return wrongElements.peek();
		}

		// or is under common element stack
		if (!elementStack.contains(el)) {
			LOG.warn("Wanted to get last mapping for non existent {}", elementXml.getURI());
			return null;
		}

		// lastIndexOf picks the innermost occurrence, so nested elements with the same name close
		// innermost first.
		int lastIndex = elementStack.lastIndexOf(el);
		return elementStack.elementAt(lastIndex);
	}

	/**
	 * @param elementResult
	 * @throws MapperException
	 */
	private void doStartElementMapping(MappingElementResult elementResult) throws MapperException {

		MappingElement element = elementResult.getElement();

		List<MappingElement> path = elementResult.getPath();
		if (element.getParent() == element) {
			createRdfInstance4MappingElement(rdfmodel, element);
		} else {
			// check wrong element stack
			if (!isTopWrongElement(element)) {
				// pop elements dont apply to current path
				if (element.getParent() != elementStack.peek()) {
					if (elementStack.contains(element.getParent())) {
						int numberPops = elementStack.size() - elementStack.indexOf(element.getParent()) - 1;
						while (numberPops-- > 0) {
							elementStack.pop();
						}
					}
				}

				// subpathing
				List<MappingElement> subpath = path.subList(path.indexOf(element.getParent()) + 1, path.size());
				for (MappingElement newElement : subpath) {

					// parent already creates
					if (newElement.equals(element.getParent())) {
						continue;
					}
					createRdfInstance4MappingElement(rdfmodel, newElement);
				}
			}
		}
		// mapping attributes
		doStartElementMappingAttributes(element);

	}

	/**
	 * @param rdfAttribute
	 * @return
	 */
	private boolean isAttribute(URIRef rdfAttribute) {
		checkNonNull(rdfAttribute);
		return attributes.containsKey(rdfAttribute);
	}

	/**
	 * Linear scan: each configured attribute is mapped to its XML name and compared.
	 */
	private boolean isAttribute4Xml(URIRef xmlAttribute) {
		checkNonNull(xmlAttribute);
		for (URIRef attribute : attributes.keySet()) {
			if (xmlAttribute.equals(getXML(attribute))) {
				return true;
			}
		}
		return false;
	}

	/**
	 * @param element
	 * @throws MapperException
	 */
	private void doStartElementMappingAttributes(MappingElement element) throws MapperException {

		int nAttributes = streamReader.getAttributeCount();

		// null NS on attributes means target NS
		// other values means external NS and it must be mapped according
		// namespace / attribute name

		if (nAttributes > 0) {
			for (int i = 0; i < nAttributes; i++) {
				QName attrName = streamReader.getAttributeName(i);
				String attrValue = streamReader.getAttributeValue(i);
				// StAX reports an unprefixed attribute with an empty namespace; such attributes
				// are resolved in the target namespace, while unqualified elements use the empty
				// namespace (see getCurrentXml).
				String attrNS = attrName.getNamespaceURI().isEmpty() ? targetNS : attrName.getNamespaceURI();

				URIRef attributeUri = new URIRef(attrNS, attrName.getLocalPart());
				// discard xsd reserved attributes
				if (XsdUtils.isXsdReservedAttribute(attributeUri)) {
					LOG.warn("Xsd reserved attribute {} ignored", attributeUri.getURI());
				} else {
					if (isAttribute4Xml(attributeUri)) {
						URIRef attributeUriRef = getRdf(attributeUri);
						// Attributes attach to the instance on top of the stack, which is the
						// element just started.
						Triple attributeTriple = newInstancePropertyTriple(elementStack.peek().getInstance(),
								attributeUriRef, attrValue);
						if (!rdfmodel.add(attributeTriple)) {
							// optional
						}
					} else {
						LOG.warn("Not mapping attribute {}.Not recognized by mapper.", attributeUri.getURI());
					}
				}
			}
		}
	}

	/**
	 * @param parent
	 * @param targetSon
	 * @return
	 */
	private List<List<MappingElement>> findAllPaths(MappingElement parent, MappingElement targetSon) {
		List<URIRef> candidateSons = getAllSons(parent);
		List<List<MappingElement>> result = new ArrayList<List<MappingElement>>();

		if (candidateSons != null && !candidateSons.isEmpty()) {
			for (URIRef candidateSonRdf : candidateSons) {

				try {
					MappingElement candidateSonEl = new MappingElement(candidateSonRdf, getXML(candidateSonRdf), parent);

					if (targetSon.equals(candidateSonEl)) {
						ArrayList<MappingElement> sonResult = new ArrayList<MappingElement>();
						sonResult.add(candidateSonEl);
						result.add(sonResult);
					} else {
						if (isNillable(candidateSonEl) || hasOrder(candidateSonEl)) {
							List<List<MappingElement>> tmpResults = findAllPaths(candidateSonEl, targetSon);
							if (!tmpResults.isEmpty()) {
								for (List<MappingElement> tmpResult : tmpResults) {
									ArrayList<MappingElement> newResult = new ArrayList<MappingElement>();
									newResult.add(candidateSonEl);
									tmpResult.get(0).setParent(candidateSonEl);
									newResult.addAll(tmpResult);
									result.add(newResult);
								}
							}
						}
					}
				} catch (Exception e) {
					LOG.error(e.getMessage(), e);
				}
			}
		}
		return result;
	}

	/**
	 * Forces close of nillable elements
	 * 
	 * @param element
	 * @throws MapperException
	 */
	private void forceClose(MappingElement element) throws MapperException {

		if (!isNillable(element)) {
			throw new MapperException("Cannot force close element " + element.toString()
					+ " non nillable element.");
		}
		if (!elementStack.contains(element)) {
			throw new MapperException("Cannot force close element " + element.toString()
					+ " that does not exist in mapper state.");
		}

		LOG.debug("--> force close  {}", element.toString());

		if (isOrderElement(element)) {
			// first pop order element
			elementStack.pop();
			element = elementStack.peek();
		}
		resetCurrentSonIndex(element);

		elementStack.pop();

	}

	/**
	 * List all sons of a mapping element
	 * 
	 * @param parent
	 * @return
	 */
	protected List<URIRef> getAllSons(MappingElement parent) {
		return sonsMap.get(parent.getRdf());
	}

	/**
	 * Return true of mapper stack has constant. Can raise map error if URIRef
	 * not recognized by mapper.
	 * 
	 * @param element
	 * @return
	 * @throws MapperException
	 */
	protected boolean hasCurrentInstance(URIRef element) throws MapperException {
		checkNonNull(element);
		return elementStack.contains(new MappingElement(element, getXML(element), null));
	}

	/**
	 * Returns last son processed. If non above sibling return singeton
	 * {@link #NEW_INSTANCE} creation constant.
	 * 
	 * @param parent
	 * @return
	 */
	protected URIRef getCurrentSon(MappingElement parent) {

		// -1 or no entry means no son has been processed yet, and the shared NEW_INSTANCE constant
		// is returned.
		int currentIndex = getCurrentSonIndex(parent);
		if (currentIndex == -1) {
			return NEW_INSTANCE;
		}

		return sonsMap.get(parent.getRdf()).get(currentIndex);

	}

	/**
	 * Returns index of current son for parent.
	 * 
	 * @param parent
	 * @return
	 */
	private int getCurrentSonIndex(MappingElement parent) {
		if (!currentSonIndex.containsKey(parent)) {
			return -1;
		}
		return currentSonIndex.get(parent);
	}

	/**
	 * @return
	 */
	private URIRef getCurrentXml() {
		// A missing namespace becomes "" so unqualified elements still form a URIRef.
		String ns = streamReader.getNamespaceURI() != null ? streamReader.getNamespaceURI() : "";
		String localName = streamReader.getLocalName();
		return new URIRef(ns, localName);
	}

	/**
	 * Returns rdf literal type for URIRef.
	 * 
	 * @param element URIRef element uri
	 * @return URIRef
	 * @throws MapperException
	 *             on unrecognized URIRef
	 */
	protected URIRef getLiteralType(URIRef element) throws MapperException {
		checkNonNull(element);
		// Known elements without a literal type give null.
		if (!isParseable(element)) {
			throw new MapperException("Error cannot resolve resolveLiteralType. Constant pReference doesnt exsits.");
		}

		return literalType.get(element);
	}

	/**
	 * Returns range for order pReference
	 * 
	 * @param element
	 * @return
	 */
	protected URIRef getOPRange(MappingElement element) {
		return rangeMap.get(element.getRdf());
	}

	/**
	 * Returns order property for order element
	 * 
	 * @param element MappingElement
	 * @return URIref
	 * @throws MapperException
	 *             on unrecognized URIRef
	 */
	protected URIRef getOrderElement(MappingElement element) throws MapperException {
		if (!isParseable(element)) {
			throw new MapperException("Error cannot resolve Order. Constant pReference doesnt exsits.");
		}
		return orderElementMap.get(element.getRdf());
	}

	/**
	 * Returns order pReference for order element
	 * 
	 * @param element MappingElement
	 * @return URIref
	 * @throws MapperException
	 *             on unrecognized URIRef
	 */
	protected URIRef getOrderPosition(MappingElement element) throws MapperException {
		if (!isParseable(element)) {
			throw new MapperException("Error cannot resolve Order. Constant pReference doesnt exsits.");
		}
		return orderPositionMap.get(element.getRdf());
	}

	/**
	 * Returns parent constant for a path. The parent is formed based on
	 * intersection of path and current elements stack.
	 * 
	 * @param currentPath
	 * @return
	 * @throws MapperException
	 */
	private MappingElement getParent(List<MappingElement> currentPath) throws MapperException {
		int nCurrent, nExisting;
		MappingElement parent = null;

		nCurrent = currentPath.size();
		nExisting = elementStack.size();

		if (nCurrent > 0 && nExisting > 0) {
			for (MappingElement current : currentPath) {
				if (elementStack.indexOf(current) == -1) {
					int parentIndex = currentPath.indexOf(current) - 1;
					parent = elementStack.get(parentIndex);
					break;
				}
			}
		}

		if (parent == null) {
			return getRootMappingElement();
		}
		return parent;
	}

	/**
	 * Returns root element
	 * 
	 * @return
	 */
	protected MappingElement getRootMappingElement() {
		return rootMappingElement;
	}

	/**
	 * Returns current mapping mode
	 * 
	 * @return MapperMode current mode
	 */
	public abstract MapperMode getMode();

	/**
	 * Per-run state lives in instance fields, so one mapper instance must not run two mappings at
	 * once.
	 */
	public Model getRdf(String toXmlString) throws MapperException {
		checkNonNull(toXmlString);
		LOG.debug("Mapping mode {}", getMode().toString());
		// do pre mapping
		preMapping(toXmlString);

		// do mapping
		doMapping();

		// do post mapping
		postMapping();

		// do validation
		MapperUtils.validateModel(rdfmodel);

		MapperUtils.logModel("RDF Reponse ", rdfmodel);

		return rdfmodel;
	}

	/**
	 * Returns rdf URI pReference for underlying xml element
	 * 
	 * @param xmlElement URIRef xml URI
	 * @return URIRef RDF pReference
	 * @throws MapperException
	 *             on unrecognized pReference
	 */
	private URIRef getRdf(URIRef xmlElement) throws MapperException {
		checkNonNull(xmlElement);
		if (xml2rtMap.containsKey(xmlElement)) {
			return xml2rtMap.get(xmlElement);
		}
		throw new MapperException("Error cannot reverse resolve xml. URI ref doesnt exist: " + xmlElement.getURI());
	}

	/**
	 * Finds xml pReference for rdf URI pReference
	 * 
	 * @param element URIRef pReference for RDF URI
	 * @return URIRef XML URI
	 */
	protected URIRef getXML(URIRef element) {
		checkNonNull(element);

		// An unknown element is only logged; the lookup then returns null.
		if (!isParseable(element)) {
			LOG.error("Error cannot resolve xml.Constant doesnt exist: {} ", element.getURI());
		}

		return rt2xmlMap.get(element);
	}

	/**
	 * Gets configuration properties from current state
	 * 
	 * @return
	 */
	protected abstract Map<AbstractXML2RDFMapper.Properties, Object> getProperties();

	/**
	 * Returns true if element has a nillable entry
	 * 
	 * @param element
	 * @return
	 */
	protected Boolean hasNillable(MappingElement element) {
		return nillableMap.containsKey(element.getRdf());
	}

	/**
	 * Returns true if element has order pReference
	 * 
	 * @param element
	 * @return
	 */
	protected boolean hasOrder(MappingElement element) {
		return orderPositionMap.containsKey(element.getRdf());
	}

	/**
	 * Initializes mapping transitory paths state
	 * 
	 * @param currentPath
	 * @return
	 * @throws MapperException
	 */
	private MappingElement initCurrentParent(List<MappingElement> currentPath) throws MapperException {
		checkNonNull(currentPath);
		if (currentPath.isEmpty()) {
			return null;
		}
		return getParent(currentPath);
	}

	/**
	 * Initializes mapping paths state
	 * 
	 * @param current
	 * @return
	 */
	private List<List<MappingElement>> initCurrentPaths(MappingElement current) {
		List<List<MappingElement>> currentPaths = new ArrayList<List<MappingElement>>();
		try {
			if (!isRootElement(current)) {
				MappingElement pathParent = elementStack.peek();
				int upIndex = elementStack.size() - 1;

				// search for path to element going up in current elements stack
				while (currentPaths.isEmpty()) {
					if (upIndex < 0) {
						LOG.warn("Parse error, cannot find path to {} ", current.toString());
						break;
					}
					pathParent = elementStack.get(upIndex--);
					currentPaths = findAllPaths(pathParent, current);
				}

				// done paths for root elements
				if (!currentPaths.isEmpty()) {
					// Get parent of parent index
					int parentIndex = elementStack.indexOf(pathParent) + 1;
					List<MappingElement> parentList = getPath4Index(0, parentIndex);
					for (List<MappingElement> currentPath : currentPaths) {
						currentPath.addAll(0, parentList);
					}
				}
			} else {
				currentPaths.add(Collections.singletonList(getRootMappingElement()));
			}
		} catch (Exception e) {
			LOG.error(e.getMessage(), e);
		}
		return currentPaths;

	}

	/**
	 * Extract current mapping elements for indexes range
	 * 
	 * @param lowIndex
	 * @param highIndex
	 * @return
	 */
	private List<MappingElement> getPath4Index(int lowIndex, int highIndex) {

		List<MappingElement> result = new ArrayList<MappingElement>();
		for (MappingElement el : elementStack.subList(lowIndex, highIndex)) {
			result.add(el);
		}

		return result;
	}

	/**
	 * Returns true of an element has associated rdf literal
	 * 
	 * 
	 * @param element
	 * @return
	 */
	protected boolean isLiteral(MappingElement element) {
		return literalType.containsKey(element.getRdf());
	}

	/**
	 * Returns true if element is nillable
	 * 
	 * 
	 * @param element
	 * @return @
	 */
	protected Boolean isNillable(MappingElement element) throws MapperException {
		checkNonNull(element);
		// An element unknown to the RDF-to-XML map is an error; a known element with no nillable
		// entry is not nillable.
		if (!isParseable(element)) {
			throw new MapperException("Error cannot resolve is nillable.Constant doesnt exsits.");
		}

		if (!hasNillable(element)) {
			return false;
		}

		return nillableMap.get(element.getRdf());
	}

	/**
	 * Return true if constant is order constant
	 * 
	 * @param element
	 * @return
	 */
	protected boolean isOP(MappingElement element) {
		return rangeMap.containsKey(element.getRdf());
	}

	/**
	 * Returns true if element is order or not
	 * 
	 * 
	 * @param element
	 * @return
	 */
	protected boolean isOrderElement(MappingElement element) {
		// Order elements are matched against the map's values, not its keys, by a linear scan.
		return orderElementMap.values().contains(element.getRdf());
	}

	/**
	 * Returns true if rdfElement is parseable
	 * 
	 * @param element
	 * @return
	 */
	private boolean isParseable(MappingElement element) {

		return rt2xmlMap.containsKey(checkNonNull(element.getRdf()));
	}

	/**
	 * Returns true if rdfElement is parseable
	 * 
	 * @param rdfElement
	 * @return
	 */
	private boolean isParseable(URIRef rdfElement) {
		return rt2xmlMap.containsKey(checkNonNull(rdfElement));
	}

	/**
	 * Returns true if element is root element
	 * 
	 * @param element
	 * @return
	 * @throws MapperException
	 *             on unrecognized element
	 */
	protected boolean isRootElement(MappingElement element) throws MapperException {
		return element.getXml().equals(getXML(rootElement));
	}

	/**
	 * @param currentXml
	 * @return
	 * @throws MapperException
	 */
	private boolean isRootElement(URIRef currentXml) throws MapperException {
		return currentXml.equals(getXML(rootElement));
	}

	/**
	 * Returns true if element is top wrong element in mapper state
	 *
	 * @param element
	 * @return
	 */
	protected boolean isTopWrongElement(MappingElement element) {
		// Null after postMapping; this returns false then.
		if (wrongElements == null || wrongElements.size() == 0) {
			return false;
		}
		return wrongElements.peek().equals(element);
	}

	/**
	 * @param errorElement
	 */
	private void logError(MappingElementResult errorElement) {
		checkNonNull(errorElement);
		LOG.error("Error on element {}. Error details: {}", errorElement.getElement().toString(),
				errorElement.getError().toString());
	}

	/**
	 * Create RDF property triple for currentConstant and instance
	 * 
	 * @param instance
	 * @param currentConstant
	 * @param textContent
	 */
	private Triple newInstancePropertyTriple(URIRef instance, URIRef currentConstant, String textContent) {
		BasicTriple triple = null;
		try {
			// An element that has an RDF mapping but no literal type is typed as xsd:string. A
			// resolution failure is logged and null is returned.
			URIRef uri = getLiteralType(currentConstant);
			if (uri == null) {
				uri = XSD.STRING;
			}
			Element pObject = new Literal(textContent, uri);

			triple = new BasicTriple(instance, currentConstant, pObject);
		} catch (MapperException e) {
			LOG.error("Cannot retrieve rdf elment: resolve problem");
			LOG.error(e.getMessage(), e);
		}

		return triple;
	}

	/**
	 * @param elementClass
	 * @return
	 */
	private Triple newInstanceTriple(URIRef elementClass) {
		// Every call draws a fresh subject, so each XML occurrence gets its own instance.
		return new BasicTriple(IDS.newURIRef(), RDF.TYPE, elementClass);
	}

	/**
	 * @param element
	 */
	private void postCharsElementMappingError(MappingElement element) {
	}

	private void postCharsElementMappingSucess() {

	}

	/**
	 * @param element
	 */
	private void postEndElementMappingError(MappingElement element) {
		// pop errors stack and push on processed stack
		if (isTopWrongElement(element)) {
			wrongElements.pop();
		}
		processedElementStack.push(element);
	}

	/**
	 * @param closedElementParent
	 * @param closingEl
	 * @throws MapperException
	 */
	private void postEndElementMappingSucess(MappingElement closedElementParent, MappingElement closingEl)
			throws MapperException {
		processedElementStack.push(closingEl);

		// A reference comparison is enough because getCurrentSon returns the NEW_INSTANCE constant
		// itself.
		if (getCurrentSon(closingEl) != NEW_INSTANCE) {
			// reset current son notation
			resetCurrentSonIndex(closingEl);
		}

		// nillables concept mapper - check close

		if (hasCloseParent(closedElementParent, closingEl)) {
			// force close last parent
			forceClose(closedElementParent);
		}
	}

	/**
	 * Per-run state is released, but rdfmodel is kept because getRdf returns it. Closing the StAX
	 * reader does not close the underlying StringReader.
	 */
	private void postMapping() {
		// release states

		elementStack = null;
		processedElementStack = null;
		positions = null;
		currentSonIndex = null;
		wrongElements = null;
		try {
			streamReader.close();
		} catch (XMLStreamException e) {
			LOG.error(e.getMessage());
		}
	}

	/**
	 * @param errors
	 */
	private void postStartElementMappingError(List<MappingElementResult> errors) {
		// log errors
		for (MappingElementResult error : errors) {
			logError(error);
		}
		// push element on wrong element stack
		wrongElements.push(errors.get(0).getElement());
	}

	/**
	 * @param elementResult
	 */
	private void postStartElementMappingSucess(MappingElementResult elementResult) {
		// start update current son index
		startUpdateCurrentSonIndex(elementResult.getElement().getParent(), elementResult.getPath());

	}

	/**
	 * @param element
	 * @return
	 * @throws MapperException
	 */
	private boolean preCharsElementMapping(MappingElement element) throws MapperException {
		// Text is mapped only when the element is known, is not in a skipped subtree and is on top
		// of the stack. Whitespace-only text is kept only for literal elements; the subclass has
		// the final check.
		if (element == null) {
			return false;
		}
		if (!isTopWrongElement(element)) {
			if (!elementStack.lastElement().equals(element)) {
				return false;
			}
			if (streamReader.isWhiteSpace() && !isLiteral(element)) {
				return false;
			}
			if (isIgnorableChars(streamReader.getText())) {
				return false;
			}
		} else {
			return false;
		}
		return isValidCharsElement(element, streamReader.getText());
	}

	/**
	 * Validates character data
	 * 
	 * @param element
	 * @param elementValue
	 */
	protected boolean validateLiteral(URIRef element, String elementValue) {
		try {
			URIRef elementRange = getLiteralType(element);
			Literal elementLiteral = new Literal(elementValue, elementRange);
			// Valid only when the datatype conversion yields a value; any exception, including an
			// unknown element, gives false.
			return DatatypeMappings.getInstance().toJava(elementLiteral) != null;
		} catch (Exception e) {
			LOG.error("Error at literal validation", e);
		}
		return false;
	}

	/**
	 * @param element
	 * @param text
	 * @return
	 */
	protected abstract boolean isValidCharsElement(MappingElement element, String text);

	/**
	 * @param text
	 * @return
	 */
	private boolean isIgnorableChars(String text) {
		// Only text that is exactly a single line feed matches; "\r\n" or a line feed followed by
		// indentation does not.
		return text.equals("\n");
	}

	/**
	 * @param element
	 * @return
	 * @throws MapperException
	 */
	private boolean preEndElementMapping(MappingElement element) throws MapperException {
		if (element == null) {
			return false;
		}
		if (isTopWrongElement(element)) {
			return false;
		}
		// checkNonNull mapping state
		if (elementStack == null || elementStack.size() == 0) {
			throw new MapperException("Invalid mapper state: empty elements stack.");
		}

		return true;
	}

	/**
	 * @param xmlString
	 * @throws MapperException
	 */
	private void preMapping(String xmlString) throws MapperException {
		try {
			// Configuration is re-read on every call, and all per-run stacks and maps below are
			// recreated, so no element state carries over between documents.
			this.init();
			elementStack = new Stack<MappingElement>();
			processedElementStack = new Stack<MappingElement>();

			positions = new HashMap<MappingElement, Integer>();
			rdfmodel = new MemMultiIndexModel();

			currentSonIndex = new HashMap<MappingElement, Integer>();

			wrongElements = new Stack<MappingElement>();

			XMLInputFactory factory = XMLInputFactory.newInstance();

			// Namespace awareness is required because element and attribute URIRefs are built from
			// namespace URI plus local name.
			factory.setProperty(XMLInputFactory.IS_NAMESPACE_AWARE, true);
			// Coalescing makes each text run arrive as one CHARACTERS event, so
			// doCharsElementMapping adds one literal per element instead of one per fragment.
			factory.setProperty(XMLInputFactory.IS_COALESCING, true);
			// External entities are not resolved; only the given string is parsed.
			factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);

			streamReader = factory.createXMLStreamReader(new StringReader(xmlString));

		} catch (Exception e) {
			throw new MapperException("Error on init mapping.", e);
		}
	}

	/**
	 * Checks element structure
	 * 
	 * @param element
	 * @return
	 */
	private MappingElementResult preStartElementMapping(MappingElement element) {
		MappingElementResult res = new MappingElementResult(element, true, null, null);

		// Check if there is some pending error
		if (!wrongElements.isEmpty()) {
			return MapperUtils.createErrorResult(res, MappingErrorType.MAPPER_STATE, "Element belongs to wrong element.");

		}

		return res;
	}

	/**
	 * Reset element subtree next notation.
	 * 
	 * @param element
	 */
	private void resetCurrentSonIndex(MappingElement element) {
		// Recursion stops at the first descendant with no recorded index.
		if (!currentSonIndex.containsKey(element)) {
			return;
		}

		currentSonIndex.remove(element);
		// go subpath restoring others
		URIRef elementRdf = element.getRdf();
		for (URIRef son : sonsMap.get(elementRdf)) {
			// A type that lists itself as a son is skipped to keep the recursion finite.
			if (!son.equals(elementRdf)) {
				resetCurrentSonIndex(new MappingElement(son, getXML(son), element));
			}
		}
	}

	/**
	 * @param element
	 * @param path
	 */
	private void startUpdateCurrentSonIndex(MappingElement element, List<MappingElement> path) {

		if (!path.isEmpty()) {
			for (int i = path.indexOf(element) + 1; i < path.size(); i++) {
				MappingElement current = path.get(i);
				startUpdateCurrentSonIndex(element, current);
				element = current;
			}
		}

	}

	/**
	 * @param parent
	 * @param current
	 */
	private void startUpdateCurrentSonIndex(MappingElement parent, MappingElement current) {
		URIRef currentRdf = current.getRdf();
		URIRef old = getCurrentSon(parent);
		if (old.equals(NEW_INSTANCE))
			currentSonIndex.put(parent, -1);
		// indexOf gives -1 when the son is not listed, which getCurrentSon treats as no son.
		int newIndex = getAllSons(parent).indexOf(currentRdf);

		currentSonIndex.put(parent, newIndex);
	}

	/**
	 * @param current
	 * @param parent
	 * @param path
	 * @return @
	 */
	protected abstract MappingElementResult isValidPath(MappingElement current, MappingElement parent,
			List<MappingElement> path);

	/**
	 * @param current
	 * @param parent
	 * @param path
	 * @return @
	 */
	protected abstract MappingElementResult isNewInstance(MappingElement current, MappingElement parent,
			List<MappingElement> path) throws MapperException;

	/**
	 * @param parent
	 * @param current
	 * @return
	 */
	protected abstract boolean hasCloseParent(MappingElement parent, MappingElement current);

}
