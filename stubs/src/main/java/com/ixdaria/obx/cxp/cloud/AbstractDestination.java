// Stand-in for the maker's destination model: one destination is one local folder (see afc.cloud.CloudStorage).
package com.ixdaria.obx.cxp.cloud;

import com.ixdaria.afc.cloud.AccessInfo;

public class AbstractDestination
{
    private String id;
    private String name;
    private String folder;
    private String type;

    public AbstractDestination(String id, String name, String folder)
    {
        this(id, name, folder, "");
    }

    /**
     * type is "SERVER" for a backup server, "" for a folder.
     */
    public AbstractDestination(String id, String name, String folder, String type)
    {
        this.id = id;
        this.name = name;
        this.folder = folder;
        this.type = type;
    }

    public String getId()
    {
        return(id);
    }

    public String getID()
    {
        return(id);
    }

    public String getName()
    {
        return(name);
    }

    public String getDisplayName()
    {
        return(name);
    }

    /**
     * "LOCAL" (a folder on this machine) or "SERVER" (a backup server, see obx.cxp.BackupServer).
     */
    public String getType()
    {
        return("".equals(type) ? "LOCAL" : type);
    }

    public String getFolder()
    {
        return(folder);
    }

    public AccessInfo getAccessInfo()
    {
        return(new AccessInfo(name, folder));
    }

    /**
     * The storage behind this destination, which here is the destination itself.
     */
    public AbstractDestination getStorage(String name, Object settings)
    {
        return(this);
    }
}
