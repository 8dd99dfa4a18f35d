// Stand-in for the maker's cloud library: the storage is full (for a folder: a ".quota-full" file lies in its root).
package com.ixdaria.afc.cloud;

public class CloudQuotaExceededException extends RuntimeException
{
    public CloudQuotaExceededException(String msg)
    {
        super(msg);
    }
}
