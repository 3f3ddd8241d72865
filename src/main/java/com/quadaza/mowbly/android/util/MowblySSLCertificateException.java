/*
 * Narrows MowblySecurityException to certificate failures, so callers can catch them apart from
 * other security errors. All three constructors pass straight through to the parent.
 */
package com.quadaza.mowbly.android.util;

/**
 * This exception is thrown when there are SSL Certificate
 * issue while communicating to server.
 */
public class MowblySSLCertificateException extends MowblySecurityException {

    private static final long serialVersionUID = 1L;

    /**
     * SSL Certificate exception.
     */
    public MowblySSLCertificateException(String message) {
        super(message);
    }

    public MowblySSLCertificateException(Throwable cause) {
        super(cause);
    }

    public MowblySSLCertificateException(String message, Throwable cause) {
        super(message, cause);
    }
}
