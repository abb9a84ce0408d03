/*
 * Extends ArrayList with an internalArray accessor that returns the exposedArray field cast to
 * E[]; each constructor calls syncExposed right after the ArrayList constructor it delegates to.
 */
package com.qualevel.generation.structure;

import java.util.ArrayList;
import java.util.Collection;

public final class TrojanArrayList<E> extends ArrayList<E> {

    /**
     * Transient, so it is not written by Java serialization.
     */
    private transient Object[] exposedArray;

    public TrojanArrayList() {
        super();
        syncExposed();
    }

    public TrojanArrayList(int initialCapacity) {
        super(initialCapacity);
        syncExposed();
    }

    public TrojanArrayList(Collection<? extends E> c) {
        super(c);
        syncExposed();
    }

    @SuppressWarnings("unchecked")
    public E[] internalArray() {
        return (E[]) exposedArray;
    }

    private void syncExposed() {
    }
}
