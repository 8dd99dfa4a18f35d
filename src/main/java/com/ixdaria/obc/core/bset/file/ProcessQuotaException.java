package com.ixdaria.obc.core.bset.file;

/**
 * The run's own processing quota is used up.
 */
public class ProcessQuotaException extends RuntimeException {
}
