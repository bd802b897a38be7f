/*
 * Pairs an error category with a free-text description; toString renders both and needs a non-null
 * type.
 */
package com.fenterix.wsrt.core.mapper.config;

public class MappingError {
	private MappingErrorType type;
	private String description;
	
	public MappingError (MappingErrorType t, String desc) {
		this.type = t;
		this.description = desc;
	}
	
	public MappingErrorType getType() {
		return type;
	}
	
	@Override
	public String toString() {
		return "Error type: " + type.toString() + " details: " + description;
	}
}
