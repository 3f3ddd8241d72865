/*
 * Ordered list of arbitrary, possibly mixed-type objects that ArrayConstraint searches; elements
 * keep insertion order.
 */
package com.quadaza.mowbly.policy.constraint;

import java.util.Vector;

public class Array {

	protected Vector<Object> mElements;
	
	public Array() {
		this(new Vector<Object>());
	}
	
	/**
	 * The given Vector is stored as is, not copied, so changes through either reference show in
	 * both.
	 */
	public Array(Vector<Object> elements) {
		mElements = elements;
	}
	
	public void add(Object element) {
		mElements.addElement(element);
	}
	
	public Object get(int index) throws ArrayIndexOutOfBoundsException {
		return mElements.elementAt(index);
	}
	
	public int size() {
		return mElements.size();
	}
}
