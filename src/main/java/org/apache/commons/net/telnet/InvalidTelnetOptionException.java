package org.apache.commons.net.telnet;

/***
 * Exception class for encapsulation of Telnet option negotiation errors
 *
 ***/

public class InvalidTelnetOptionException extends Exception
{
    private final int optionCode;
    private final String msg;

    /***
     * Constructor for the exception.
     * Stores the option code and an explanatory message.
     * @param message Message text explaining the reason for the exception.
     * @param optcode Telnet Option Code value invalid
     ***/
    public InvalidTelnetOptionException(String message, int optcode)
    {
        optionCode = optcode;
        msg = message;
    }


    /***
     * Returns the error message with the option code that caused the
     * exception
     * @return the cumulative error message
     ***/
    @Override
	public String getMessage()
    {
        // For example, message "bad option" with code 24 yields "bad option: 24".
        return msg + ": " + optionCode;
    }
}
