/*
 * Reports the outcome of checking one mapping element: a validity flag, an optional error and an
 * optional path. Every constructor rejects a null element with IllegalArgumentException, and the
 * error-only constructor always marks the result invalid.
 */
package com.fenterix.wsrt.core.mapper.config;

import java.util.List;

public class MappingElementResult {
	private MappingElement element;

	/**
	 * Stays null unless the four-argument constructor supplies it; there is no setter.
	 */
	private List<MappingElement> path;
	private MappingError error;
	private boolean valid;
		
	public MappingElementResult (MappingElement element, boolean valid) {
		this.element = checkNonNull(element);
		this.valid = checkNonNull(valid);
	}
	
	public MappingElementResult(MappingElement element, MappingError error) {
		this.element = checkNonNull(element);
		this.valid = false;
		this.error = error;
	}
	
	public MappingElementResult(MappingElement element, boolean valid, List<MappingElement> path, MappingError error) {
		this.element = checkNonNull(element);
		this.valid = checkNonNull(valid);
		this.path = path;
		this.error = error;
	}
	
	public MappingElement getElement() {
		return element;
	}
		
	public MappingError getError() {
		return error;
	}

	public List<MappingElement> getPath() {
		return path;
	}

	public boolean isValid() {
		return valid;
	}
	
	/**
	 * Throws IllegalArgumentException on null, otherwise returns its argument so it can wrap an
	 * assignment.
	 */
	protected static <T> T checkNonNull (T t) {
		if (t==null) throw new IllegalArgumentException("Null not allowed");
		return t;
	}
	
	public void setElement(MappingElement element) {
		this.element = element;
	}
	
	public void setError(MappingError error) {
		this.error = error;
	}

	public void setValid(boolean valid) {
		this.valid = valid;
	}
	
	
}
