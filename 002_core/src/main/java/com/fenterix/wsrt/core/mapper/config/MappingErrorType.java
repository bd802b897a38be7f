package com.fenterix.wsrt.core.mapper.config;

public enum MappingErrorType {
	ORDER ("Order"), //the given rdf is not containing the order statements needed for completing the mapping
	STRUCTURE ("Structure"), //the structure of the given rdf instance doesn't follow the expected structure
	CARDINALITY ("Cardinality"), // the cardinality of the given rdf instance doesn't correspond with the expected cardinality
	OTHER ("Other"), // something went wrong, but we don't know what.
	MAPPER_STATE ("MapperState"); // something unexpected happened during the mapping process which prevents the mapping to be continued
	
	/**
	 * This is the label toString returns, so MAPPER_STATE prints as "MapperState", not as its
	 * constant name.
	 */
	private String id;
	
	private MappingErrorType (String id) {
		this.id = id;
	}
	
	@Override
	public String toString() {
		return id;
	}
}
