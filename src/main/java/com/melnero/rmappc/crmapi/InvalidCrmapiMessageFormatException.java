package com.melnero.rmappc.crmapi;

/**
 * CRMAPI exception raised for an invalid message format.
 */
public class InvalidCrmapiMessageFormatException
        extends Exception {

    /**
     * This carries only a message text, with no cause attached.
     */
    public InvalidCrmapiMessageFormatException(String text) {
        super(text);
    }
}
