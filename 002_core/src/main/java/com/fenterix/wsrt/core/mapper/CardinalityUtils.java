package com.fenterix.wsrt.core.mapper;

import com.fenterix.clerk.rdfxml.Cardinality;
import com.fenterix.sw.Model;
import com.fenterix.sw.elements.URIRef;
import com.fenterix.sw.mimpl.MemMultiIndexModel;

/**
 * Static cardinality checks on an RDF model. A count is the number of statements found for one
 * subject and one property, whatever the object. Each method decides for itself what an UNBOUNDED
 * bound means.
 */
public class CardinalityUtils {

	/**
	 * Marks an open upper bound. It is only ever tested by equality, so any other negative bound
	 * is compared as a plain number.
	 */
	private static final int UNBOUNDED = -1;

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
	 * Checks that the specified element has properties of a given type. Checks
	 * that this is <B>equal</B> to a given value.
	 * 
	 * @param rdfmodel
	 *            Model not null
	 * @param elementInstanceId
	 *            URIRef of the element instance
	 * @param numOccurrences
	 *            Value to compare
	 * @return <i>true</i> if [numOccurrences != unbounded] AND [numOccurrences ==
	 *         model.getNumOccurrences(elementInstanceId, propertyId)]
	 *         <i>false</i> otherwise
	 */
	private static boolean hasNumProperties(final Model rdfmodel,
			final URIRef elementInstanceId, final URIRef propertyId,
			int numOccurrences) {
		checkNonNull(rdfmodel);
		checkNonNull(elementInstanceId);
		checkNonNull(propertyId);
		// An unbounded bound never equals a count, so this returns false instead of comparing the
		// count with -1.
		if (numOccurrences == UNBOUNDED) {
			return false;
		}
		// A null object matches any value, so every statement with this subject and property is
		// counted.
		final int props = rdfmodel.find(elementInstanceId, propertyId,
				null).size();
		return props == numOccurrences;
	}

	/**
	 * Checks that the specified element has properties of a given type. Checks
	 * that this is <B>lower than</B> a given value.
	 * 
	 * @return <i>true</i> if [numOccurrences == unbounded] or
	 *         [model.getNumOccurrences(elementInstanceId, propertyId) <
	 *         numOccurrences] <i>false</i> otherwise
	 */
	private static boolean hasLessProperties(final Model rdfmodel,
			final URIRef elementInstanceId, final URIRef propertyId,
			int numOccurrences) {
		checkNonNull(rdfmodel);
		checkNonNull(elementInstanceId);
		checkNonNull(propertyId);
		// An unbounded maximum always leaves room for one more, whatever the count.
		if (numOccurrences == UNBOUNDED) { // infty
			return true;
		}
		final int props = rdfmodel.find(elementInstanceId, propertyId,
				null).size();
		return props < numOccurrences;
	}

	/**
	 * Checks that the specified element has properties of a given type. Checks
	 * that this is <B>greater than</B> a given value.
	 * 
	 * @return <i>true</i> if [numOccurrences != unbounded] AND
	 *         [model.getNumOccurrences(elementInstanceId, propertyId) >
	 *         numOccurrences] <i>false</i> otherwise
	 */
	private static boolean hasMoreProperties(final Model rdfmodel,
			final URIRef elementInstanceId, final URIRef propertyId,
			int numOccurrences) {
		checkNonNull(rdfmodel);
		checkNonNull(elementInstanceId);
		checkNonNull(propertyId);
		if (numOccurrences == UNBOUNDED) { // infty
			return false;
		}
		final int props = rdfmodel.find(elementInstanceId, propertyId,
				null).size();
		return props > numOccurrences;
	}

	/**
	 * Checks that the specified element has properties of a given type. Checks
	 * that this is <B>lower than or equal to</B> a given value.
	 * 
	 * @return <i>true</i> if [numOccurrences == unbounded] or
	 *         [model.getNumOccurrences(elementInstanceId, propertyId) <=
	 *         numOccurrences] <i>false</i> otherwise
	 */
	private static boolean hasLessOrEqualProperties(final Model rdfmodel,
			final URIRef elementInstanceId, final URIRef propertyId,
			int numOccurrences) {
		checkNonNull(rdfmodel);
		checkNonNull(elementInstanceId);
		checkNonNull(propertyId);
		// An unbounded maximum admits every count.
		if (numOccurrences == UNBOUNDED) { // infty
			return true;
		}
		final int props = rdfmodel.find(elementInstanceId, propertyId,
				null).size();
		return props <= numOccurrences;
	}

	/**
	 * Checks that the specified element has at least properties of a given type.
	 * 
	 * 
	 * @return <i>true</i> if [numOccurrences != unbounded] AND
	 *         [model.getNumOccurrences(elementInstanceId, propertyId) >=
	 *         numOccurrences] <i>false</i> otherwise
	 */
	private static boolean hasMoreOrEqualProperties(final Model rdfmodel,
			final URIRef elementInstanceId, final URIRef propertyId,
			int numOccurrences) {
		// This method does not check its arguments, so callers must pass non-null values.
		if (numOccurrences == UNBOUNDED) { // infty
			return false;
		}
		final int props = rdfmodel.find(elementInstanceId, propertyId,
				null).size();
		// Example: with 2 statements, a bound of 2 gives true and a bound of 3 gives false.
		return props >= numOccurrences;
	}

	/**
	 * Checks that the specified element has exactly the specified number of
	 * properties of a given type.
	 * 
	 * 
	 * @return <i>true</i> if [maxOccurrences != unbounded] AND [maxOccurrences
	 *         == model.getNumOccurrences(elementInstanceId, propertyId)]
	 *         <i>false</i> otherwise
	 */
	public static boolean hasMaxProperties(final Model rdfmodel,
			final URIRef elementInstanceId, final URIRef propertyId,
			int maxOccurrences) {
		checkNonNull(rdfmodel);
		checkNonNull(elementInstanceId);
		checkNonNull(propertyId);
		// This is an exact match, not an upper limit. With max 3 and 2 statements it returns
		// false.
		return hasNumProperties(rdfmodel, elementInstanceId, propertyId,
				maxOccurrences);
	}

	/**
	 * Checks that the specified element has exactly the specified number of
	 * properties of a given type.
	 * 
	 * 
	 * @return <i>true</i> if [minOccurrences != unbounded] AND [minOccurrences
	 *         == model.getNumOccurrences(elementInstanceId, propertyId)]
	 *         <i>false</i> otherwise
	 */
	public static boolean hasMinProperties(final Model rdfmodel,
			final URIRef elementInstanceId, final URIRef propertyId,
			int minOccurrences) {
		checkNonNull(rdfmodel);
		checkNonNull(elementInstanceId);
		checkNonNull(propertyId);
		// This runs the same equality test as hasMaxProperties; only the parameter name differs.
		// With min 1 and 2 statements it returns false.
		return hasNumProperties(rdfmodel, elementInstanceId, propertyId,
				minOccurrences);
	}

	/**
	 * Checks that the specified element has at least the specified number
	 * of properties of a given type.
	 * 
	 * @param rdfmodel
	 *            Not null, Model to check
	 * @param elementInstanceId
	 *            Not null, a reference to a element
	 * @param propertyId
	 *            Not null, a reference to a property
	 * @param card
	 *            Not null, a Cardinality object
	 * @return true if the number of properties of type <i>propertyId</i> for
	 *         element <i>elementInstanceId</i> is greater or equal (>=)
	 *         than <i>card.min</i>
	 */
	public static boolean hasMinPropertiesAtLeast(final Model rdfmodel,
			final URIRef elementInstanceId, final URIRef propertyId,
			Cardinality card) {
		checkNonNull(rdfmodel);
		checkNonNull(elementInstanceId);
		checkNonNull(propertyId);
		checkNonNull(card);
		// A min of UNBOUNDED gives false, however many statements exist. With min 1 and 0
		// statements the result is false too.
		return hasMoreOrEqualProperties(rdfmodel, elementInstanceId, propertyId,
				card.getMin());
	}

	/**
	 * Checks that the specified element has at max the specified number
	 * of properties of a given type.
	 * 
	 * @param rdfmodel
	 *            Not null, Model to check
	 * @param elementInstanceId
	 *            Not null, a reference to a element
	 * @param propertyId
	 *            Not null, a reference to a property
	 * @param card
	 *            Not null, a Cardinality object
	 * @return true if the number of properties of type <i>propertyId</i> for
	 *         element <i>elementInstanceId</i> is lower or equal (<=)
	 *         than <i>card.max</i>
	 */
	public static boolean hasMaxPropertiesAtMaximum(final Model rdfmodel,
			final URIRef elementInstanceId, final URIRef propertyId,
			Cardinality card) {
		checkNonNull(rdfmodel);
		checkNonNull(elementInstanceId);
		checkNonNull(propertyId);
		return hasLessOrEqualProperties(rdfmodel, elementInstanceId,
				propertyId, card.getMax());
	}

	/**
	 * Checks that the specified element has a valid number of properties of a given type to create a new one.
	 * 
	 * @param rdfmodel
	 *            Not null, Model to check
	 * @param parentInstance
	 *            Not null, parent of current element
	 * @param currentSon
	 *            Not null, property being processed
	 * @param card
	 *            Cardinality of given parent child
	 * @return true if model.find(parentInstance, currentSon) < maxOccurences
	 *         OR maxOccurence is Unbounded
	 */
	public static boolean canCreateNewProperty(final MemMultiIndexModel rdfmodel,
			final URIRef parentInstance, final URIRef currentSon, Cardinality card) {
		checkNonNull(rdfmodel);
		checkNonNull(parentInstance);
		checkNonNull(currentSon);
		checkNonNull(card);
		// get max cardinality for new element
		final int max = card.getMax();
		// The test is strictly lower. With max 3 and 2 existing statements one more may be
		// created; with 3 existing it may not.
		return hasLessProperties(rdfmodel, parentInstance, currentSon, max);
	}

}
