package com.alrero.lotus;

import java.io.IOException;

/**
 * Names the collection server, from the system property cbs.survey.host.
 */
public final class ServerUtil
{
    /**
     * Returns the collection server's host name (HTTPS either way).
     * @throws IOException when no host is set.
     */
    public static String getHost(boolean secure) throws IOException
    {
        String host = System.getProperty("cbs.survey.host");
        if ((host == null) || (host.trim().length() == 0))
        {
            throw new IOException("No collection server host set (cbs.survey.host)");
        }
        return host.trim();
    }
}
