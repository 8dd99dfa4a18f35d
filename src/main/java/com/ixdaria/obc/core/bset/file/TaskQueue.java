package com.ixdaria.obc.core.bset.file;

import com.alrero.lotus.LocalUpdateTask;

import java.util.LinkedList;

/**
 * Index updates queued by the tasks, applied in order by the backup set.
 */
public class TaskQueue {
    private final LinkedList tasks = new LinkedList();

    public synchronized void enqueue(LocalUpdateTask t) {
        tasks.addLast(t);
    }

    /** The oldest task, or null when none is queued. */
    public synchronized LocalUpdateTask dequeue() {
        return tasks.isEmpty() ? null : (LocalUpdateTask) tasks.removeFirst();
    }
}
