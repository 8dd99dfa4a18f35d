package com.alrero.lotus;

/**
 * Turns a backup set's cloud options into the options a cloud storage is created with.
 */
public class CloudOptionsConverter
{
    /**
     * The folder-backed storage takes the options as they are.
     */
    public static Object convert(Object cloudOptions)
    {
        return(cloudOptions);
    }
}
