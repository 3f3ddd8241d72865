/*
 * Ordered registry of constraint definitions holding at most one definition per name, because
 * ConstraintDefinition equality compares names. Adding a definition whose name is already present
 * drops the old entry and appends the new one at the end. Lookup by name scans in insertion order
 * and returns null when nothing matches.
 */
package com.quadaza.mowbly.policy.constraint;

import java.util.Enumeration;
import java.util.Vector;

public class ConstraintDefinitions {
	
	private final Vector<ConstraintDefinition> mElements;
	
	public ConstraintDefinitions() {
		this(new Vector<ConstraintDefinition>());
	}
	
	/**
	 * The given Vector is used directly, so entries already in it are not checked for duplicate
	 * names.
	 */
	public ConstraintDefinitions(Vector<ConstraintDefinition> elements) {
		mElements = elements;
	}
	
	public boolean isEmpty() {
		return mElements.isEmpty();
	}
	
	public void clear() {
		mElements.removeAllElements();
	}
	
	public ConstraintDefinition get(String name) {
		Enumeration<ConstraintDefinition> enumeration = mElements.elements();
		ConstraintDefinition definition;
		while (enumeration.hasMoreElements()) {
			definition = enumeration.nextElement();
			// A null name never matches, because definition names are non-null by construction.
			if (definition.getName().equals(name)) {
				return definition;
			}
		}
		return null;
	}
	
	public void add(ConstraintDefinition definition) {
		// For example, adding a new "a" to [a, b] yields [b, a].
		if (contains(definition)) {
			remove(definition);
		}
		mElements.addElement(definition);
	}
	
	public void add(String name, Class klass) {
		add(new ConstraintDefinition(name, klass));
	}
	
	public void remove(ConstraintDefinition definition) {
		mElements.removeElement(definition);
	}
	
	public boolean contains(ConstraintDefinition definition) {
		return mElements.contains(definition);
	}
	
	public Vector<ConstraintDefinition> values() {
		// Returns the backing Vector itself, so changes made through it change this registry.
		return mElements;
	}
	
	public ConstraintDefinition [] toArray() {
		Vector<ConstraintDefinition> definitions = values();
		ConstraintDefinition [] definitionsArray = new ConstraintDefinition[definitions.size()];
		// copyInto fills a new array, so later changes to the array do not affect the registry.
		definitions.copyInto(definitionsArray);
		return definitionsArray;
	}
}
