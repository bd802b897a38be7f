/*
 * Serializes an RDF model as XML by walking a configured tree of RDF elements from a root element
 * and writing tags through a StAX writer onto a DOM node. getXML runs preMapping, which validates
 * the inputs and opens a session (init reloads the maps from the subclass's getProperties, then
 * the writer is created), then doMapping, which starts recursion at the model's first typed root.
 * performMappingElement classifies each element from the configuration maps and dispatches to a
 * writer method, and element writers recurse into sons. All session state lives in instance
 * fields, so concurrent mappings on one instance would share it.
 */
package com.fenterix.wsrt.core.mapper.config.rdf2xml;

import com.fenterix.clerk.rdfxml.ConfigurableRDF2XMLMapper;
import com.fenterix.clerk.rdfxml.MapperException;
import com.fenterix.clerk.rdfxml.XSDTypes;
import com.fenterix.sw.Model;
import com.fenterix.sw.elements.Element;
import com.fenterix.sw.elements.Literal;
import com.fenterix.sw.elements.Triple;
import com.fenterix.sw.elements.URIRef;
import com.fenterix.wsrt.core.mapper.MapperUtils;
import com.fenterix.wsrt.core.order.OrderableItem;
import com.fenterix.wsrt.core.order.OrderableItemComparator;
import com.fenterix.wsrt.core.util.DomUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.TreeSet;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;
import javax.xml.transform.dom.DOMResult;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

public abstract class AbstractRDF2XMLMapper implements ConfigurableRDF2XMLMapper {

	protected static <T> T checkNonNull (T t) {
		if (t==null) throw new IllegalArgumentException("Null not allowed");
		return t;
	}	
	
	/**
	 * Only the key sets of attributes, literal and nillableMap are read; membership marks an
	 * element as that kind.
	 */
	private HashMap<URIRef, Boolean> attributes = new HashMap<>();
	private Stack<URIRef> elements;
	private Map<URIRef, URIRef> literal = new HashMap<>();
	private Model model;
	private HashMap<URIRef, Boolean> nillableMap = new HashMap<>();
	private Node node;
	/**
	 * Maps an ordered element to the predicate whose objects are the ordered items.
	 */
	private Map<URIRef, URIRef> orderElementMap = new HashMap<>();
	/**
	 * Maps an ordered element to the predicate holding each item's integer position; a key here is
	 * what classifies an element as ORDER.
	 */
	private Map<URIRef, URIRef> orderPositionMap = new HashMap<>();
	protected URIRef rootElement;
	private URIRef rootElementInstance;
	/**
	 * RDF element to XML qualified name; an element absent here is rejected by getXML,
	 * getOrderElement and getOrderPosition.
	 */
	private Map<URIRef, URIRef> rt2xmlMap= new HashMap<>();
	/**
	 * Children of each element; attribute children are written before element children regardless
	 * of their place in the list.
	 */
	private Map<URIRef, List<URIRef>> sons = new HashMap<>();
	/**
	 * Names of XSDTypes constants, read only by doMappingElementLiteral.
	 */
	private HashMap<URIRef, String> types = new HashMap<>();

	private String targetNS;

	/*
	 * Type of the element passed as parameter.
	 */
	private enum RdfXmlType{
		ATTRIBUTE,
		ELEMENT,
		INVALID_ELEMENT,
		LITERAL,
		NILLABLE,
		ORDER		
	}
	
	public enum Properties{
		ATTRIBUTES,
		ELEMENTS,
		LITERAL,
		NILLABLE,
		ORDER_ELEMENT,
		ORDER_POSITIONS,
		ROOT_ELEMENT,
		RT2XML,
		TARGETNS,
		XML_SCHEMAS,
		TYPES
	}
	
	private static Logger LOG = LoggerFactory.getLogger(AbstractRDF2XMLMapper.class);
	
	private XMLStreamWriter xmlwriter;
	
	// TODO: Only writes to Document, not to any generic RESULT. how can we set a result? which would be a result for generics?
	
	public void init(){		
		
		Map<Properties, Object> mapperProperties = getProperties();
		
		checkNonNull(mapperProperties);
		
		// Each key that is present replaces the matching field; an absent key leaves the field as
		// it was, so values from an earlier init remain. The casts are unchecked, so a value of
		// the wrong type fails here or where it is first used.
		if(mapperProperties.containsKey(Properties.TARGETNS)){
			this.targetNS = (String) mapperProperties.get(Properties.TARGETNS);
		}
		if(mapperProperties.containsKey(Properties.ORDER_POSITIONS)){
			this.orderPositionMap = (Map) mapperProperties.get(Properties.ORDER_POSITIONS);			
		}
		
		if(mapperProperties.containsKey(Properties.ORDER_ELEMENT)){
			this.orderElementMap = (Map) mapperProperties.get(Properties.ORDER_ELEMENT);			
		}
		
		if(mapperProperties.containsKey(Properties.LITERAL)){
			this.literal = (Map) mapperProperties.get(Properties.LITERAL);			
		}
		
		if(mapperProperties.containsKey(Properties.NILLABLE)){
			this.nillableMap = (HashMap<URIRef, Boolean>) mapperProperties.get(Properties.NILLABLE);			
		}
		
		if(mapperProperties.containsKey(Properties.ELEMENTS)){
			this.sons = (Map) mapperProperties.get(Properties.ELEMENTS);			
		}
		
		if(mapperProperties.containsKey(Properties.RT2XML)){
			this.rt2xmlMap = (Map) mapperProperties.get(Properties.RT2XML);			
		}
		
		if(mapperProperties.containsKey(Properties.ROOT_ELEMENT)){
			this.rootElement = (URIRef) mapperProperties.get(Properties.ROOT_ELEMENT);			
		}
		
		if(mapperProperties.containsKey(Properties.ATTRIBUTES)){
			this.attributes = (HashMap<URIRef, Boolean>) mapperProperties.get(Properties.ATTRIBUTES);			
		}
		
		if(mapperProperties.containsKey(Properties.TYPES)){
			this.types = (HashMap<URIRef, String>) mapperProperties.get(Properties.TYPES);			
		}
	}
	
	protected abstract Map<Properties, Object> getProperties();
	
	private void doMapping(Model model, Node node) throws MapperException {		
				
		// Only the first root returned by getTypedRoots is mapped, with a null parent instance; an
		// empty root set makes next() throw NoSuchElementException.
		this.rootElementInstance = (URIRef) MapperUtils.getTypedRoots(model).iterator().next(); 
		ArrayList<Element> rootElInstance = new ArrayList<>();
		
		rootElInstance.add(this.rootElementInstance);
		this.performMappingElement(this.rootElement, rootElInstance, null );			

	}
	
	private void doMappingElement(URIRef element, Collection<Element> elementInstances, URIRef parentInstance, RdfXmlType elementType) throws MapperException, XMLStreamException {
	
		// Every RdfXmlType value has a case, so each classified element reaches exactly one writer
		// method.
		switch (elementType) {
	        case ATTRIBUTE:
	        	this.doMappingElementAttribute(element, elementInstances, parentInstance);
	            break;
	        case ELEMENT:
	 	        //TODO: Type Mapper Behaviour
	        	this.doMappingElementElement(element, elementInstances, parentInstance);
	            break;
	        case LITERAL:
	        	this.doMappingElementLiteral(element, elementInstances, parentInstance);
	            break;
	        case NILLABLE:
	        	this.doMappingElementNillable(element, elementInstances, parentInstance);
	            break;
	        case INVALID_ELEMENT:
	        	this.doMappingElementInvalid(element, elementInstances, parentInstance);
	            break;
	        case ORDER:
	        	this.doMappingElementOrder(element, elementInstances, parentInstance);
	            break;
	        		
		}
		
	}
	
	private void doMappingElementAttribute(URIRef element, Collection<Element> elementInstances, URIRef parentInstance) throws MapperException {
		
		try{
			URIRef xml = this.getXML(element);
			
			for (Element elementInstance : elementInstances) {
	
				// An empty namespace writes an unqualified attribute; each instance must be a
				// Literal or the cast fails.
				if(!xml.getNS().isEmpty()){
					xmlwriter.writeAttribute(xml.getNS(), xml.getLocalName(), ((Literal) elementInstance).getValue());
				}else{				
					xmlwriter.writeAttribute(xml.getLocalName(), ((Literal) elementInstance).getValue());
				}
			}
		}catch(XMLStreamException e){
			throw new MapperException(e);
		}
		
	}
	
	private void doMappingElementElement(URIRef element, Collection<Element> elementInstances, URIRef parentInstance)  throws MapperException {
		
		try{						
			URIRef xml = this.getXML(element);
		
			// Each instance must be a URIRef resource; one tag is written per instance, so zero
			// instances write nothing.
			for (Element elementInstance : elementInstances) {
								
				// Attribute sons are written right after the start tag because StAX accepts
				// attributes only before any child content; swapping the two calls below would
				// break that. Example: Person with sons [id attribute, name] gives <Person
				// id="7"><name>Ann</name></Person>.
				xmlwriter.writeStartElement(xml.getNS(), xml.getLocalName());				
				
				//First map the attributes of the element				
				this.performMappingAttributeSons(element, (URIRef) elementInstance);
				
				//Process no attributes sons
				this.performMappingElementSons(element, (URIRef) elementInstance);
				
				xmlwriter.writeEndElement();
					
			}
		}catch(XMLStreamException ex){
			throw new MapperException(ex);
		}
	}
	
	private void performMappingAttributeSons(URIRef element, URIRef elementInstance) throws MapperException {
		
		if(this.sons.containsKey(element)){
			for ( URIRef currentSon : this.sons.get(element)) {
				
				if(isAttribute(currentSon)){
					
					// Collects the objects of every (instance, son, any) triple; with none found
					// the son is still dispatched, but its writer loops over an empty collection
					// and writes nothing.
					Collection<Triple> instanceTriples = this.model.find(elementInstance, currentSon, null);
					Collection<Element> sonInstances = new ArrayList<>();
					
					for (Triple instanceTriple : instanceTriples) {
						sonInstances.add(instanceTriple.getObject());
					}
															
					//Son is attribute
					this.performMappingElement(currentSon, sonInstances, elementInstance);
					
				}
			}
			
		}
	}
	
	private void performMappingElementSons(URIRef element, URIRef elementInstance) throws MapperException {
		
		if(this.sons.containsKey(element)){
			for ( URIRef currentSon : this.sons.get(element)) {
				
				if(!isAttribute(currentSon)){
					
					// Same lookup as for attributes; sons are visited in list order, which sets
					// the order of child elements.
					Collection<Triple> instanceTriples = this.model.find(elementInstance, currentSon, null);
					Collection<Element> sonInstances = new ArrayList<>();
					
					for (Triple instanceTriple : instanceTriples) {
						sonInstances.add(instanceTriple.getObject());
					}
															
					//Son is element
					this.performMappingElement(currentSon, sonInstances, elementInstance);
					
				}
			}
			
		}
	}
	
	private void doMappingElementInvalid(URIRef element, Collection<Element> elementInstances, URIRef parentInstance) {
		//TODO: what we want to do? log
		throw new UnsupportedOperationException ("Not implemented yet");
    }

	private void doMappingElementLiteral(URIRef element, Collection<Element> elementInstances, URIRef parentInstance) throws MapperException {
		
		// A missing or unknown type falls back to ELEMENT_DECLARATION, which takes the wrapping
		// default branch below.
		String type = this.types.get(element);
		
		// Matching by name first keeps valueOf from throwing IllegalArgumentException on a type
		// string that is not a constant.
		XSDTypes xsdType = (
				(type!=null)&&(Arrays.stream(XSDTypes.values()).anyMatch(t -> t.name().equals(type)))?XSDTypes.valueOf(type):XSDTypes.ELEMENT_DECLARATION);

		try{
			for (Element elementInstance : elementInstances) {
				URIRef xml = this.getXML(element);
				
				switch(xsdType){
				// Writes the value as text inside the element currently open rather than opening
				// its own tag, so it becomes the enclosing element's content.
				case EXTENDED_SIMPLE_TYPE_DEFINITION:
					xmlwriter.writeCharacters(((Literal) elementInstance).getValue());					
					break;
				default:					
					xmlwriter.writeStartElement(xml.getNS(), xml.getLocalName());
					xmlwriter.writeCharacters(((Literal) elementInstance).getValue());
					xmlwriter.writeEndElement();
				}					
			}
			
		}catch(XMLStreamException e){
			throw new MapperException(e);
		}
					
	}
	
	//Does nothing; only calls sons methods
	private void doMappingElementNillable(URIRef element, Collection<Element> elementInstances, URIRef parentInstance) throws MapperException {
		
		// No tag is written for the nillable element itself, so its element sons land directly
		// inside the enclosing element; attribute sons are not visited.
		for (Element elementInstance : elementInstances) {
			
			//Process no attributes sons
			this.performMappingElementSons(element, (URIRef) elementInstance);
			
		}
    }

    //Only checks order elements. 
	private void doMappingElementOrder(URIRef element, Collection<Element> elementInstances, URIRef parentInstance) throws MapperException {
    	//Sort by order
    	Set<OrderableItem> orderableCollection = new TreeSet<>(new OrderableItemComparator());
		
    	// A non-numeric position value makes parseInt throw NumberFormatException.
    	for (Element elementInstance : elementInstances) {
    		Triple positionTriple = this.model.findOne(elementInstance, this.getOrderPosition(element),null); 
    		int position = Integer.parseInt(positionTriple.getObject().asLiteral().getValue() );
    		
    		Triple orderElementTriple = this.model.findOne(elementInstance, this.getOrderElement(element),null);
    		
    		//TODO: manage literals? Must i check which element i use?
    		Element orderElement = orderElementTriple.getObject();
    				
    		// The TreeSet orders the (position, item) pairs by OrderableItemComparator, so output
    		// follows that ordering rather than the order in which the triples were found.
    		orderableCollection.add(new OrderableItem(position, orderElement));    	
    	}
    			
    	//Map each element
    	URIRef orderElement = getOrderElement(element);
    	
    	Iterator<OrderableItem> instancesIt = orderableCollection.iterator();
    	while (instancesIt.hasNext()){
    		
    		OrderableItem instance = instancesIt.next();
    		Element object = (Element) instance.getElement();
    		
    		//Perform mapping w/o order elements and then map the positions
    		this.doMappingElementElement(orderElement, Collections.singleton(object), parentInstance);
    		
    	}
    	
    }
    
    private URIRef getOrderElement (URIRef element) throws MapperException {
    	// Both lookups require the element in rt2xmlMap, not in the order maps, so an element with
    	// an XML name but no order entry returns null.
    	if(!this.isParseable(element)){
    		throw new MapperException("Error cannot resolve Order. Constant pReference doesnt exist:"+element.getURI());
    	}
    	
    	return this.orderElementMap.get(element);
    }
    
    private URIRef getOrderPosition (URIRef element) throws MapperException {
    	if(!this.isParseable(element)){
    		throw new MapperException("Error cannot resolve Order. Constant pReference doesnt exist:"+element.getURI());
    	}
    	
    	return this.orderPositionMap.get(element);
    }
    
    private RdfXmlType getRdfXmlType(URIRef element){

    	// Checks run in a fixed precedence: ORDER, NILLABLE, ATTRIBUTE, LITERAL, then ELEMENT, so
    	// an element listed both as attribute and literal is mapped as an attribute.
    	if(this.hasOrder(element)){
    		return RdfXmlType.ORDER;
    	}
    	if(this.isNillable(element)){
    		return RdfXmlType.NILLABLE;
    	}
    	if(this.isAttribute(element)){
    		return RdfXmlType.ATTRIBUTE;
    	}
    	if(this.isLiteral(element)){
    		return RdfXmlType.LITERAL;
    	}
    	
    	//Default case:
    	return RdfXmlType.ELEMENT;
    }
    
	/**
     * 
     * @param model
     * @return the mapped XML, or an empty string if nothing was written
     * @throws MapperException
     */
	public String getXML(Model model)  throws MapperException{


		checkNonNull(model);

		Document doc = DomUtils.createNewDocument();
		
		doc = (Document) getXML(model, doc);
		
		// The empty string covers a failed preMapping, since the document then has no children;
		// getOwnerDocument of its first child is the document itself.
		return doc.hasChildNodes()?DomUtils.transformDom2XMLString(doc.getFirstChild().getOwnerDocument()):"";
	}
	
	public Node getXML(Model model, Node node) throws MapperException {
		
		// When preMapping fails the error is only logged and the node is returned as given;
		// postMapping runs either way.
		if(this.preMapping(model, node)){
		
				this.doMapping(model, node);
		}
		
		this.postMapping();

		return node;
		
	}
	
	private URIRef getXML (URIRef element) throws MapperException {
		// A null element fails with IllegalArgumentException, an unmapped one with
		// MapperException.
		checkNonNull (element);

		if(!this.isParseable(element)){
			throw new MapperException("Error cannot resolve xml.Constant doesnt exist:"+element.getURI());
		}

		return this.rt2xmlMap.get(element);  
	  }

	private boolean hasOrder(URIRef constant){
		return this.orderPositionMap.containsKey(constant);
	}

	private boolean isAttribute(URIRef element){
		return attributes.containsKey(element);
	}

	private boolean isLiteral(URIRef element){
		return this.literal.containsKey(element);
	}

	private Boolean isNillable(URIRef pReference){
		return this.nillableMap.containsKey(pReference);
	}
	
	private boolean isParseable(URIRef element){
		return (rt2xmlMap.containsKey(checkNonNull(element)));
	}

	private void newMappingSession(Model model, Node node) throws MapperException{
		try{
			//Init mapper properties:
			this.init();
			
			// Reloading properties and recreating the writer each session makes every getXML call
			// start from the current configuration.
			this.elements = new Stack<>();
			this.model = model;
			this.node = node;
			this.xmlwriter = XMLOutputFactory.newInstance().createXMLStreamWriter(new DOMResult(node));
			
			// Binds prefix tns to the root element's XML namespace; a missing or unmapped root
			// fails here and, like any other exception in this block, becomes a MapperException.
			this.xmlwriter.setPrefix("tns", getXML(this.rootElement).getNS());
			
		}catch(Exception e){
			throw new MapperException(e);
		}
		
	} 

	//In elements: should we pass only one element or the whole collection?
	private Node performMappingElement(URIRef element, Collection<Element> elementInstances, URIRef parentInstance) throws MapperException{
		
		Node node = null;
		
		try{		
									
			// Classify, write, then run the post-step; XMLStreamException from writing is rethrown
			// as MapperException.
			RdfXmlType type = preMappingElement(element);
		
			doMappingElement(element, elementInstances, parentInstance, type);
		
			postMappingElement(element, type);
		}catch(XMLStreamException e){
			throw new MapperException(e);
		}
		
		return node;
		
	}

	private void postMapping(){
		//TODO: clean properties & states
	}

	private void postMappingElement(URIRef element, RdfXmlType type) throws MapperException{
		//TODO: Pop elements
	}

	private boolean preMapping(Model model, Node node){

		// A null model or node throws IllegalArgumentException to the caller; only MapperException
		// from the checks below is caught and turned into false.
		checkNonNull(model);
		checkNonNull(node);
		
		try {
			MapperUtils.validateModel(model, rootElement);
			
			DomUtils.validateNode(node);
			
			newMappingSession(model, node);
			
		} catch (MapperException e) {
			LOG.error(e.getMessage(), e);
			
			return false;
		}

		return true;

	}
	
	/**
	 * INVALID_ELEMENT is returned only when validElementMapping rejects the element.
	 */
	private RdfXmlType preMappingElement(URIRef element) throws MapperException{

		//Check valid element mapping (sequence)
		if(this.validElementMapping(element)){

			return getRdfXmlType(element);

		}

		return RdfXmlType.INVALID_ELEMENT;
	}

	//TODO: Check mapping order
	private boolean validElementMapping(URIRef element){
		return true;
	}

}
