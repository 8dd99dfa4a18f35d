// Stand-in for the maker's destination model: a pool of folder destinations.
package com.ixdaria.obx.cxp.cloud;

import java.util.ArrayList;

public class PooledDestination extends AbstractDestination
{
    private ArrayList destinations;

    public PooledDestination(String id, String name, ArrayList destinations)
    {
        super(id, name, null);
        this.destinations = destinations;
    }

    public long getPoolId()
    {
        return(Long.parseLong(getId()));
    }

    /**
     * The member destinations.
     */
    public ArrayList getDestinations()
    {
        return(destinations);
    }

    public String getType()
    {
        return("POOL");
    }
}
