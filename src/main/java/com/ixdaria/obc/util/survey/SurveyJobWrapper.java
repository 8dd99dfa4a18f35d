package com.ixdaria.obc.util.survey;

import com.ixdaria.obx.cxp.cloud.ProxySettings;
import com.alrero.lotus.BackupStatsReader;
import com.alrero.lotus.EventLogger;

import java.util.ArrayList;

/**
 * Thin front for SurveyJob that takes its base directory from the logger.
 */
public final class SurveyJobWrapper
{
    private SurveyJob job = null;

    /**
     * Creates an instance of <tt>SurveyJobWrapper</tt> for uploading work station
     * computer info.
     *
     * @param loginName the login name of CXP server.
     * @param loginToken the login token of CXP server.
     * @param logger the <tt>EventLogger</tt> object for logging purpose.
     */
    public SurveyJobWrapper(String loginName, String loginToken, EventLogger logger, boolean secure)
    {
        // The logger must be non-null. Construction reads the stored upload record from disk.
        job = new SurveyJob(loginName, loginToken, logger, logger.getBaseDir(), secure);
    }

    /**
     * Delegates to {@link SurveyJob#getNextStartDelay()}.
     */
    public final long getNextStartDelay()
    {
        return job.getNextStartDelay();
    }

    /**
     * Delegates to {@link SurveyJob#doUpload(ProxySettings, ArrayList, BackupStatsReader)}.
     */
    public final void doUpload(ProxySettings ps, ArrayList bsetList, BackupStatsReader bsStatReader)
    {
        job.doUpload(ps, bsetList, bsStatReader);
    }

}
