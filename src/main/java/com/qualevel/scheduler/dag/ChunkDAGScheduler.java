package com.qualevel.scheduler.dag;

import com.qualevel.control.MetricsCollector;

import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * DAG (Directed Acyclic Graph) scheduler for chunk generation tasks.
 *
 * <p>This scheduler builds a dependency graph and schedules per-chunk/per-stage units
 * of work as soon as their dependencies are satisfied. Each DAGNode represents
 * a specific ChunkGenStatus stage for a specific chunk, with dependencies on:
 * - Its own prerequisite status (e.g., FEATURES requires CARVERS status)
 * - Neighbor chunks within the stage's read radius at the prerequisite status
 *
 * <p>If a dependency fails, its dependents are failed as well. A node built only as a
 * prerequisite has no task of its own: it orders its dependents and completes once it is ready.
 */
public final class ChunkDAGScheduler {

    private static final Logger LOGGER = LoggerFactory.getLogger("Atlas/DAGScheduler");
    private static final int PRIORITY_LEVELS = 5;

    /** Map from chunk position/status key to DAGNode for quick lookup during graph construction. */
    private final ConcurrentHashMap<Long, DAGNode> nodeMap;

    /** Executor that runs ready nodes. */
    private final Executor workerPool;

    /** Count of chunks graphed and completed for observability. */
    private final AtomicLong nodesCreated = new AtomicLong(0);
    private final AtomicLong nodesCompleted = new AtomicLong(0);

    /** Scheduler shutdown flag. */
    private volatile boolean running = true;

    /** Receives the status and run time of each task that completes; null until set. */
    private volatile MetricsCollector metrics;

    /**
     * Node in the chunk generation DAG. Represents a single atomic unit of work:
     * one chunk at one generation status.
     */
    public static final class DAGNode {
        final long chunkPos;
        final ChunkGenStatus targetStatus;
        /**
         * Starts at 1, a hold released once every dependency is registered. Each completed
         * dependency decrements it, and reaching zero makes the node ready.
         */
        final AtomicInteger pendingDependencies;
        /**
         * Drained with poll on completion, so each dependent is notified at most once per
         * completed node.
         */
        final ConcurrentLinkedQueue<DAGNode> dependents;  // reverse edge: who depends on ME
        /**
         * Only ever lowered, by promotePriority.
         */
        volatile int priority;
        /**
         * The vanilla work of the first request for this node; null on a node built only as a
         * prerequisite. Guarded by the node's lock together with started.
         */
        Supplier<? extends CompletableFuture<?>> task;
        boolean started;
        /** Completed with the task's result (null without a task), shared by every request. */
        final CompletableFuture<Object> future;

        DAGNode(long chunkPos, ChunkGenStatus targetStatus, int depCount, int priority) {
            this.chunkPos = chunkPos;
            this.targetStatus = targetStatus;
            this.pendingDependencies = new AtomicInteger(depCount);
            this.dependents = new ConcurrentLinkedQueue<>();
            this.priority = priority;
            this.future = new CompletableFuture<>();
        }

        /** Called when a dependency completes. Returns true when all dependencies are satisfied. */
        boolean onDependencySatisfied() {
            // True only for the decrement that reaches exactly zero, so just one caller sees the
            // node become ready.
            return pendingDependencies.decrementAndGet() == 0;
        }

        /**
         * Attaches the task unless the node has one or has started. Returns false only for a node
         * that started without a task.
         */
        synchronized boolean attach(Supplier<? extends CompletableFuture<?>> supplier) {
            if (!started && task == null) {
                task = supplier;
            }
            return task != null;
        }

        /** Marks the node started and returns its task; no task can be attached afterwards. */
        synchronized Supplier<? extends CompletableFuture<?>> start() {
            started = true;
            return task;
        }
    }

    public ChunkDAGScheduler(Executor workerPool) {
        this.nodeMap = new ConcurrentHashMap<>(16384);
        this.workerPool = workerPool;
    }

    /**
     * Request a chunk at a target generation status. Builds the dependency chain
     * and returns a future that completes when the work is done.
     *
     * @param chunkX chunk X coordinate
     * @param chunkZ chunk Z coordinate
     * @param targetStatus desired generation status
     * @param priority scheduling priority
     * @param taskSupplier starts the actual work and returns a future for its result
     * @return future that completes when the chunk reaches the target status
     */
    @SuppressWarnings("unchecked")
    public <T> CompletableFuture<T> requestChunk(int chunkX, int chunkZ,
                                                   ChunkGenStatus targetStatus,
                                                   int priority,
                                                   Supplier<CompletableFuture<T>> taskSupplier) {
        long pos = encodePos(chunkX, chunkZ);
        // Returns the cached node if one exists for this position and status, and shares its run.
        // A node that started without a task only ordered its dependents and is leaving the map,
        // so it is dropped and a fresh node built.
        DAGNode node;
        while (!(node = getOrBuildNode(pos, targetStatus, priority, taskSupplier)).attach(taskSupplier)) {
            nodeMap.remove(nodeKey(pos, targetStatus), node);
        }
        // Each caller gets its own copy, so no caller can complete the shared future.
        return (CompletableFuture<T>) node.future.copy();
    }

    /**
     * Get or build the DAG node for a chunk at a specific status.
     * Dependencies are determined by the chunk's target status and its neighbors.
     */
    private DAGNode getOrBuildNode(long chunkPos, ChunkGenStatus status, int priority,
                                   Supplier<? extends CompletableFuture<?>> task) {
        long key = nodeKey(chunkPos, status);
        DAGNode existing = nodeMap.get(key);
        if (existing != null) {
            return existing;
        }

        // Dependencies:
        // 1. Own status requires its prerequisite
        // 2. Neighbors within the read radius must reach the prerequisite
        // Nodes are built on demand and cached in the node map.

        DAGNode newNode = new DAGNode(chunkPos, status, 1, priority);
        // Set before the node is published, so it cannot start without the building request's task.
        newNode.task = task;
        // putIfAbsent keeps one node per key when threads race. The loser drops its node and uses
        // the winner's.
        DAGNode racedNode = nodeMap.putIfAbsent(key, newNode);
        if (racedNode != null) {
            return racedNode; // another thread created it first
        }

        nodesCreated.incrementAndGet();

        // Build dependencies: own status + neighbor participation
        Set<DAGNode> deps = buildDependencies(chunkPos, status, priority);
        // The count is raised only after every dependency exists. The set holds each distinct
        // dependency once, matching the one registration per dependency below, each of which
        // decrements once.
        newNode.pendingDependencies.addAndGet(deps.size());

        // Register as dependent of each dependency
        for (DAGNode dep : deps) {
            dep.dependents.add(newNode);
            // A dependency that completed before this registration may have drained its dependents
            // already: whoever removes the entry from the queue, the drain or this line, settles it.
            if (dep.future.isDone() && dep.dependents.remove(newNode)) {
                release(newNode, dep.future.isCompletedExceptionally());
            }
        }
        // Releases the hold; a node with no dependency left, EMPTY for one, is enqueued here.
        release(newNode, false);

        return newNode;
    }

    /**
     * Build the set of dependency nodes for a given chunk/status pair.
     */
    private Set<DAGNode> buildDependencies(long chunkPos, ChunkGenStatus status, int priority) {
        // Every dependency is one status lower, so the recursion ends at EMPTY, which has none.
        ChunkGenStatus prereq = status.prerequisite();
        if (prereq == null) {
            return Collections.emptySet(); // EMPTY has no dependencies
        }

        Set<DAGNode> deps = new HashSet<>();

        // Own prerequisite
        deps.add(getOrBuildNode(chunkPos, prereq, priority, null));

        // Neighbor dependencies: a chunk at status X must wait for neighbors
        // at the prerequisite status. The neighbor reading radius
        // determines which neighbors matter.
        int radius = status.neighborReadRadius();
        // Neighbors form a square of side 2r+1 minus the center. Radius 1 adds 8 and radius 8 adds
        // 288, each built recursively down to EMPTY.
        if (radius > 0) {
            int cx = decodeChunkX(chunkPos);
            int cz = decodeChunkZ(chunkPos);
            for (int dx = -radius; dx <= radius; dx++) {
                for (int dz = -radius; dz <= radius; dz++) {
                    if (dx != 0 || dz != 0) {
                        long neighborPos = encodePos(cx + dx, cz + dz);
                        deps.add(getOrBuildNode(neighborPos, prereq, priority, null));
                    }
                }
            }
        }

        return deps;
    }

    /**
     * Enqueue a ready node for execution on the worker pool.
     */
    private void enqueueReady(DAGNode node) {
        // After shutdown a ready node is failed with CancellationException instead of run.
        // onNodeCompleted then fails its dependents as well.
        if (!running) {
            node.future.completeExceptionally(new CancellationException("Scheduler shutdown"));
            onNodeCompleted(node);
            return;
        }
        workerPool.execute(() -> executeNode(node));
    }

    /**
     * Execute a node's task. After completion, unlock dependents.
     */
    private void executeNode(DAGNode node) {
        // Checked again because shutdown can happen between enqueueing and execution.
        if (!running) {
            node.future.completeExceptionally(new CancellationException("Scheduler shutdown"));
            onNodeCompleted(node);
            return;
        }

        Supplier<? extends CompletableFuture<?>> task = node.start();
        if (task == null) {
            // A prerequisite without a task of its own only orders its dependents.
            node.future.complete(null);
            onNodeCompleted(node);
            return;
        }
        long startNanos = System.nanoTime();
        // The node's future is completed before onNodeCompleted, because it reads node.future to
        // decide whether to fail or release dependents.
        try {
            task.get().whenComplete((res, err) -> {
                if (err != null) {
                    node.future.completeExceptionally(err);
                } else {
                    MetricsCollector m = metrics;
                    if (m != null) {
                        m.recordChunkGenerated(node.targetStatus.name().toLowerCase(Locale.ROOT), System.nanoTime() - startNanos);
                    }
                    node.future.complete(res);
                }
                onNodeCompleted(node);
            });
        } catch (Throwable t) {
            // Covers a supplier that throws before returning a future. The node is failed the
            // same way as for an exceptional result.
            node.future.completeExceptionally(t);
            onNodeCompleted(node);
        }
    }

    /**
     * Called when a node completes. Checks all dependents for readiness and
     * enqueues any that have all dependencies satisfied.
     */
    private void onNodeCompleted(DAGNode node) {
        // Counts every completion, including failed and cancelled nodes. The node is removed from
        // the map at the end, so a later request for the same position and status builds a fresh
        // node.
        nodesCompleted.incrementAndGet();

        // Failure propagates transitively: each dependent is failed and completed in turn, down
        // the whole chain, without running.
        boolean failed = node.future.isCompletedExceptionally();

        DAGNode dependent;
        while ((dependent = node.dependents.poll()) != null) {
            release(dependent, failed);
        }

        // Clean up completed node from map to prevent memory leak. Only this node is removed, not
        // a fresh one a request put under the same key.
        nodeMap.remove(nodeKey(node.chunkPos, node.targetStatus), node);
    }

    /**
     * Settles one dependency of a node: fails the node, or enqueues it once its counter reaches
     * zero.
     */
    private void release(DAGNode dependent, boolean failed) {
        if (failed) {
            // Only the first failure completes the node, so it is completed once.
            if (dependent.future.completeExceptionally(new IllegalStateException("Dependency failed"))) {
                onNodeCompleted(dependent);
            }
        } else if (dependent.onDependencySatisfied()) {
            enqueueReady(dependent);
        }
    }

    /**
     * Lowers the priority value of a pending node and, recursively, of its dependencies.
     */
    public void promotePriority(int chunkX, int chunkZ, ChunkGenStatus targetStatus, int newPriority) {
        long pos = encodePos(chunkX, chunkZ);
        long key = nodeKey(pos, targetStatus);
        DAGNode node = nodeMap.get(key);
        // Priority only ever decreases here. Recursion stops at nodes that are absent or already
        // at or below newPriority, so a shared dependency reached a second time goes no further.
        if (node != null && node.priority > newPriority) {
            node.priority = newPriority;
            // Recursively promote dependencies
            ChunkGenStatus prereq = targetStatus.prerequisite();
            if (prereq != null) {
                // Follows the same edges as buildDependencies: the own prerequisite plus neighbors
                // within the read radius.
                promotePriority(chunkX, chunkZ, prereq, newPriority);
                // Also promote neighbor dependencies
                int radius = targetStatus.neighborReadRadius();
                if (radius > 0) {
                    for (int dx = -radius; dx <= radius; dx++) {
                        for (int dz = -radius; dz <= radius; dz++) {
                            if (dx != 0 || dz != 0) {
                                promotePriority(chunkX + dx, chunkZ + dz, prereq, newPriority);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Shutdown the scheduler. Clears the graph and cancels nodes that become ready afterwards.
     */
    public void shutdown() {
        running = false;
        // running is cleared first, so nodes still queued are cancelled when they run.
        nodeMap.clear();
    }

    public void setMetrics(MetricsCollector metrics) {
        this.metrics = metrics;
    }

    /** Total number of nodes created. */
    public long nodesCreated() { return nodesCreated.get(); }
    public long nodesCompleted() { return nodesCompleted.get(); }
    /** Current number of nodes in the graph. */
    public int graphSize() { return nodeMap.size(); }

    // ---- Position encoding ----

    private static long encodePos(int chunkX, int chunkZ) {
        // Z is masked to 32 bits so a negative Z does not sign-extend over X. For example, (1, -1)
        // encodes as 0x00000001FFFFFFFF.
        return ((long) chunkX << 32) | (chunkZ & 0xFFFFFFFFL);
    }

    private static int decodeChunkX(long pos) {
        // The arithmetic shift restores X with its sign. The int cast in decodeChunkZ keeps only
        // the low 32 bits.
        return (int) (pos >> 32);
    }

    private static int decodeChunkZ(long pos) {
        return (int) pos;
    }

    private static long nodeKey(long chunkPos, ChunkGenStatus status) {
        // The key includes the status ordinal, so it depends on declaration order in
        // ChunkGenStatus.
        return chunkPos * 31L + status.ordinal();
    }
}
