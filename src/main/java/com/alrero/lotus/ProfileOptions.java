package com.alrero.lotus;

/**
 * The profile's upload switches.
 */
public class ProfileOptions
{
    private boolean profileUpload;
    private boolean remoteSync;

    public ProfileOptions(boolean profileUpload, boolean remoteSync)
    {
        this.profileUpload = profileUpload;
        this.remoteSync = remoteSync;
    }

    public boolean isProfileUploadDisabled()
    {
        return(!profileUpload);
    }

    public boolean isRemoteSyncDisabled()
    {
        return(!remoteSync);
    }

    /**
     * How a profile copy is written to a destination; none here, so it is stored as it is.
     */
    public Object getOutputOption()
    {
        return(null);
    }
}
