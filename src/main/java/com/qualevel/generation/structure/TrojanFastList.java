package com.qualevel.generation.structure;

import java.util.Arrays;

/**
 * A growable array-backed list with only add and get. size is a field so that code in this
 * package can read it without a call.
 */
public final class TrojanFastList<E> {

    private Object[] elements;
    /** Number of elements added; only add changes it. */
    int size;

    public TrojanFastList(int initialCapacity) {
        if (initialCapacity < 0) {
            throw new IllegalArgumentException("Negative capacity: " + initialCapacity);
        }
        this.elements = new Object[initialCapacity];
    }

    public void add(E element) {
        if (size == elements.length) {
            // Doubles the array, and starts at 8 when the initial capacity was 0.
            elements = Arrays.copyOf(elements, Math.max(8, size * 2));
        }
        elements[size++] = element;
    }

    @SuppressWarnings("unchecked")
    public E get(int index) {
        if (index >= size) {
            throw new IndexOutOfBoundsException("Index " + index + " out of size " + size);
        }
        return (E) elements[index];
    }
}
