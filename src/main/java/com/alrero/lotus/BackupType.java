package com.alrero.lotus;

/**
 * A kind of backup a backup set offers: its type name and the text shown for it.
 */
public final class BackupType
{
    public final String type;
    public final String description;

    public BackupType(String type, String description)
    {
        this.type = type;
        this.description = description;
    }
}
