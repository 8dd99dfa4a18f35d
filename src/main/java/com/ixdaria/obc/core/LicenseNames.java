/*
 * Builds the two license file names from a location id. The location is checked once when it is
 * set, and the cached flag chooses the domain that follows the "lic." or "lic-system." prefix.
 */
package com.ixdaria.obc.core;

import com.ixdaria.afc.util.LocationUtil;

public final class LicenseNames
{
    private int locationId = -1;
    private boolean hongKong = false;

    public LicenseNames(int locationId)
    {
        setLocationId(locationId);
    }

    public final int getLocationId()
    {
        return(locationId);
    }

    public final void setLocationId(int locationId)
    {
        this.locationId = locationId;
        // Recomputed on every set, so both file names always follow the latest location id.
        hongKong = LocationUtil.isHongKong(locationId);
    }

    private String getDomain()
    {
        if(hongKong)
        {
            return("license-region.example");
        }
        else
        {
            return("license.example");
        }
    }

    public final String getLicenseFileName()
    {
        return(new StringBuffer("lic.").append(getDomain()).toString());
    }

    public final String getSystemLicenseFileName()
    {
        return(new StringBuffer("lic-system.").append(getDomain()).toString());
    }
}
