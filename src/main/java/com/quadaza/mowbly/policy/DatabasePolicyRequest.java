/*
 * Gives the database policy the current database size to check against its limits.
 */
package com.quadaza.mowbly.policy;

public interface DatabasePolicyRequest extends PolicyRequest {
	public long getDatabaseSize();
}
