// Stand-in for the maker's backup set model: id, name, type and the top-level destinations.
package com.ixdaria.obx.cxp.cloud;

import java.util.ArrayList;

public class BackupSet
{
    protected String id;
    protected String name;
    protected String type;
    protected ArrayList destinations = new ArrayList();

    public BackupSet(String id, String name, String type)
    {
        this.id = id;
        this.name = name;
        this.type = type;
    }

    public String getID()
    {
        return(id);
    }

    public String getName()
    {
        return(name);
    }

    /**
     * "FILE" or "Lotus Notes".
     */
    public String getType()
    {
        return(type);
    }

    /**
     * The destination settings, which here the set holds itself.
     */
    public BackupSet getDestinationSettings()
    {
        return(this);
    }

    /**
     * The top-level destinations; a pool counts as one.
     */
    public ArrayList getDestinations()
    {
        return(destinations);
    }
}
