package com.qualevel.generation.light;

import java.util.concurrent.atomic.AtomicBoolean;

import net.minecraft.class_1923;

/**
 * Lightweight, lock-free token for a single chunk.
 * <p>
 * Uses atomic Compare-And-Swap (CAS) operations so that only one holder
 * can own the token at a time.
 */
public final class LockToken {

    private final class_1923 pos;
    private final AtomicBoolean locked;

    public LockToken(class_1923 pos) {
        this.pos = pos;
        this.locked = new AtomicBoolean(false);
    }

    /**
     * Try to acquire this token.
     *
     * @return true if successfully locked, false if already locked.
     */
    public boolean tryAcquire() {
        // This is not reentrant: a second tryAcquire fails even on the thread that holds the
        // token.
        return locked.compareAndSet(false, true);
    }

    /**
     * Release this token.
     *
     * @throws IllegalStateException if the token was not locked
     */
    public void release() {
        // No owner is recorded, so any thread can release. Releasing an unlocked token throws.
        if (!locked.compareAndSet(true, false)) {
            throw new IllegalStateException("Attempted to release an unowned lock for chunk " + pos);
        }
    }

    public class_1923 getPos() {
        return pos;
    }
}
