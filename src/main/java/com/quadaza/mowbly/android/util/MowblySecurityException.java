/*
 * A checked exception, so callers must declare or handle it. Each constructor hands its message
 * and cause straight to Exception.
 */
package com.quadaza.mowbly.android.util;

/**
 * This exception is thrown when there is any security issue running Mowbly
 * Client application.
 * 
 */
public class MowblySecurityException extends Exception {

    private static final long serialVersionUID = 1L;

    public MowblySecurityException(String message) {
        super(message);
    }

    public MowblySecurityException(Throwable cause) {
        super(cause);
    }

    public MowblySecurityException(String message, Throwable cause) {
        super(message, cause);
    }
}
