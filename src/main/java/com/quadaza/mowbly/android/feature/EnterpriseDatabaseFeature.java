package com.quadaza.mowbly.android.feature;

import com.quadaza.mowbly.accounts.Account;
import com.quadaza.mowbly.android.EnterpriseMowbly;
import com.quadaza.mowbly.android.accounts.UserAccount;
import com.quadaza.mowbly.android.service.EnterpriseMowblyFile;
import com.quadaza.mowbly.feature.Response;
import com.quadaza.mowbly.pack.Pack;
import com.quadaza.mowbly.policy.DatabasePolicy;
import com.quadaza.mowbly.policy.DatabasePolicyRequest;
import com.quadaza.mowbly.policy.PolicyViolationException;

import java.io.File;

/**
 * The implementation of {@link DatabaseFeature} that is used in Enterprise Mowbly.
 * 
 * This class also checks for the policy and enforce the same for this feature.
 *
 */

/**
 * {@link DatabasePolicy} is enforced in this class.
 *<br/><br/>
 * On the Java side the database is checked for its size.
 *
 */
public class EnterpriseDatabaseFeature extends DatabaseFeature {

	/**
	 * Open a Database
	 * @param name Name of database
	 * @param storageLevel The level where database is stored. Options are Shared and Private, private is set by default.
	 * @param version Version of database
	 * @param password Password(if any) for database
	 * @return {@link Response}
	 */
	@Override
	@SuppressWarnings("unused")
	@Method(
			args = {
				@Argument(name="name", type=String.class),
				@Argument(name="storageLevel", type=int.class),
				@Argument(name="version", type=int.class),
				@Argument(name="password", type=String.class)
			},
			async=true
	)	
	public Response openDatabase(String name, int storageLevel, int version, String password) {
		// The size is read from the file that is about to be opened. For a database that does not
		// yet exist, File.length() gives 0, so the check sees size 0.
		String path = getPath(name, storageLevel);
		try {
			checkPolicy(new File(path).length());
		} catch (PolicyViolationException e) {
			return null;
		}
		return super.openDatabase(name, storageLevel, version, password);
	}

	/**
	 * Get the path of the Database
	 * @param name Name of database
	 * @param storageLevel Level where the database is stored
	 * @return Absolute path of database
	 */
	@Override
	protected String getPath(String name, int storageLevel) {
		// The path depends on the active account, the current pack and the storage level, not only
		// on the name.
		UserAccount account = EnterpriseMowbly.getUserAccountManager().getActiveAccount();
		Pack pack = ((EnterpriseFeatureBinder) binder).getPack();
		return new EnterpriseMowblyFile(name)
			.setPack(pack)
			.setAccount(account)
			.setStorageLevel(storageLevel)
			.getAbsolutePath();
	}

	/**
	 * Returns the database helper after enforcing the policy on its size.
	 * @param uuid Unique ID of the database
	 * @return The database helper, or null if the policy is violated
	 */
	@Override
	protected DatabaseHelper getDatabaseHelper(String uuid) {
		// Every helper lookup re-checks the current size, so a database that grew past the limit
		// after opening is refused on its next use. Callers receive null in that case.
		DatabaseHelper dh = super.getDatabaseHelper(uuid);
		long size = dh.getDatabaseSize();
		try {
			checkPolicy(size);
		} catch (PolicyViolationException e) {
			dh = null;
		}
		return dh;
	}

	/**
	 * Enforces the policy
	 * @param size Size of the database 
	 */
	private void checkPolicy(long size) throws PolicyViolationException {

		// With no pack or no pack policy, the size is not checked at all.
		final Pack pack = ((EnterpriseFeatureBinder)binder).getPack();
		if(pack != null) {
			if (pack.getPolicy() != null) {

				Account account = EnterpriseMowbly.getUserAccountManager().getActiveAccount();
				final long databaseSize = size;

				final DatabasePolicy policy = pack.getPolicy().getDatabasePolicy();
				try {
					policy.enforce(new DatabasePolicyRequest() {
						@Override
						public long getDatabaseSize() {
							return databaseSize;
						}
					});
				} catch (PolicyViolationException e) {
					// Reported before rethrowing, so both callers only have to give up.
					EnterpriseMowbly.getPolicyStore().
						getPolicyViolationHandler().handle(account, pack, policy, e);
					throw e;
				}
			}
		}
	}
}
