package com.alrero.lotus;

/**
 * Builds and reads the Lotus tag that a backup file carries in its permission string.
 * Format: "key=value" pairs joined by ';', in the order of {@link #KEYS}; a null value is left out;
 * '\' and ';' inside a value are escaped with '\'. Example: "version=1.0;rootName=Mail;replicaId=85A\;1".
 */
public final class LotusTagUtil
{
    private static final String[] KEYS = {"version", "rootName", "rootPath", "rootTitle", "rootId", "rootUrl",
        "noteFile", "description", "dbId", "dbIid", "replicaId", "dbCompId", "domino"};

    /**
     * Builds the tag from its 13 values; noteFile is a Boolean, the others Strings; null values are left out.
     */
    public static String build(String version, String rootName, String rootPath, String rootTitle, String rootId,
        String rootUrl, Object noteFile, String description, String dbId, String dbIid, String replicaId,
        String dbCompId, String domino)
    {
        Object[] values = {version, rootName, rootPath, rootTitle, rootId, rootUrl, noteFile, description, dbId,
            dbIid, replicaId, dbCompId, domino};
        StringBuffer sb = new StringBuffer();
        for(int i = 0; i < KEYS.length; i++)
        {
            if(values[i] == null)
                continue;
            if(sb.length() > 0)
                sb.append(';');
            sb.append(KEYS[i]).append('=');
            String v = values[i].toString();
            for(int j = 0; j < v.length(); j++)
            {
                char c = v.charAt(j);
                if(c == '\\' || c == ';')
                    sb.append('\\');
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Reads the value of key from a tag; null when the tag is null or has no such value.
     */
    private static String get(String tag, String key)
    {
        if(tag == null)
            return null;
        StringBuffer sb = new StringBuffer();
        for(int i = 0; i <= tag.length(); i++)
        {
            char c = i < tag.length() ? tag.charAt(i) : ';';
            if(c == '\\' && i + 1 < tag.length())
            {
                sb.append(tag.charAt(++i));
            }
            else if(c != ';')
            {
                sb.append(c);
            }
            else
            {
                // the key never holds '=' or an escape, so the first '=' ends it
                String pair = sb.toString();
                sb.setLength(0);
                int eq = pair.indexOf('=');
                if(eq > 0 && key.equals(pair.substring(0, eq)))
                    return pair.substring(eq + 1);
            }
        }
        return null;
    }

    public static String getVersion(String tag) { return get(tag, "version"); }

    public static String getRootName(String tag) { return get(tag, "rootName"); }

    public static String getRootPath(String tag) { return get(tag, "rootPath"); }

    public static String getRootTitle(String tag) { return get(tag, "rootTitle"); }

    public static String getRootId(String tag) { return get(tag, "rootId"); }

    public static String getRootUrl(String tag) { return get(tag, "rootUrl"); }

    public static String getDbId(String tag) { return get(tag, "dbId"); }

    public static String getDbIid(String tag) { return get(tag, "dbIid"); }

    public static String getReplicaId(String tag) { return get(tag, "replicaId"); }

    public static String getDbCompId(String tag) { return get(tag, "dbCompId"); }

    public static String getDomino(String tag) { return get(tag, "domino"); }
}
