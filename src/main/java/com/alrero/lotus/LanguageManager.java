package com.alrero.lotus;

/**
 * Holds the language of the loaded profile.
 */
public class LanguageManager
{
    private static String language = null;

    public static void setLanguage(String lang)
    {
        language = lang;
    }
}
