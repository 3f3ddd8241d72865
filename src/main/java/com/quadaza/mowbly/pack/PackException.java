package com.quadaza.mowbly.pack;

/**
 * Exception for generic pack related operations.
 */
public class PackException extends Exception {

    /**
     * A fixed value keeps the serialized form compatible across builds.
     */
    private static final long serialVersionUID = -7379613098529663859L;

    /**
     * Constructor for the pack exception which always must have a message explaining the reason for
     * the exception.
     * 
     * @param message to be initialized.
     */
    public PackException(String message) {
        super(message);
    }

    /**
     * Exception without a message.
     */
    public PackException() {
    }

}
