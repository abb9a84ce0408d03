package com.qualevel.scheduler;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Work-stealing deque implementation based on Chase-Lev.
 * Double-ended queue where the owning thread pushes/pops from one end (LIFO)
 * and stealing threads remove from the other end (FIFO).
 *
 * @param <T> element type stored in the deque
 */
public final class WorkStealingDeque<T> {

    private static final int INITIAL_LOG_CAPACITY = 10;

    /**
     * top and bottom only grow and are never wrapped; the array maps them onto slots by masking.
     */
    private volatile CircularArray<T> array;
    private final AtomicLong top = new AtomicLong(0);
    private final AtomicLong bottom = new AtomicLong(0);

    public WorkStealingDeque() {
        this.array = new CircularArray<>(INITIAL_LOG_CAPACITY);
    }

    /**
     * Pushes an item onto the bottom of the deque (called by owner thread).
     *
     * @param item the item to push
     */
    public void pushBottom(T item) {
        long b = bottom.get();
        long t = top.get();
        CircularArray<T> a = array;

        // Grows while one slot is still free. With 1024 slots, pushing the 1024th item first
        // doubles the array to 2048.
        if (b - t >= a.capacity() - 1) {
            a = a.grow((int) b, (int) t);
            array = a;
        }

        // The slot is written before bottom advances, so a thief that sees the new bottom also
        // finds the item in place.
        a.put((int) b, item);
        bottom.lazySet(b + 1);
    }

    /**
     * Pops an item from the bottom of the deque (called by owner thread only).
     *
     * @return the item, or null if deque is empty
     */
    @SuppressWarnings("unchecked")
    public T popBottom() {
        long b = bottom.get() - 1;
        // Bottom is lowered before top is read, reserving the slot. A thief that reads the lowered
        // bottom will not claim it unless it is the last item.
        bottom.set(b);
        CircularArray<T> a = array;
        long t = top.get();

        // The deque was empty. Bottom is restored to top so the indices do not stay crossed.
        if (t > b) {
            bottom.set(t);
            return null;
        }

        T item = a.get((int) b);
        // More than one item remained, so no thief can reach this slot.
        if (t < b) {
            return item;
        }

        // Exactly one item is left. Owner and thieves race for it through the same CAS on top, and
        // the loser gets null. Either way the deque ends empty with bottom equal to top.
        if (!top.compareAndSet(t, t + 1)) {
            item = null;
        }
        bottom.set(t + 1);
        return item;
    }

    /**
     * Steals an item from the top of the deque (called by any non-owner thread).
     *
     * @return the item, or null if deque is empty or steal failed
     */
    @SuppressWarnings("unchecked")
    public T steal() {
        long t = top.get();
        long b = bottom.get();

        if (t >= b) {
            return null;
        }

        CircularArray<T> a = array;
        T item = a.get((int) t);

        // The item is read before it is claimed. If the CAS fails, another thread took that slot,
        // and null is returned even though items may remain.
        if (!top.compareAndSet(t, t + 1)) {
            return null;
        }
        return item;
    }

    /**
     * Returns the approximate size of the deque.
     */
    public int size() {
        long b = bottom.get();
        long t = top.get();
        // The two reads are not atomic together, and popBottom briefly lowers bottom below top, so
        // the difference is clamped at 0.
        return (int) Math.max(0, b - t);
    }

    /**
     * Checks if the deque is empty.
     */
    public boolean isEmpty() {
        return size() == 0;
    }

    /**
     * Circular array backing the work-stealing deque.
     */
    private static final class CircularArray<T> {
        private final int logCapacity;
        private final Object[] segment;

        CircularArray(int logCapacity) {
            this.logCapacity = logCapacity;
            this.segment = new Object[1 << logCapacity];
        }

        int capacity() {
            return 1 << logCapacity;
        }

        @SuppressWarnings("unchecked")
        T get(int index) {
            // Capacity is a power of two, so masking is the modulo: index 1030 maps to slot 6 of
            // 1024.
            return (T) segment[index & (capacity() - 1)];
        }

        void put(int index, T value) {
            segment[index & (capacity() - 1)] = value;
        }

        CircularArray<T> grow(int bottom, int top) {
            CircularArray<T> newArray = new CircularArray<>(logCapacity + 1);
            // Copies the live range at the same logical indices, so entries mask to their new
            // slots and top and bottom stay valid without adjustment.
            for (int i = top; i < bottom; i++) {
                newArray.put(i, get(i));
            }
            return newArray;
        }
    }
}
