/*
 * Keeps elements in a fixed array used circularly: head marks the oldest element, size counts
 * those held, and the next write goes at (head + size) modulo the capacity. Neither enqueue nor
 * dequeue moves any element; both only advance head.
 */
package com.welvitro.collections;

/**
 * A queue of at most a fixed number of elements: when it is full, a new element replaces the
 * oldest one. Not thread-safe.
 */
public class FastRingBuffer<T>
{
    private final Object[] elements;
    /** Index of the oldest element. */
    private int head;
    private int size;

    public FastRingBuffer( int capacity )
    {
        // A capacity of zero would make the modulo below divide by zero.
        if ( capacity < 1 )
            throw new IllegalArgumentException( "capacity " + capacity );
        elements = new Object[ capacity ];
    }

    /** Adds the element as the newest; a full buffer drops its oldest element for it. */
    public void enqueue( T element )
    {
        // With capacity 3, head 0 and size 3, the write lands at (0 + 3) % 3 = 0 over the oldest
        // element, and head then moves to 1 so the next oldest leads.
        elements[ ( head + size ) % elements.length ] = element;
        if ( size < elements.length )
            size++;
        else
            head = ( head + 1 ) % elements.length;
    }

    /** Removes and returns the oldest element, null when the buffer is empty. */
    @SuppressWarnings( "unchecked" )
    public T dequeue()
    {
        if ( size == 0 )
            return null;
        final T element = (T) elements[ head ];
        // Clearing the slot drops the buffer's reference to the removed element.
        elements[ head ] = null;
        head = ( head + 1 ) % elements.length;
        size--;
        return element;
    }
}
