// Stand-in for the maker's backup filter: a top folder plus a file-name glob.
package com.ixdaria.obx.cxp.cloud;

import java.io.File;
import java.nio.file.FileSystems;
import java.nio.file.PathMatcher;
import java.nio.file.Paths;
import java.util.ArrayList;

public class Filter
{
    private String top;
    private PathMatcher matcher;

    public Filter(String top, String pattern)
    {
        this.top = top.replace(File.separatorChar, '/');
        this.matcher = FileSystems.getDefault().getPathMatcher("glob:" + pattern);
    }

    public String getTop()
    {
        return(top);
    }

    /**
     * True for the top folder and every folder under it, and for a file under it whose name matches
     * the glob.
     */
    private boolean matches(String path)
    {
        String dir = top.endsWith("/") ? top : top + "/";
        if(!(path.replace(File.separatorChar, '/') + "/").startsWith(dir))
        {
            return(false);
        }
        if(new File(path).isDirectory())
        {
            return(true);
        }
        path = path.replace(File.separatorChar, '/');
        String name = path.substring(path.lastIndexOf('/') + 1);
        return((name.length() > 0) && matcher.matches(Paths.get(name)));
    }

    /**
     * True when one of the filters matches the path.
     */
    public static boolean isMatched(ArrayList filters, String path)
    {
        for(int i = 0; (filters != null) && (i < filters.size()); i++)
        {
            if(((Filter)filters.get(i)).matches(path))
            {
                return(true);
            }
        }
        return(false);
    }
}
