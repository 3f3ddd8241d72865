/*
 * Collects the code, result and error of one feature call. The code starts at 1 and stays there
 * unless setCode changes it, and result and error stay null until set.
 */
package com.quadaza.mowbly.feature;

/**
 * The answer of a feature method, sent to the page as JSON: {"code":..,"result":..,"error":{"message":..}}.
 * Code 1 means success.
 */
public class Response
{
	private int code = 1;

	private Object result;

	private Error error;

	public void setCode(int code)
	{
		this.code = code;
	}

	public void setResult(Object result)
	{
		this.result = result;
	}

	/**
	 * Wraps the text in an Error, so the JSON carries it as error.message.
	 */
	public void setError(String message)
	{
		setError(new Error(message));
	}

	public void setError(Error error)
	{
		this.error = error;
	}
}
