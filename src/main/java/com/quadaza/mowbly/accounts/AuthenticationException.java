/*
 * A checked exception that carries the server's numeric result code alongside its message;
 * getCode() reads the code back.
 */
package com.quadaza.mowbly.accounts;

/**
 * Thrown when the server refuses the account's credentials.
 */
public class AuthenticationException extends Exception {
	private static final long serialVersionUID = 4470950374416738761L;

	/**
	 * Protected, so subclasses can set or read the code directly.
	 */
	protected int mCode;

	/**
	 * @param code The result code the server returned.
	 * @param message The server's message.
	 */
	public AuthenticationException(int code, String message) {
		super(message);
		mCode = code;
	}

	public int getCode() {
		return mCode;
	}
}
