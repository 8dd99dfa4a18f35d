package com.ixdaria.obc.core.profile;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The install folder's config.ini: key=value lines, of which productCode names the product.
 */
public class ProfileConfig
{
    private String productCode;

    /**
     * A configuration with only the given product code.
     */
    public ProfileConfig(String productCode)
    {
        this.productCode = productCode;
    }

    /**
     * Reads the file; a missing file gives no product code.
     */
    public ProfileConfig(File file) throws IOException
    {
        if(file.isFile())
        {
            Properties props = new Properties();
            InputStream in = new FileInputStream(file);
            try
            {
                props.load(in);
            }
            finally
            {
                in.close();
            }
            productCode = props.getProperty("productCode");
        }
    }

    public String getProductCode()
    {
        return(productCode);
    }
}
