package com.melnero.rmappc;

/**
 *  Very simple exception that does nothing more than carry a message string.
 */
public class RemoteAppcConnectionException extends Exception
{

    /**
     * Package-private, so only classes in this package can create it.
     */
    RemoteAppcConnectionException(String message)
    {
        super (message);
    }

}
