package com.ixdaria.obc.core.profile;

import com.ixdaria.obc.core.ProjectInfo;

import java.io.File;
import java.io.IOException;
import java.net.URL;

import org.xml.sax.SAXException;

/**
 * The profile of remote mode. This build has no remote mode (Constants.IS_REMOTE is false), so
 * the server and credentials are not used and the profile is read from the local settings file.
 */
public class RemoteProfileManager extends ProfileManager
{
    public RemoteProfileManager(ProjectInfo info, File settingsFile, URL serverUrl, String username, String password,
                                String authToken) throws IOException, SAXException
    {
        super(info, settingsFile);
    }
}
