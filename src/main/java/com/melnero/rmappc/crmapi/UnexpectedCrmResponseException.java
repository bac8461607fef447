package com.melnero.rmappc.crmapi;

/**
 * Thrown when the CRM answers with another verb or return code than the request expects.
 */
public class UnexpectedCrmResponseException
        extends Exception {

    public UnexpectedCrmResponseException(String message) {
        super(message);
    }
}
