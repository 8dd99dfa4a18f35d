package com.ixdaria.obc.util.survey;

import java.io.IOException;
import java.io.Writer;

/**
 * The XML document sent to the collection server: the declaration and one report header.
 */
final class ReportEnvelope
{
    private ReportHeader header = null;

    ReportEnvelope(ReportHeader header)
    {
        this.header = header;
    }

    /**
     * Writes the whole report as UTF-8 XML.
     */
    void writeTo(Writer w) throws IOException
    {
        w.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
        header.writeTo(w);
        w.flush();
    }

    /**
     * Returns the value escaped for an XML attribute; null gives "".
     */
    static String escape(Object value)
    {
        String s = (value == null) ? "" : value.toString();
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < s.length(); i++)
        {
            char c = s.charAt(i);
            switch (c)
            {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }
}
