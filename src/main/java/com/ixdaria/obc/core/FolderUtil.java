package com.ixdaria.obc.core;

import java.io.File;

class FolderUtil
{
    /**
     * Creates the folder and its parents when missing.
     */
    static void ensureExists(File dir)
    {
        if(!dir.exists())
        {
            dir.mkdirs();
        }
    }
}
