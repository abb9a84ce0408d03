package com.qualevel.memory.numa;

import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.ForkJoinWorkerThread;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Worker thread factory for a ForkJoinPool that assigns each worker thread
 * a CPU of a NUMA node.
 * <p>
 * On non-NUMA hardware (or when topology detection fails), this factory degrades
 * to standard ForkJoinPool behavior with no affinity applied.
 * </p>
 */
public final class NUMAAffineForkJoinWorkerThreadFactory implements ForkJoinPool.ForkJoinWorkerThreadFactory
{
    private final NUMATopologyDetector topology;

    /**
     * The specific NUMA node to affine this pool to.
     * If set to -1, the factory dynamically rotates through all available nodes.
     */
    private final int targetNumaNode;

    /**
     * Shared by every worker this factory creates. A worker takes one value from it and derives
     * both its node and its CPU from that value, so consecutive workers land on different CPUs.
     */
    private final AtomicInteger cpuRoundRobin = new AtomicInteger(0);

    /**
     * targetNumaNode is a node id, or -1 to rotate over all nodes. It is ignored when the detector
     * reports NUMA as inactive.
     */
    public NUMAAffineForkJoinWorkerThreadFactory(NUMATopologyDetector topology, int targetNumaNode)
    {
        this.topology = topology;
        this.targetNumaNode = targetNumaNode;
    }

    @Override
    public final ForkJoinWorkerThread newThread(ForkJoinPool pool)
    {
        // The CPU is chosen in the worker's constructor, but affinity is applied only once the
        // thread runs onStart.
        return new AffineWorkerThread(pool, this);
    }

    // -----------------------------------------------------------------------
    // ForkJoinWorkerThread subclass
    // -----------------------------------------------------------------------

    private static final class AffineWorkerThread extends ForkJoinWorkerThread
    {
        private final int assignedCpuId;

        private final int assignedNode;

        /**
         * Creates a new worker thread affined to the CPUs of its assigned NUMA node.
         * The assignment cycles through available CPUs on the target node to spread
         * worker threads across all cores.
         *
         * @param pool    the ForkJoinPool that owns this thread
         * @param factory the factory instance (provides topology and CPU round-robin counter)
         */
        protected AffineWorkerThread(ForkJoinPool pool, NUMAAffineForkJoinWorkerThreadFactory factory)
        {
            super(pool);

            NUMATopologyDetector topo = factory.topology;
            if (topo.isNumaActive())
            {
                // With -1, the node is the counter modulo the node count. For example, a counter
                // of 5 with 2 nodes gives node 1.
                int counter = factory.cpuRoundRobin.getAndIncrement();
                this.assignedNode = (factory.targetNumaNode == -1) ? 
                    (counter % topo.getNodeCount()) : 
                    factory.targetNumaNode;
                // A node missing from the map gets node 0's CPUs. A memory-only node has an empty
                // CPU array, so its worker gets no affinity.
                int[] availableCpus = topo.getCpuIdsForNode(this.assignedNode);

                // Round-robin assignment: cycle through available CPUs on this node. With -1 this
                // node's turn is the counter divided by the node count, so every CPU is reached.
                int turn = (factory.targetNumaNode == -1) ? counter / topo.getNodeCount() : counter;
                this.assignedCpuId = availableCpus.length == 0 ? -1 : availableCpus[turn % availableCpus.length];
            }
            else
            {
                // Single-node system: no affinity
                this.assignedNode = 0;
                // -1 means no affinity; onStart checks for it before calling the native hook.
                this.assignedCpuId = -1;
            }
        }

        @Override
        protected void onStart()
        {
            super.onStart();

            // Apply thread affinity via native platform API
            if (assignedCpuId != -1)
            {
                // onStart runs on the worker thread itself, so the call acts on the running
                // worker, not on the thread that created it.
                applyNativeThreadAffinity(assignedCpuId);
            }
        }

        @Override
        protected void onTermination(Throwable exception)
        {
            super.onTermination(exception);
        }

        /**
         * Pins this thread to the given CPU through a native backend.
         * No native backend is linked, so this is currently a no-op.
         *
         * @param cpuId the CPU ID to pin this thread to
         */
        private void applyNativeThreadAffinity(int cpuId)
        {
        }
    }
}
