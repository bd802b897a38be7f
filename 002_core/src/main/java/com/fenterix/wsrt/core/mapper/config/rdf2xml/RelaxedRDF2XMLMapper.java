/*
 * Fixes the mapping mode to RELAXED; init and configuration loading come unchanged from the
 * abstract mapper.
 */
package com.fenterix.wsrt.core.mapper.config.rdf2xml;

import com.fenterix.clerk.rdfxml.MapperMode;

public abstract class RelaxedRDF2XMLMapper extends AbstractRDF2XMLMapper {
	
	@Override
	public void init(){
		
		// Call to super
		super.init();

	}

	

	public MapperMode getMode() {
		
		return MapperMode.RELAXED;
	}
	

}
