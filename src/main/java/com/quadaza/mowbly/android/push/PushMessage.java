/*
 * Plain mutable holder with a getter and setter per field and no other behaviour. Subclasses add
 * the fields that only one direction needs. Strings start as null and the numeric codes as 0.
 */
package com.quadaza.mowbly.android.push;

/**
 * The fields inbox and outbox messages share. The identifier is the local database row id.
 */
public abstract class PushMessage {

	/**
	 * -1 marks a message that has no local row yet.
	 */
	private long identifier = -1;
	private int action;
	private String accountName;
	private int space;
	private String data;
	private String title;
	private String message;

	public long getIdentifier() {
		return identifier;
	}

	public void setIdentifier(long identifier) {
		this.identifier = identifier;
	}

	public int getAction() {
		return action;
	}

	public void setAction(int action) {
		this.action = action;
	}

	public String getAccountName() {
		return accountName;
	}

	public void setAccountName(String accountName) {
		this.accountName = accountName;
	}

	public int getSpace() {
		return space;
	}

	public void setSpace(int space) {
		this.space = space;
	}

	public String getData() {
		return data;
	}

	public void setData(String data) {
		this.data = data;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}
}
