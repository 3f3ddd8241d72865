/*
 * Adds a server id and a pack id to the shared push fields. Both are 0 until set, unlike the local
 * identifier, which starts at -1.
 */
package com.quadaza.mowbly.android.push;

/**
 * A received message; the id is the server's.
 */
public class InboxMessage extends PushMessage {

	private long id;
	private long packId;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public long getPackId() {
		return packId;
	}

	public void setPackId(long packId) {
		this.packId = packId;
	}
}
