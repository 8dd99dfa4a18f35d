package com.ixdaria.obc.core.bset.file;

/**
 * The backup quota of the destination is used up.
 */
public class QuotaExceededException extends RuntimeException {
    /** reply: the server's answer. */
    public QuotaExceededException(String reply) {
        super(reply);
    }
}
