/*
 * Ordered collection of constraints keyed by name. Each constraint is wrapped in a private element
 * whose equality compares only the name captured when it was added. Adding a constraint whose name
 * is present removes the earlier one and appends the new one at the end. Lookup by name scans in
 * insertion order. values and toArray build new containers on each call.
 */
package com.quadaza.mowbly.policy.constraint;

import java.util.Enumeration;
import java.util.Vector;

public class Constraints {

	private Vector<ConstraintElement> elements;

	public Constraints(Vector<Constraint> constraints) {
		elements = new Vector<ConstraintElement>();
		
		// A null Vector is treated as empty; input constraints sharing a name collapse to the last
		// one, as add replaces by name.
		Enumeration<Constraint> enumeration = (constraints == null) ? new Vector<Constraint>().elements() :
				constraints.elements();
    	while (enumeration.hasMoreElements()) {
    		add(enumeration.nextElement());
    	}
	}

	public Constraints() {
		this(null);
	}

	public boolean isEmpty() {
		return elements.isEmpty();
	}

	public void clear() {
		elements.removeAllElements();
	}

	public Constraint get(String name) {
		Enumeration<ConstraintElement> enumeration = elements.elements();
		ConstraintElement el;
		while (enumeration.hasMoreElements()) {
			el = enumeration.nextElement();
			// Compares against the name captured at add time, so renaming a constraint afterwards
			// does not change the key that finds it.
			if (el.mName.equals(name)) {
				return el.mConstraint;
			}
		}
		return null;
	}

	public void add(Constraint constraint) {
		if (contains(constraint))
			remove(constraint);
		elements.addElement(new ConstraintElement(constraint));
	}

	public void remove(Constraint constraint) {
		// A throwaway wrapper with the same name is enough, since removeElement uses equals and
		// removes the first element with that name.
		elements.removeElement(new ConstraintElement(constraint));
	}

	public boolean contains(Constraint constraint) {
		return elements.contains(new ConstraintElement(constraint));
	}

	public Vector<Constraint> values() {
		Vector<Constraint> constraints = new Vector<Constraint>();
		Enumeration<ConstraintElement> enumeration = elements.elements();
		ConstraintElement el;
		while (enumeration.hasMoreElements()) {
			el = enumeration.nextElement();
			constraints.addElement(el.mConstraint);
		}
		return constraints;
	}

	public Constraint[] toArray() {
		Vector<Constraint> constraints = values();
		Constraint [] constraintsArray = new Constraint[constraints.size()];
		constraints.copyInto(constraintsArray);
		return constraintsArray;
	}

	private static class ConstraintElement {

		String mName;
		Constraint mConstraint;

		ConstraintElement(Constraint constraint) {
			// The constraint must be non-null, and its name is copied here once.
			mName = constraint.getName();
			mConstraint = constraint;
		}

		public boolean equals(Object obj) {
			if (obj == this) {
				return true;
			}
			if (obj == null || !(obj instanceof ConstraintElement)) {
				return false;
			}
			String otherName = ((ConstraintElement) obj).mName;
			// Two null names count as equal, so at most one unnamed constraint is kept.
			return (mName == null) ? (otherName == null) : mName.equals(otherName);
		}
	}
}
