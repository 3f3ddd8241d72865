/*
 * Pairs a constraint name with a class implementing Constraint. Both are checked at construction.
 * create makes a fresh instance through the class's no-argument constructor and stamps it with the
 * name. Equality compares names only, so two definitions that share a name but not a class are
 * equal.
 */
package com.quadaza.mowbly.policy.constraint;

public final class ConstraintDefinition {

	private final String mName;
	private final Class mKlass;
	
	public ConstraintDefinition(String name, Class klass) {
		if (name == null) {
			throw new NullPointerException("name cannot be null");
		}
		
		if (klass == null) {
			throw new NullPointerException("klass cannot be null");
		}
		
		if (!Constraint.class.isAssignableFrom(klass)) {
			throw new IllegalArgumentException("klass has to implement Constraint interface");
		}
		
		mName = name;
		mKlass = klass;
	}
	
	public String getName() {
		return mName;
	}
	
	public Constraint create() throws InstantiationException, IllegalAccessException {
		// The class needs an accessible no-argument constructor; otherwise newInstance throws one
		// of the two declared exceptions.
		Constraint constraint = (Constraint) mKlass.newInstance();
		constraint.setName(mName);
		return constraint;
	}
	
	public String toString() {
		return "Definition [" + mName + ", " + mKlass.getName() + "]";
	}
	
	public boolean equals(Object obj) {
		return ((obj == this) ? true : ((obj == null || !(obj instanceof ConstraintDefinition)) ? false :
			getName().equals(((ConstraintDefinition) obj).getName())));
	}
}
