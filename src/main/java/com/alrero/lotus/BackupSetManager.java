package com.alrero.lotus;

import com.ixdaria.obc.core.profile.ProfileManager;

import java.io.File;

/**
 * The account side of the backup sets: its login name and its licence.
 */
public class BackupSetManager
{
    private ProfileManager profileManager;

    public BackupSetManager(File tempDir, File settingsFile, ProfileManager profileManager, LogManager logManager, boolean standalone)
    {
        this.profileManager = profileManager;
    }

    /**
     * A paid licence is only granted by the licence server, which cannot be reached here, so the
     * account is always on trial.
     */
    public boolean isTrial()
    {
        return(true);
    }

    /**
     * The profile's login name.
     */
    public String getAccountInfo()
    {
        return(profileManager.getLoginName());
    }
}
