package com.alrero.lotus;

/**
 * Names of the files and folders under the install folder and the data home.
 */
public class FileNames
{
    public static final String TEMP_FOLDER = "temp";
    public static final String SETTINGS_FILE = "settings.sys";
}
