package com.alrero.lotus;

import java.io.File;

/**
 * Path helper of the routine jobs.
 */
public final class PathUtil
{
    /** Returns the folder of the given name under the base folder. */
    public static File resolveDir(File base, String name)
    {
        return new File(base, name);
    }
}
