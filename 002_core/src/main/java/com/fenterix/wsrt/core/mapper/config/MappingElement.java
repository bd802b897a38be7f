/*
 * Holds one node of a mapping tree: an RDF reference, the XML reference it maps to, an instance
 * reference and a parent link. Equality compares RDF references when both sides have one,
 * otherwise XML references, and ignores instance and parent.
 */
package com.fenterix.wsrt.core.mapper.config;

import com.fenterix.sw.elements.URIRef;

public class MappingElement {
	/**
	 * Null for a top-level element; only the three-argument constructor and setParent assign it.
	 */
	private MappingElement parent;
	
	private URIRef rdf;
	private URIRef instanceAbout;
	private URIRef xml;
	
	public MappingElement getParent() {
		return parent;
	}

	public void setParent(MappingElement parent) {
		this.parent = parent;
	}

	public URIRef getXml() {
		return xml;
	}

	public void setXml(URIRef xml) {
		this.xml = xml;
	}

	public URIRef getRdf() {
		return rdf;
	}

	public void setRdf(URIRef rdf) {
		this.rdf = rdf;
	}

	public MappingElement(URIRef xmlEl){
		this.xml = xmlEl;
	}
	
	public MappingElement(URIRef rdfEl,URIRef xmlEl, MappingElement parent){
		this.rdf = rdfEl;
		this.xml = xmlEl;
		this.parent = parent;
	}
	
	
	
	@Override
	public boolean equals(Object o){
		if(o==null)
			return false;
		if(!(o instanceof MappingElement))
			return false;
		
		MappingElement el = (MappingElement)o;		
		
		if(this==el)
			return true;
		
		if(this.rdf!=null && el.getRdf()!=null){
			return this.rdf.equals(el.getRdf());
		}
		
		if(this.xml!=null && el.getXml()!=null){
			return this.xml.equals(el.getXml());
		}
			
		
		return false;
	}
	
	public URIRef getInstance(){
		return this.instanceAbout;
	}

	public void setInstance(URIRef elementInstance) {
		this.instanceAbout = elementInstance;
	}

	/**
	 * equals matches on rdf, or on xml when one side lacks rdf, so neither ref can feed the hash.
	 */
	@Override
    public int hashCode() {
	    return 0;
    }
	
	@Override
	public String toString() {
		if(this.rdf!=null)
			return this.rdf.getURI();
		if(this.xml!=null)
			return this.xml.getURI();
		return super.toString();
	}
	
	
}
