// Stand-in for the maker's cloud library: the storage cannot be reached (for a folder: it is missing and cannot be made).
package com.ixdaria.afc.cloud;

public class CloudConnectException extends CloudException
{
    public CloudConnectException(String msg, Throwable cause)
    {
        super(msg, cause);
    }
}
