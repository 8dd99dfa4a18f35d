package com.ixdaria.obc.util.survey;

import com.ixdaria.afc.util.ComputerInfo;

import java.io.IOException;
import java.io.Writer;
import java.util.HashMap;
import java.util.Iterator;
import java.util.TreeMap;

/**
 * The report body: this computer's facts, the counts of recently backed-up sets and destinations,
 * and the report date.
 */
final class SurveyInfo
{
    private ComputerInfo computer = null;
    private SurveyStats stats = null;
    private String isoDate = null;

    SurveyInfo(ComputerInfo computer, SurveyStats stats, String isoDate)
    {
        this.computer = computer;
        this.stats = stats;
        this.isoDate = isoDate;
    }

    /**
     * Writes the body as the element of the given name.
     */
    void writeTo(Writer w, String name) throws IOException
    {
        w.write("<" + name + " date=\"" + ReportEnvelope.escape(isoDate) + "\">\n");
        w.write("<computer hostName=\"" + ReportEnvelope.escape(computer.getHostName())
                + "\" osName=\"" + ReportEnvelope.escape(computer.getOsName())
                + "\" osVersion=\"" + ReportEnvelope.escape(computer.getOsVersion())
                + "\" osArch=\"" + ReportEnvelope.escape(computer.getOsArch())
                + "\" processors=\"" + computer.getProcessors()
                + "\" memory=\"" + computer.getMemory()
                + "\" javaVersion=\"" + ReportEnvelope.escape(computer.getJavaVersion()) + "\"/>\n");
        writeCounts(w, "backupSet", stats.getBackupSetCounts());
        writeCounts(w, "destination", stats.getDestinationCounts());
        w.write("</" + name + ">\n");
    }

    /**
     * Writes one &lt;tag type=... count=.../&gt; line per type, in type order.
     */
    private static void writeCounts(Writer w, String tag, HashMap counts) throws IOException
    {
        for (Iterator it = new TreeMap(counts).entrySet().iterator(); it.hasNext();)
        {
            java.util.Map.Entry e = (java.util.Map.Entry) it.next();
            w.write("<" + tag + " type=\"" + ReportEnvelope.escape(e.getKey()) + "\" count=\"" + e.getValue() + "\"/>\n");
        }
    }
}
