package com.alrero.lotus;

/**
 * The backup set manager could not be set up.
 */
public class BackupSetManagerException extends Exception
{
}
