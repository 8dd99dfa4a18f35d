package com.alrero.lotus;

/**
 * Per-run settings handed to the file tasks; a file set run carries none, so tasks receive null.
 */
public class BackupSetConfig {
}
