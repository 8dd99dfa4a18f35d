package com.ixdaria.obc.core;

import java.io.File;
import java.io.IOException;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

/**
 * The install folder's optional custom.xml; customization is on when the file is present.
 */
class CustomConfig
{
    private boolean enabled = false;

    /**
     * No customization.
     */
    CustomConfig()
    {
    }

    /**
     * Reads the file when it exists; a file that is not well-formed XML is an error.
     */
    CustomConfig(File file) throws IOException, SAXException
    {
        if(file.isFile())
        {
            try
            {
                DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file);
            }
            catch(ParserConfigurationException e)
            {
                throw new IOException(e.getMessage(), e);
            }
            enabled = true;
        }
    }

    public boolean isEnabled()
    {
        return(enabled);
    }
}
