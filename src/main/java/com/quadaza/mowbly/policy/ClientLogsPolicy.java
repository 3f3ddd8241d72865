package com.quadaza.mowbly.policy;

import com.quadaza.mowbly.policy.constraint.ConditionalConstraint;
import com.quadaza.mowbly.policy.constraint.ConstraintDefinitions;
import com.quadaza.mowbly.policy.constraint.ConstraintViolationException;
import com.quadaza.mowbly.policy.constraint.ConstraintsBuilder;

/**
 * Manages the client logs policy constraints.
 * 
 */
public class ClientLogsPolicy extends ConstraintsAwarePolicy {
	/**
	 * Policy name.
	 */
	public static final String POLICY_NAME = "ClientLogsPolicy";
	
	/**
	 * Log synchronization frequency constraint.
	 */
	public static final String SYNCHRONIZATION_FREQUENCY_CONSTRAINT = 
		"synchronization-frequency";
	
    /**
     * Client Logs constraint definitions.
     */
    protected static final ConstraintDefinitions sConstraintDefinitions = new ConstraintDefinitions() {
		{
			add(SYNCHRONIZATION_FREQUENCY_CONSTRAINT, ConditionalConstraint.class);
		}
    };
    
    /**
     * Creates a new instance of {@link ClientLogsPolicy}.
     * 
     * @param builder The constraints builder.
     */
    public ClientLogsPolicy(ConstraintsBuilder builder) {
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
    	// A null request also fails this instanceof check and gets IllegalArgumentException.
    	if (request instanceof ClientLogsPolicyRequest == false) {
    		throw new IllegalArgumentException("request has to be an instance of " +
    				"ClientLogsPolicyRequest");
    	}
    	
    	final ClientLogsPolicyRequest req = (ClientLogsPolicyRequest)request;
    	final long elapsedTime = req.getElapsedTime();
    	try {
    		checkSynchronizationFrequency(elapsedTime);
    	}
    	catch(ConstraintViolationException e) {
    		throw new PolicyViolationException(e);
    	}
    }

	/**
	 * Checks the log synchronization frequency.
	 * 
	 * @param elapsedTime The time elapsed since the last synchronization.
	 * 
	 * @throws ConstraintViolationException If the log synchronization
	 * frequency is violated.
	 */
	private void checkSynchronizationFrequency(long elapsedTime) throws 
		ConstraintViolationException {
		final ConditionalConstraint synFrequency = (ConditionalConstraint)getConstraint(
			SYNCHRONIZATION_FREQUENCY_CONSTRAINT);
		// A missing constraint or an elapsed time of -1 passes unchecked. Any other value,
		// including other negatives, is applied.
		if (synFrequency != null && elapsedTime != -1) {
			// an elapsed time of -1 is not checked.
			synFrequency.apply(elapsedTime);
		}
	}
	
	/**
	 * -1 until setLogLevel is called. Neither build nor enforce touches it.
	 */
	private int level = -1;
	public int getLogLevel(){
		return level;
	}
	/**
	 * Any int is accepted without a range check.
	 */
	public void setLogLevel(int level){
		this.level = level;
	}
}
