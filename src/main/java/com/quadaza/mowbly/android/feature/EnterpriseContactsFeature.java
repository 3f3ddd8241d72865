package com.quadaza.mowbly.android.feature;

import com.quadaza.mowbly.accounts.Account;
import com.quadaza.mowbly.android.EnterpriseMowbly;
import com.quadaza.mowbly.feature.Response;
import com.quadaza.mowbly.pack.Pack;
import com.quadaza.mowbly.policy.ContactsPolicy;
import com.quadaza.mowbly.policy.ContactsPolicyRequest;
import com.quadaza.mowbly.policy.PolicyViolationException;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

/**
 * The implementation of {@link ContactsFeature}. All the methods are the same as its super class.
 * 
 * This class also checks for Policy associated with ContactsFeature.
 *
 */

/**
 * All methods in this class enforce policy of some sort.
 * 
 */
public class EnterpriseContactsFeature extends ContactsFeature {

	/**
	 * Find a contact. 
	 * @param filter A search keyword.
	 * @param options 
	 * @return {@link Response}
	 */
	@Override
	@SuppressWarnings("unused")
	@Method(
			args = {
		    	@Argument(name="filter", type=String.class),
		    	@Argument(name="options", type=JsonObject.class)
			},
			async=true
	)
	public Response findContact(String filter, JsonObject options) {
		try {
			// Arguments are (isRead, isWrite, isDelete); searching is checked as a read.
			checkPolicy(true, false, false);
		} catch (PolicyViolationException e) {
			// The violation was already reported to the policy handler. Null means the super
			// method is never reached.
			return null;
		}
		return super.findContact(filter, options);
	}

	/**
	 * 
	 * @param info A JsonObject representing the Contact object.
	 * @return {@link Response}
	 */
	@Override
	@SuppressWarnings("unused")
	@Method(
			args = {
		    	@Argument(name="info", type=JsonObject.class)
			},
			async=true
	)
	public Response saveContact(JsonObject info) {
		try {
			// Saving is checked only as a write.
			checkPolicy(false, true, false);
		} catch (PolicyViolationException e) {
			return null;
		}
		return super.saveContact(info);
	}

	/**
	 * Delete selected contact.
	 * @param id ContactId
	 * @return {@link Response}
	 */
	@Override
	@SuppressWarnings("unused")
	@Method(
			args = {
		    	@Argument(name="id", type=String.class)
			},
			async=true
	)
	public Response deleteContact(String id) {
		try {
			// Deletion has its own flag rather than counting as a write.
			checkPolicy(false, false, true);
		} catch (PolicyViolationException e) {
			return null;
		}
		return super.deleteContact(id);
	}

	/**
	 * Checks the read policy and then lets the super class pick a contact.
	 * 
	 * @param filter Set of key,values to filter the contacts displayed as per requirement
	 * @param multiple A flag for selecting multiple contacts
	 * @param chooseProperty A flag to enable/disable the property selection after contact selection
	 * @param performDefaultAction A flag to enable/disabled the perform default action
	 * @param callbackId A pointer to the callback method in the caller Page's activity
	 * @return {@link Response}
	 */
	@Override
	@Method(
			args = {
				@Argument(name="filter", type=JsonArray.class),
				@Argument(name="multiple", type=boolean.class),
				@Argument(name="chooseProperty", type=boolean.class),
				@Argument(name="performDefaultAction", type=boolean.class)
			},
			async=true,
			callback=true
		)
	public Response pickContact(
		JsonArray filter, boolean multiple,
		boolean chooseProperty, boolean performDefaultAction,
		String callbackId) {
		try {
			// Picking is checked as a read. The callback id is handed on only when the check
			// passes.
			checkPolicy(true, false, false);
		} catch (PolicyViolationException e) {
			return null;
		}
		return super.pickContact(
			filter, multiple, chooseProperty, performDefaultAction, callbackId);
	}


	/**
	 * Opens up contact view for a given Contact ID 
	 * @param id ID of a contact
	 * @return {@link Response}
	 */
	@Override
	@SuppressWarnings("unused")
	@Method(
			args = {
		    	@Argument(name="id", type=String.class)
			},
			async=true)

	public Response viewContact(String id) {
		try {
			// Viewing is checked as a read, like find and pick.
			checkPolicy(true, false, false);
		} catch (PolicyViolationException e) {
			return null;
		}
		return super.viewContact(id);
	}

	/**
	 * Passes when there is no pack or the pack has no policy. Otherwise exactly the given flags
	 * are sent to the contacts policy; a violation is reported to the handler and rethrown.
	 */
	public void checkPolicy(boolean isRead, boolean isWrite, boolean isDelete) throws PolicyViolationException {
		final Pack pack = ((EnterpriseFeatureBinder)binder).getPack();
		if(pack != null) {
			if (pack.getPolicy() != null) {

				Account account = EnterpriseMowbly.getUserAccountManager().getActiveAccount();
				// Final copies let the anonymous request below capture the flags.
				final boolean finalIsRead = isRead;
				final boolean finalIsWrite = isWrite;
				final boolean finalIsDelete = isDelete;

				final ContactsPolicy policy = pack.getPolicy().getContactsPolicy();
				try {
					policy.enforce(new ContactsPolicyRequest() {
						@Override
						public boolean isReadContactRequest() {
							return finalIsRead;
						}
						@Override
						public boolean isWriteContactRequest() {
							return finalIsWrite;
						}
						@Override
						public boolean isDeleteContactRequest() {
							return finalIsDelete;
						}
					});
				} catch (PolicyViolationException e) {
					// The handler runs before the rethrow, so each caller only needs to return
					// null.
					EnterpriseMowbly.getPolicyStore().
						getPolicyViolationHandler().handle(account, pack, policy, e);
					throw e;
				}
	
			}
		}
	}
}
