// Stand-in for the maker's cloud library: a failed storage operation.
package com.ixdaria.afc.cloud;

public class CloudException extends Exception
{
    public CloudException(String msg)
    {
        super(msg);
    }

    public CloudException(String msg, Throwable cause)
    {
        super(msg, cause);
    }
}
