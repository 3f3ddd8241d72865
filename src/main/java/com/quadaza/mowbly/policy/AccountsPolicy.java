package com.quadaza.mowbly.policy;

import android.content.Context;

import com.quadaza.mowbly.enterprise.R;
import com.quadaza.mowbly.policy.constraint.BooleanConstraint;
import com.quadaza.mowbly.policy.constraint.ConditionalConstraint;
import com.quadaza.mowbly.policy.constraint.Constraint;
import com.quadaza.mowbly.policy.constraint.ConstraintDefinitions;
import com.quadaza.mowbly.policy.constraint.ConstraintViolationException;
import com.quadaza.mowbly.policy.constraint.ConstraintsBuilder;

/**
 * Manages accounts policy constraints. Besides the multiple and max accounts
 * constraints, it also supports clearing the account data after logout.
 * 
 */
public class AccountsPolicy extends ConstraintsAwarePolicy {
	/**
	 * Kept so build can read the default clear-data timeout from resources; a null context makes
	 * build throw a NullPointerException whenever the cloud data lacks that constraint.
	 */
	public Context context;
	public static final String POLICY_NAME = "AccountsPolicy";
	/**
	 * Multiple accounts constraint.
	 */
	public static final String MULTIPLE_CONSTRAINT = "multiple";
	
	/**
	 * Max accounts constraint.
	 */
	public static final String MAX_CONSTRAINT = "max_accounts";
	
	/**
	 * Clear account data after logout
	 */
	public static final String CLEAR_DATA_AFTER_LOGOUT_CONSTRAINT = "clear_data_after_logout";

	/**
	 * Accounts constraint definitions.
	 */
	protected static final ConstraintDefinitions sConstraintDefinitions = 
		new ConstraintDefinitions() {
			{
				// The check methods cast getConstraint results to these classes, so a class
				// changed here must also be changed in the matching cast.
				add(MULTIPLE_CONSTRAINT, BooleanConstraint.class);
				add(MAX_CONSTRAINT, ConditionalConstraint.class);
				add(CLEAR_DATA_AFTER_LOGOUT_CONSTRAINT, ConditionalConstraint.class);
			}
		};

	/**
	 * Creates a new instance of {@link AccountsPolicy}.
	 * 
	 * @param builder The appropriate accounts policy builder.
	 * @param context Context object.
	 */
	public AccountsPolicy(ConstraintsBuilder builder, Context context) {
		super(builder);
		this.context = context;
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
		// A null request fails fast with NullPointerException instead of being reported as a
		// policy violation.
		if (request == null) {
			throw new NullPointerException("request cannot be null");
		}
		
		if (request instanceof AccountsPolicyRequest == false) {
			throw new IllegalArgumentException("request has to be an instance of " +
					"AccountsPolicyRequest");
		}
		
		final AccountsPolicyRequest req = (AccountsPolicyRequest)request;
		// The number of accounts that already exist, not counting the one being added.
		final int count = req.getCurrentAccountsCount();
		
		// The checks run in this order and the first violation stops the rest. Any constraint
		// absent from the policy data is skipped.
		try {
			checkMultipleAccounts(count);
			checkMaxAccounts(count);
			checkClearDataAfterLogout(req.getClearDataAfterLogout());
		}
		catch(ConstraintViolationException e) {
			// Callers only ever see PolicyViolationException, with the constraint failure kept as
			// its cause.
			throw new PolicyViolationException(e);
		}
	}
	
	/**
	 * Checks the multiple accounts constraint.
	 * 
	 * @param count The number of existing accounts.
	 * 
	 * @throws ConstraintViolationException If the multiple accounts constraint
	 * is violated.
	 */
	private void checkMultipleAccounts(int count) throws ConstraintViolationException {
		final BooleanConstraint multiple = 
			(BooleanConstraint)getConstraint(MULTIPLE_CONSTRAINT);
		
		// With a count of 0 the multiple flag is never consulted, so this check never blocks the
		// first account.
		if (multiple != null) {
			// if multiple accounts is false and there are already existing 
			// accounts then a new account cannot be created.
			if (count > 0) {
				multiple.apply(true);
			}
		}
	}
	
	/**
	 * Checks the max accounts constraint.
	 * 
	 * @param count The number of existing accounts.
	 * 
	 * @throws ConstraintViolationException If the max accounts constraint
	 * is violated.
	 */
	private void checkMaxAccounts(int count) throws ConstraintViolationException {
		final ConditionalConstraint maxAccounts = 
			(ConditionalConstraint)getConstraint(MAX_CONSTRAINT);
			
		// The count plus one is the total after the new account is added: 2 existing accounts are
		// checked as 3.
		if (maxAccounts != null) {
			// if the max accounts constraint is violated then a new 
			// account cannot be created.
			maxAccounts.apply(count + 1);
		}
	}
	
	/**
	 * Checks the clear data after logout
	 *  
	 * @param timeStamp Time stamp of request made for logout
	 * @throws ConstraintViolationException If the clear data after logout
	 * constraint is violated.
	 */
	protected void checkClearDataAfterLogout(final long timeStamp) throws ConstraintViolationException {
		final ConditionalConstraint clearDataAfterLogout = 
			(ConditionalConstraint)getConstraint(CLEAR_DATA_AFTER_LOGOUT_CONSTRAINT);
			
		// A cloud value of -1 switches this check off. Any other value has the logout timestamp
		// applied to it.
		if (clearDataAfterLogout != null && ConditionalConstraint.getAsLong(clearDataAfterLogout.getCloudValue()) != (-1l)) {
			clearDataAfterLogout.apply(timeStamp);
		}
	}
	
	/**
	 * build is overridden to explicitly take care of the scenario where Cloud might
	 * not have provided this constraint.
	 */
	@Override
	public void build(String data) throws PolicyBuildException{
		try {
			// super.build replaces mConstraints completely, so the default has to be added again
			// after every build.
			super.build(data);
			if(getConstraint(CLEAR_DATA_AFTER_LOGOUT_CONSTRAINT) == null){
				// create() can throw InstantiationException or IllegalAccessException, which are
				// wrapped below as PolicyBuildException.
				final Constraint constraint = getDefinitions().get(CLEAR_DATA_AFTER_LOGOUT_CONSTRAINT).create();
				// The resource must hold a plain decimal long. Otherwise Long.valueOf throws
				// NumberFormatException, which leaves build unwrapped.
				constraint.setCloudValue(Long.valueOf(context.getResources().getString(R.string.account_clear_timeout)));
			    mConstraints.add(constraint);
			}
		} catch (InstantiationException e) {
			throw new PolicyBuildException(e);
		} catch (IllegalAccessException e){
			throw new PolicyBuildException(e);
		}
	}
}
