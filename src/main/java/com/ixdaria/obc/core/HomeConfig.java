package com.ixdaria.obc.core;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Properties;

/**
 * The install folder's own settings: key=value lines in install/home.cfg, loaded as system
 * properties before anything reads them. A property already given on the command line wins.
 */
public final class HomeConfig
{
    /**
     * Loads install/home.cfg when it exists; a read failure throws.
     */
    public static void load(File homeDir) throws IOException
    {
        File file = new File(homeDir, "home.cfg");
        if(!file.exists())
        {
            return;
        }
        Properties props = new Properties();
        FileInputStream in = new FileInputStream(file);
        try
        {
            props.load(in);
        }
        finally
        {
            in.close();
        }
        for(Enumeration e = props.propertyNames(); e.hasMoreElements(); )
        {
            String key = (String)e.nextElement();
            if(System.getProperty(key) == null)
            {
                System.setProperty(key, props.getProperty(key));
            }
        }
    }
}
