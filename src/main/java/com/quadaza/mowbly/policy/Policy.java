/*
 * Base type of every policy, identified only by its name.
 */
package com.quadaza.mowbly.policy;

/**
 * A named policy. The name prefixes the policy's stored attributes and names it in obligation
 * events.
 */
public interface Policy {
	public String getName();
}
