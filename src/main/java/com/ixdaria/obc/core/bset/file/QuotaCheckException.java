package com.ixdaria.obc.core.bset.file;

/**
 * The quota check of a task failed; it carries the quota message.
 */
public class QuotaCheckException extends RuntimeException {
}
