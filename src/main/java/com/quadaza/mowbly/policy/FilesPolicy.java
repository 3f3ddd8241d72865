/*
 * Enforces file-system requests by mapping the request kind and its integer storage type onto
 * boolean and conditional constraints. A read checks read access, plus SD card access for storage
 * type 1. A write checks write access, then SD card access for type 1, the internal size for type
 * 0 or the cache size for type 2. Checks run in that order and stop at the first
 * ConstraintViolationException, which enforce rethrows as PolicyViolationException. A request that
 * is neither a read nor a write passes unchecked.
 */
package com.quadaza.mowbly.policy;

import com.quadaza.mowbly.policy.constraint.BooleanConstraint;
import com.quadaza.mowbly.policy.constraint.ConditionalConstraint;
import com.quadaza.mowbly.policy.constraint.ConstraintDefinitions;
import com.quadaza.mowbly.policy.constraint.ConstraintViolationException;
import com.quadaza.mowbly.policy.constraint.ConstraintsBuilder;

/**
 * Policy for reading from or writing to file system.
 */
public class FilesPolicy extends ConstraintsAwarePolicy {
	
	public static final String NAME = "FilesPolicy";
	
	public static final String 
			READ_ACCESS_CONSTRAINT = "read_access",
			WRITE_ACCESS_CONSTRAINT = "write_access",
			SDCARD_ACCESS_CONSTRAINT = "sdcard_access",
			MAX_INTERNAL_FILESYSTEM_SIZE_CONSTRAINT = "max_internal_filesystem_size",
			MAX_CACHE_FILESYSTEM_SIZE_CONSTRAINT = "max_cache_filesystem_size",
			ENCRYPT_CONSTRAINT = "encrypt",
			CACHE_CLEAR_FREQUENCY_CONSTRAINT = "cache_clear_frequency";

	
	/**
	 * Created once at class load and shared by all instances; enforce calls its checks in its own
	 * fixed order, independent of the order listed here.
	 */
	protected static final ConstraintDefinitions 
			sConstraintDefinitions = new ConstraintDefinitions() {{
				add(MAX_INTERNAL_FILESYSTEM_SIZE_CONSTRAINT, ConditionalConstraint.class);
				add(WRITE_ACCESS_CONSTRAINT, BooleanConstraint.class);
				add(MAX_CACHE_FILESYSTEM_SIZE_CONSTRAINT, ConditionalConstraint.class);
				add(READ_ACCESS_CONSTRAINT, BooleanConstraint.class);
				add(ENCRYPT_CONSTRAINT, BooleanConstraint.class);
				add(SDCARD_ACCESS_CONSTRAINT, BooleanConstraint.class);
			}}; 

	public FilesPolicy(ConstraintsBuilder builder) {
		super(builder);
	}
	
	@Override
	public String getName() {
		return NAME;
	}
	
	@Override
	public ConstraintDefinitions getDefinitions() {
		return sConstraintDefinitions;
	}

	@Override
	public void enforce(PolicyRequest request) throws PolicyViolationException {
		if (request == null) {
			throw new NullPointerException("request cannot be null");
		}
		if (!(request instanceof FilesPolicyRequest)) {
			throw new IllegalArgumentException("request has to be an instance of FilesPolicyRequest");
		}
		FilesPolicyRequest req = (FilesPolicyRequest) request;
		try {
			// Read once and compared with the literals 0, 1 and 2; any other value skips every
			// storage-specific check, so a write then needs only write access.
			int storageType = req.getStorageType();
			if (req.isReadRequest()) {
				checkReadAccess();
				// For a read, only storage type 1 adds a check; reads from types 0 and 2 get no
				// size check.
				if (storageType == 1) {
					checkSDCardAccess();
				}
			} else if (req.isWriteRequest()) {
				checkWriteAccess();
				if (storageType == 1) {
					checkSDCardAccess();
				} else if (storageType == 0) {
					// Example: a write with storage type 0 and internal usage 500 runs
					// write_access, then applies 500 to max_internal_filesystem_size; the cache
					// usage getter is never called.
					checkInternalStorageSize(req.getInternalStorageSizeUsed());
				} else if (storageType == 2) {
					checkCacheStorageSize(req.getCacheStorageSizeUsed());
				}
			}
		} catch (ConstraintViolationException cve) {
			throw new PolicyViolationException(cve);
		}
	}
	
	private void checkBooleanConstraint(String name) throws ConstraintViolationException {
		BooleanConstraint constraint = (BooleanConstraint) getConstraint(name);
		if (constraint != null) {
			constraint.apply(true);
		}
	}
	
	/**
	 * Shared by both size checks; a missing constraint lets any value pass, and the long value
	 * goes to the constraint unchanged.
	 */
	private void checkConditionalConstraint(String name, long value) throws ConstraintViolationException {
		ConditionalConstraint constraint = (ConditionalConstraint) getConstraint(name);
		if (constraint != null) {
			constraint.apply(value);
		}
	}
	
	protected void checkReadAccess() throws ConstraintViolationException {
		checkBooleanConstraint(READ_ACCESS_CONSTRAINT);
	}
	
	protected void checkWriteAccess() throws ConstraintViolationException {
		checkBooleanConstraint(WRITE_ACCESS_CONSTRAINT);
	}
	
	protected void checkSDCardAccess() throws ConstraintViolationException {
		checkBooleanConstraint(SDCARD_ACCESS_CONSTRAINT);
	}
	
	protected void checkInternalStorageSize(long internalStorageSize) throws ConstraintViolationException {
		checkConditionalConstraint(MAX_INTERNAL_FILESYSTEM_SIZE_CONSTRAINT, internalStorageSize);
	}

	protected void checkCacheStorageSize(long cacheStorageSize) throws ConstraintViolationException {
		checkConditionalConstraint(MAX_CACHE_FILESYSTEM_SIZE_CONSTRAINT, cacheStorageSize);
	}
}
