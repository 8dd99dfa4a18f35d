/*
 * Holds Lotus tag helpers and debug logging, and also acts as a synchronized ObjectQueue over a
 * LinkedList. enqueue adds at the tail and dequeue and peek also work at the tail, so the object
 * added last comes out first; reading an empty queue returns null.
 */
package com.alrero.lotus;

import com.ixdaria.afc.bfs.BackupFile;
import com.ixdaria.afc.lotus.LotusBackupManager;
import com.ixdaria.afc.util.TextUtil;

import java.util.LinkedList;

public class LotusUtils
    implements ObjectQueue
{
    public static void logRunning(String s)
    {
        log((new StringBuffer("[Lotus] RUNNING : ")).append(s).toString(), false);
    }

    public static void logMessage(String s)
    {
        log(s, false);
    }

    private static void log(String s, boolean flag)
    {
        // Messages reach standard output only while LotusBackupManager.debug is true.
        if(LotusBackupManager.debug)
        {
            System.out.println(s);
        }
    }

    public static boolean hasRootTag(BackupFile file)
    {
        String id = null;
        // A tag counts as a root tag only when it carries a non-empty replica id.
        if((id = LotusTagUtil.getReplicaId(file.getFilePermission())) != null && !"".equals(id))
            return true;
        else
            return false;
    }

    static boolean isBlank(String str)
    {
        String trimmed = null;
        // A string is blank when trimming yields null or an empty string.
        if((trimmed = TextUtil.trim(str)) != null && !"".equals(trimmed))
            return false;
        else
            return true;
    }

    public LotusUtils()
    {
        queue = new LinkedList();
    }

    public synchronized void enqueue(Object obj)
    {
        queue.addLast(obj);
    }

    public synchronized Object dequeue()
    {
        if(queue.isEmpty())
            return null;
        else
            return queue.removeLast();
    }

    public synchronized Object peek()
    {
        if(queue.isEmpty())
        {
            return null;
        } else
        {
            return queue.getLast();
        }
    }

    public synchronized int size()
    {
        return queue.size();
    }

    public synchronized boolean isEmpty()
    {
        return queue.isEmpty();
    }

    public synchronized boolean isClosed()
    {
        // The queue is never reported as closed.
        return false;
    }

    public synchronized void clear()
    {
        queue.clear();
    }

    private LinkedList queue;
}
