/*
 * Compares two OrderableItem objects by position through compareTo, and returns -1 whenever either
 * one is of another type.
 */
package com.fenterix.wsrt.core.order;

import java.util.Comparator;

public class OrderableItemComparator implements Comparator{

	@Override
	public int compare(Object o1, Object o2) {
		if ((o1 instanceof OrderableItem) && (o2 instanceof OrderableItem)) {
			return ((OrderableItem) o1).compareTo(o2);
		} else {
			return -1;
		}
	}

}
