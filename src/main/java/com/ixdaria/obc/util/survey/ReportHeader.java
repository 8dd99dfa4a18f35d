package com.ixdaria.obc.util.survey;

import java.io.IOException;
import java.io.Writer;

/**
 * The report's root element: the message kind (e.g. "request"), its action ("report"), the item
 * reported ("compInfo"), the sender's login and token, and the item's body.
 */
final class ReportHeader
{
    private String kind = null;
    private String action = null;
    private String item = null;
    private String loginName = null;
    private String loginToken = null;
    private SurveyInfo info = null;

    ReportHeader(String kind, String action, String item, String loginName, String loginToken, SurveyInfo info)
    {
        this.kind = kind;
        this.action = action;
        this.item = item;
        this.loginName = loginName;
        this.loginToken = loginToken;
        this.info = info;
    }

    /**
     * Writes &lt;kind action=... loginName=... loginToken=...&gt;&lt;item ...&gt;...&lt;/item&gt;&lt;/kind&gt;.
     */
    void writeTo(Writer w) throws IOException
    {
        w.write("<" + kind + " action=\"" + ReportEnvelope.escape(action)
                + "\" loginName=\"" + ReportEnvelope.escape(loginName)
                + "\" loginToken=\"" + ReportEnvelope.escape(loginToken) + "\">\n");
        info.writeTo(w, item);
        w.write("</" + kind + ">\n");
    }
}
