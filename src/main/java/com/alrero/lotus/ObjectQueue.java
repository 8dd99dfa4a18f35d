package com.alrero.lotus;

/**
 * A queue of objects, as LotusUtils keeps it.
 */
public interface ObjectQueue
{
    void enqueue(Object obj);

    /** Takes the next object off the queue, or null when it is empty. */
    Object dequeue();

    /** The object dequeue would take next, left on the queue; null when it is empty. */
    Object peek();

    int size();

    boolean isEmpty();

    boolean isClosed();

    void clear();
}
