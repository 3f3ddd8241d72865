/*
 * Holds the message of a failed feature call, for the Response it is set on.
 */
package com.quadaza.mowbly.feature;

public class Error
{
	private String message;

	public Error(String message)
	{
		this.message = message;
	}
}
