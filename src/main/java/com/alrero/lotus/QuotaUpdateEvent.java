package com.alrero.lotus;

/**
 * Notice that a task changed the space used on the destination (an attribute update changes none).
 */
public class QuotaUpdateEvent {
}
