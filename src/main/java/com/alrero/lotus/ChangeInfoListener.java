package com.alrero.lotus;

/**
 * Receives the file changes that the CDP monitor reports.
 */
public interface ChangeInfoListener
{
    void addChangeInfo(String opCode, String source, byte priority);
}
