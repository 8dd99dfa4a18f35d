package com.ixdaria.obc.core;

import java.io.InputStream;
import java.text.MessageFormat;
import java.util.Properties;

/**
 * The message texts of ObcRes.properties, looked up by key.
 */
public class ObcRes
{
    public static final ObcRes INSTANCE = new ObcRes();
    private Properties texts = new Properties();

    private ObcRes()
    {
        try
        {
            InputStream in = ObcRes.class.getResourceAsStream("ObcRes.properties");
            try
            {
                texts.load(in);
            }
            finally
            {
                in.close();
            }
        }
        catch(Exception e)
        {
            if(DebugLog.enabled)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * The text of key with {0}-style arguments filled in; an unknown key comes back as itself.
     */
    public final String getMessage(String key, Object... args)
    {
        String text = texts.getProperty(key);
        if(text == null)
        {
            return(key);
        }
        return(MessageFormat.format(text, args));
    }
}
