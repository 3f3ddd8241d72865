/*
 * Tells the contacts policy whether a read, write or delete of contacts is asked for.
 */
package com.quadaza.mowbly.policy;

public interface ContactsPolicyRequest extends PolicyRequest {
	public boolean isReadContactRequest();
	public boolean isWriteContactRequest();
	public boolean isDeleteContactRequest();
}
