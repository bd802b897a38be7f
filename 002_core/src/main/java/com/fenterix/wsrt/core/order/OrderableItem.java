/*
 * Pairs an element with an integer position and orders items by ascending position, so sorting
 * puts them in position order. Against any object that is not an OrderableItem, compareTo returns
 * -1.
 */
package com.fenterix.wsrt.core.order;

public class OrderableItem implements Comparable{
	
	public Integer position;

	public Object element;
	
	public OrderableItem(int position, Object element) {
		this.position = new Integer(position);
		this.element = element;
	}

	public Integer getPosition() {
		return position;
	}

	public Object getElement() {
		return element;
	}
	
	@Override
	public int compareTo(Object o) {
		if (o instanceof OrderableItem) {
			return this.position.compareTo(((OrderableItem) o).getPosition());
		} else {
			return -1;
		}
	}
}
