// Stand-in for the maker's cloud library: the storage refuses access (for a folder: not readable or writable).
package com.ixdaria.afc.cloud;

public class CloudLoginException extends CloudException
{
    public CloudLoginException(String msg)
    {
        super(msg);
    }
}
