/*
 * Sends bytes through the client with Telnet escaping. When the client reports requesting WONT for
 * BINARY, a CR is followed by LF (or NUL) and IAC is doubled; otherwise only IAC is doubled.
 * Writes lock on the client.
 */
package org.apache.commons.net.telnet;

import java.io.IOException;
import java.io.OutputStream;

final class TelnetOutputStream extends OutputStream
{
    private final TelnetClient __client;
    private boolean __convertCRtoCRLF;
    private boolean __lastWasCR;


    TelnetOutputStream(TelnetClient client)
    {
        __convertCRtoCRLF = true;
	    __lastWasCR = false;
        __client = client;
    }


    @Override
    public void write(int ch) throws IOException
    {
	    synchronized (__client) {
	        // Masking maps a signed byte into 0..255, so byte -1 becomes 255 and matches IAC.
	        ch &= 0xff;
	        if (__client._requestedWont(TelnetOption.BINARY)) {
	    	if (__lastWasCR)
	    	{
	    	    if (__convertCRtoCRLF)
	    	    {
	    		// We're in convertCRtoCRLF mode and the last character
	    		// was a CR, so write the LF now.
	    		__client._sendByte('\n');
	    		// The LF already followed the CR, so a caller's "\r\n" goes out once rather than
	    		// as "\r\n\n".
	    		if (ch == '\n')
	    		{
	    		    __lastWasCR = false;
	    		    return;
	    		}
	    	    }
	    	    else
	    	    {
	    		if(ch != '\n') // a CR not followed by LF is sent as CR NUL
	    		{
	    		    __client._sendByte('\0');
	    		}
	    	    }
	    	}
	    	// Cleared before the switch so only a fresh CR sets it again.
	    	__lastWasCR = false;
	    	switch (ch)
	    	{
	    	case '\r':
	    	    __client._sendByte('\r');
	    	    __lastWasCR = true;
	    	    break;
	    	case TelnetCommand.IAC:
	    	    __client._sendByte(TelnetCommand.IAC);
	    	    __client._sendByte(TelnetCommand.IAC);
	    	    break;
	    	default:
	    	    __client._sendByte(ch);
	    	    break;
	    	}
	        } else { // Binary mode
	    	// IAC (255) has to be escaped
	    	if (ch == TelnetCommand.IAC) {
	    	    __client._sendByte(ch);
	    	    __client._sendByte(TelnetCommand.IAC);
	    	} else {
	    	    __client._sendByte(ch);
	    	}
 	        }
	    }
    }


    @Override
    public void write(byte buffer[]) throws IOException
    {
	write(buffer, 0, buffer.length);
    }


    @Override
    public void write(byte buffer[], int off, int len) throws IOException
    {
	// Holding the lock across the loop keeps a buffer's bytes contiguous; the reentrant monitor
	// lets write(int) relock.
	synchronized (__client) {
	    while (len-- > 0) {
		write(buffer[off++]);
	    }
	}
    }


    @Override
    public void flush() throws IOException
    {
        __client._flushOutputStream();
    }


    @Override
    public void close() throws IOException
    {
        __client._closeOutputStream();
    }
}
