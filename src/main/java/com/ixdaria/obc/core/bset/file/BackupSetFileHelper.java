package com.ixdaria.obc.core.bset.file;

/**
 * Shared helper of the backup set files, created once by ProjectInfo; it holds no state.
 */
public class BackupSetFileHelper {
}
