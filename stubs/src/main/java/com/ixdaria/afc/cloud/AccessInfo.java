// Stand-in for the maker's cloud access info: names the local folder that a folder-backed destination stores into.
package com.ixdaria.afc.cloud;

public class AccessInfo
{
    private String storageName;
    private String folder;

    public AccessInfo(String storageName, String folder)
    {
        this.storageName = storageName;
        this.folder = folder;
    }

    public String getStorageName()
    {
        return(storageName);
    }

    public String getFolder()
    {
        return(folder);
    }
}
