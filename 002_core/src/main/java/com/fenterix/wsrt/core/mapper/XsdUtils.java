package com.fenterix.wsrt.core.mapper;

import com.fenterix.clerk.rdfxml.XsdReservedAttribute;
import com.fenterix.sw.elements.URIRef;

public class XsdUtils {

	/**
	 * Checks that the argument is not null
	 * 
	 * @param t
	 *            Object to check
	 * @return passed object
	 * @throws IllegalArgumentException
	 *             if object is null
	 */
	protected static <T> T checkNonNull(T t) {
		if (t == null) {
			throw new IllegalArgumentException("Null not allowed");
		}
		return t;
	}

	/**
	 * Checks if an element is used, by XSD specifications, as a meta-attribute.
	 * 
	 * @param element
	 *            Must not be null
	 * @return true if is considered a reserved XSD attribute (currently inspects
	 *         for : xsi:type, xsi:schemaLocation,
	 *         xsi:noNamespaceSchemaLocation and xsi:nil).
	 */
	public static boolean isXsdReservedAttribute(final URIRef element) {
		checkNonNull(element);
		// Exactly these four reserved attributes are tested. The null check above runs first, so
		// isEquals never gets a null element from this method.
		return XsdReservedAttribute.XSI_TYPE.isEquals(element)
				|| XsdReservedAttribute.XSI_SCHEMALOCATION.isEquals(element)
				|| XsdReservedAttribute.XSI_NONAMESPACE_SCHEMALOCATION
						.isEquals(element)
				|| XsdReservedAttribute.XSI_NIL.isEquals(element);
	}
}
