/*
 * Routes tasks to a fixed set of per-worker deques by hashing the target's 32x32 chunk region, so
 * work for nearby chunks lands on the same deque, and drains those deques on a shared
 * ForkJoinPool. Each submit enqueues one task and posts one pool job that drains a batch from that
 * deque. A full deque spills into a shared overflow deque instead. The active worker count can
 * change at runtime and bounds which deques are chosen.
 */
package com.qualevel.scheduler.locality;

import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.class_1923;

public final class WorkLocalityExecutor {
    
    /**
     * A deque holding 64 or more tasks sends new submits to the overflow deque, and one drain runs
     * at most 8 tasks before returning.
     */
    private static final int MAX_LOCAL_QUEUE_DEPTH = 64;
    private static final int BATCH_DRAIN_SIZE = 8;

    private final ForkJoinPool backendPool;
    private final ConcurrentLinkedDeque<Runnable>[] workerQueues;
    private final ConcurrentLinkedDeque<Runnable> globalOverflowQueue;
    
    private final AtomicInteger activeWorkerCount;

    @SuppressWarnings("unchecked")
    public WorkLocalityExecutor(ForkJoinPool pool, int initialWorkers) {
        if (initialWorkers <= 0) throw new IllegalArgumentException("Initial workers must be positive");
        
        this.backendPool = pool;
        this.activeWorkerCount = new AtomicInteger(initialWorkers);
        this.globalOverflowQueue = new ConcurrentLinkedDeque<>();
        
        // All 256 deques are allocated up front, so updateWorkerCount can raise the count to this
        // many without reallocating; computeBucket then returns at most index 255.
        int maxWorkers = 256;
        this.workerQueues = new ConcurrentLinkedDeque[maxWorkers];
        for (int i = 0; i < maxWorkers; i++) {
            this.workerQueues[i] = new ConcurrentLinkedDeque<>();
        }
    }

    public void updateWorkerCount(int newCount) {
        if (newCount <= 0 || newCount > workerQueues.length) {
            throw new IllegalArgumentException("Invalid worker count adjustment");
        }
        activeWorkerCount.set(newCount);
    }

    public void submit(class_1923 targetChunk, Runnable task) {
        long regionKey = JumpConsistentHash.computeRegionKey(targetChunk.field_9181, targetChunk.field_9180);
        // The bucket depends only on the region key and the current count, so a region keeps its
        // deque until the count changes; chunks (0,0) and (31,31) share region key 0 and so share
        // a deque.
        int targetWorkerIndex = JumpConsistentHash.computeBucket(regionKey, activeWorkerCount.get());

        ConcurrentLinkedDeque<Runnable> targetQueue = workerQueues[targetWorkerIndex];
        
        if (targetQueue.size() >= MAX_LOCAL_QUEUE_DEPTH) {
            globalOverflowQueue.offerLast(task);
            // The overflow job runs at most one task, which may be an earlier overflow task rather
            // than this one.
            backendPool.execute(this::pollAndExecuteGlobal);
        } else {
            targetQueue.offerLast(task);
            // A drain can also run tasks queued by other submits, so a later job may find the
            // deque empty and go straight to the overflow deque.
            backendPool.execute(() -> executeBatched(targetWorkerIndex));
        }
    }

    private void executeBatched(int workerIndex) {
        ConcurrentLinkedDeque<Runnable> localQueue = workerQueues[workerIndex];
        int executionCount = 0;
        
        while (executionCount < BATCH_DRAIN_SIZE) {
            Runnable task = localQueue.pollFirst();
            if (task == null) {
                break;
            }
            
            task.run();
            executionCount++;
        }
        
        // A short batch means the local deque ran dry, so the spare capacity takes one overflow
        // task.
        if (executionCount < BATCH_DRAIN_SIZE) {
            pollAndExecuteGlobal();
        }
    }

    private void pollAndExecuteGlobal() {
        Runnable task = globalOverflowQueue.pollFirst();
        if (task != null) {
            task.run();
        }
    }
}
