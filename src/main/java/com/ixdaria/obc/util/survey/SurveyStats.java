/*
 * Carries the two count maps built by SurveyJob.collectStats, backup-set type to count and
 * destination storage type to count, into the SurveyInfo report; the maps are held by reference.
 */
package com.ixdaria.obc.util.survey;

import java.util.HashMap;

public final class SurveyStats
{
    private HashMap backupSetCounts = null;
    private HashMap destinationCounts = null;

    public SurveyStats(HashMap bSetCounts, HashMap destCounts)
    {
        backupSetCounts = bSetCounts;
        destinationCounts = destCounts;
    }

    public final HashMap getBackupSetCounts()
    {
        return backupSetCounts;
    }

    public final HashMap getDestinationCounts()
    {
        return destinationCounts;
    }

}
