package com.quadaza.mowbly.policy;

import com.quadaza.mowbly.policy.constraint.Constraint;
import com.quadaza.mowbly.policy.constraint.ConstraintBuildException;
import com.quadaza.mowbly.policy.constraint.ConstraintDefinitions;
import com.quadaza.mowbly.policy.constraint.ConstraintDefinitionsProvider;
import com.quadaza.mowbly.policy.constraint.Constraints;
import com.quadaza.mowbly.policy.constraint.ConstraintsBuilder;

/**
 * Implementation of {@link EnforceablePolicy} and {@link ConstraintDefinitionsProvider}
 * interfaces. Classes, which are individual policy entities, should derive from this class.
 */
public abstract class ConstraintsAwarePolicy implements EnforceablePolicy,
	ConstraintDefinitionsProvider {

	/**
	 * The constraints builder.
	 */
	protected ConstraintsBuilder mBuilder;
	
	/**
	 * The constraints.
	 */
	protected Constraints mConstraints;
	
	/**
	 * Creates and returns a new instance of {@link ConstraintsAwarePolicy}.
	 * 
	 * @param builder The constraints builder.
	 * 
	 * @throws NullPointerException if builder is null.
	 */
	public ConstraintsAwarePolicy(ConstraintsBuilder builder) {
		// A null builder fails here with NullPointerException, before any build can run.
		setBuilder(builder);
	}
	
	/**
	 * Sets the constraints builder.
	 * 
	 * @param builder The builder.
	 * 
	 * @throws NullPointerException if builder is null.
	 */
	public void setBuilder(ConstraintsBuilder builder) {
		if (builder == null) {
			throw new NullPointerException("builder cannot be null");
		}
		mBuilder = builder;
	}
	
	/**
	 * Returns the constraint for the specified name. If no constraint could be
	 * found then this method returns null.
	 * 
	 * @param name The constraint name.
	 * 
	 * @return The {@link Constraint} implementation; else null.
	 */
	public Constraint getConstraint(String name) {
		// Returns null both before the first build and for an unknown name. Callers treat null as
		// no restriction.
		return mConstraints != null ? mConstraints.get(name) : null;
	}
	
	/**
	 * Builds the policy instance from the specified data. This method inturn
	 * calls {@link ConstraintsBuilder#build(ConstraintDefinitionsProvider, String)}
	 * method for the parsing and building of the constraints.
	 * 
	 * @param data The data containing the policy information.
	 * 
	 * @throws PolicyBuildException if the specified data is invalid or null.
	 */
	public void build(String data) throws PolicyBuildException {
		try {
			// Each build replaces the whole constraint set. If the builder throws, the previous
			// constraints stay in place.
			mConstraints = mBuilder.build(this, data);
		}
		catch(ConstraintBuildException e) {
			// Builder failures reach callers only as PolicyBuildException, with the original kept
			// as its cause.
			throw new PolicyBuildException(e);
		}
	}
	
	/**
	 * Returns the policy definitions.
	 * 
	 * @return The policy definitions.
	 */
	public abstract ConstraintDefinitions getDefinitions();
	
	/**
	 * Enforces the constraint by asking the corresponding constraints to
	 * apply the value passed as the parameter.
	 * 
	 * @param request The request object.
	 * 
	 * @throws PolicyViolationException if an error occurs while enforcing
	 * the policy.
	 */
	public abstract void enforce(PolicyRequest request) throws PolicyViolationException;
}
