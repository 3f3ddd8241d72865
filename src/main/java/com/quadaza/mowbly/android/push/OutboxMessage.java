/*
 * Outgoing counterpart of InboxMessage, adding a pack name and the users and roles to address. All
 * three are null until set, and nothing here parses or checks them.
 */
package com.quadaza.mowbly.android.push;

/**
 * A message to send; users and roles are raw JSON strings.
 */
public class OutboxMessage extends PushMessage {

	private String packName;
	private String users;
	private String roles;

	public String getPackName() {
		return packName;
	}

	public void setPackName(String packName) {
		this.packName = packName;
	}

	public String getUsers() {
		return users;
	}

	public void setUsers(String users) {
		this.users = users;
	}

	public String getRoles() {
		return roles;
	}

	public void setRoles(String roles) {
		this.roles = roles;
	}
}
