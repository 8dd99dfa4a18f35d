package com.alrero.lotus;

/**
 * A backup that could not be run; the common base of the application-specific backup failures.
 */
public class BackupExpt extends Exception {
}
