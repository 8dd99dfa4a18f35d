// Stand-in for the maker's location lookup: an own small mapping from time zone or country code to a location id.
package com.ixdaria.afc.util;

public final class LocationUtil
{
    /** The location id of Hong Kong. */
    public static final int HONG_KONG = 104;

    /**
     * The location id of a time zone, -1 when it is not mapped.
     */
    public static int getLocationIdByTimeZone(String timeZoneId)
    {
        return("Asia/Hong_Kong".equals(timeZoneId) || "Hongkong".equals(timeZoneId) ? HONG_KONG : -1);
    }

    /**
     * The location id of a country code such as "HK", -1 when it is not mapped.
     */
    public static int getLocationIdByCode(String code)
    {
        return("HK".equalsIgnoreCase(code) ? HONG_KONG : -1);
    }

    public static boolean isHongKong(int locationId)
    {
        return(locationId == HONG_KONG);
    }
}
