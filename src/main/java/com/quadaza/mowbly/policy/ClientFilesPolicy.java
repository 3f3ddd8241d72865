package com.quadaza.mowbly.policy;

import com.quadaza.mowbly.policy.constraint.ConditionalConstraint;
import com.quadaza.mowbly.policy.constraint.ConstraintDefinitions;
import com.quadaza.mowbly.policy.constraint.ConstraintViolationException;
import com.quadaza.mowbly.policy.constraint.ConstraintsBuilder;

/**
 * Manages client files policy constraints.
 * 
 */
public class ClientFilesPolicy extends ConstraintsAwarePolicy {
	/**
	 * Client files policy name.
	 */
	public static final String POLICY_NAME = "ClientFilesPolicy";
	
	/**
	 * Cache Clear frequency constraint.
	 */
	public static final String CACHE_CLEAR_FREQUENCY_CONSTRAINT = "cache-clear-frequency";
	
    /**
     * Client Files constraint definitions.
     */
    protected static final ConstraintDefinitions sConstraintDefinitions = 
    	new ConstraintDefinitions() {
    		{
    			add(CACHE_CLEAR_FREQUENCY_CONSTRAINT, ConditionalConstraint.class);
    		}
    	};
    
    /**
     * Creates a new instance of {@link ClientFilesPolicy}.
     * 
     * @param builder The constraints builder.
     */
    public ClientFilesPolicy(ConstraintsBuilder builder) {
    	super(builder);
    }
    
    /**
     * Returns the policy name.
     * 
     * @return The policy name.
     */
    public String getName() {
    	return POLICY_NAME;
    }
    
    /**
     * Returns the policy definitions.
     * 
     * @return The policy definitions.
     */
    public ConstraintDefinitions getDefinitions() {
    	return sConstraintDefinitions;
    }

    /**
     * Asks the policy to enforce itself on the instance of the specified request
     * object.
     * 
     * @param request The request object.
     * 
     * @throws PolicyViolationException If an error occurs while enforcing the policy.
     */
    public void enforce(PolicyRequest request) throws PolicyViolationException {
    	// A null request also fails this instanceof check, so it gets IllegalArgumentException,
    	// not NullPointerException.
    	if (request instanceof ClientFilesPolicyRequest == false) {
    		throw new IllegalArgumentException("request has to be an instance of " +
    				"ClientFilesPolicyRequest");
    	}
    	
    	final ClientFilesPolicyRequest req = (ClientFilesPolicyRequest)request;
    	// The time elapsed since the cache was last cleared.
    	final long time = req.getCacheClearElapsedTime();
    	try {
    		checkCacheClearFrequency(time);
    	}
    	catch(ConstraintViolationException e) {
    		throw new PolicyViolationException(e);
    	}
    }
    
    /**
     * Checks the cache clear frequency.
     * 
     * @param time The elapsed time since last cache clear.
     * 
     * @throws ConstraintViolationException If the cache clear frequency
     * is violated.
     */
    private void checkCacheClearFrequency(long time) throws ConstraintViolationException {
		final ConditionalConstraint frequency = 
			(ConditionalConstraint)getConstraint(CACHE_CLEAR_FREQUENCY_CONSTRAINT);
    	// The caller's elapsed time is applied to the configured constraint, else to a min 0
    	// default, but not while the cache was never cleared (-1), as for the logs and analytics
    	// frequencies.
    	if (frequency != null) {
    		// apply the condition.
    		if (time != -1L) {
    			frequency.apply(time);
    		}
    	}
    	else {
    		// create the default condition.
    		ConditionalConstraint defaultFrequency = new ConditionalConstraint();
    		// The fallback is built fresh on each call and never stored in mConstraints.
    		defaultFrequency.setOperator("min");
    		defaultFrequency.setCloudValue(0);
    		if (time != -1L) {
    			defaultFrequency.apply(time);
    		}
    	}
    }
}
