package com.ixdaria.obc.core.bset.file;

/**
 * The backup quota of the destination is used up.
 */
public class QuotaExceededException extends RuntimeException {
}
