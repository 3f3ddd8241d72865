/*
 * The policy shipped with a pack. It keeps its modification time and the JSON it came from, and
 * exposes one sub-policy per feature that a pack page may use.
 */
package com.quadaza.mowbly.policy;

/**
 * The policy a pack carries, with one sub-policy per feature.
 */
public interface PackPolicy extends Policy {
	/**
	 * @return the policy's modification time in ms, or -1.
	 */
	public long getModifiedOn();
	/**
	 * @return the JSON the policy was built from.
	 */
	public String toJsonString();
	public FilesPolicy getFilesPolicy();
	public CameraPolicy getCameraPolicy();
	public MessagePolicy getMessagePolicy();
	public DatabasePolicy getDatabasePolicy();
	public HttpPolicy getHttpPolicy();
	public ContactsPolicy getContactsPolicy();
}
