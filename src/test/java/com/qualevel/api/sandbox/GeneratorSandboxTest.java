/*
 * Exercises GeneratorSandbox.execute in four separate tests, each passing a lambda as the
 * generator and checking the SandboxResult it gets back. The cases are a plain value, a task that
 * overruns a 50 ms limit, a task that throws, and a zero duration. The two-argument form is called
 * without a timeout of its own. The timeout case uses a latch and a flag, so the test can still
 * observe the task after execute has already returned.
 */
package com.qualevel.api.sandbox;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.jupiter.api.Test;

/** Value, timeout with the task interrupted, error, bad timeout. */
class GeneratorSandboxTest {

    @Test
    void returnsTheValue() {
        GeneratorSandbox.SandboxResult<Integer> result = GeneratorSandbox.execute("gen", () -> 42);
        assertTrue(result.isSuccess());
        assertEquals(42, result.value());
    }

    @Test
    void timeoutInterruptsTheTask() throws InterruptedException {
        AtomicBoolean interrupted = new AtomicBoolean();
        CountDownLatch ended = new CountDownLatch(1);
        GeneratorSandbox.SandboxResult<Object> result = GeneratorSandbox.execute("gen", () -> {
            try {
                // Sleeps far past the 50 ms limit so the timeout fires first; the interrupt is
                // what ends this sleep early.
                Thread.sleep(10_000);
            } catch (InterruptedException e) {
                interrupted.set(true);
            }
            ended.countDown();
            return null;
        }, Duration.ofMillis(50));

        assertTrue(result.timedOut());
        assertFalse(result.isSuccess());
        // execute returns at the timeout while the task may still be running, so the test waits up
        // to five seconds for it to finish before reading the flag.
        assertTrue(ended.await(5, TimeUnit.SECONDS));
        assertTrue(interrupted.get());
    }

    @Test
    void failureIsReturnedAsError() {
        GeneratorSandbox.SandboxResult<Object> result = GeneratorSandbox.execute("gen", () -> {
            throw new IllegalStateException("broken generator");
        });
        assertFalse(result.timedOut());
        // The original exception is reached through getCause, so the returned error wraps the
        // exception the generator threw.
        assertEquals("broken generator", result.error().getCause().getMessage());
    }

    @Test
    void zeroTimeoutIsRejected() {
        assertThrows(IllegalArgumentException.class,
                () -> GeneratorSandbox.execute("gen", () -> 1, Duration.ZERO));
    }
}
