package com.qualevel.memory.numa;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.IntStream;
import java.util.stream.Stream;

/**
 * Detects NUMA topology on the host system by reading platform-specific
 * system files (e.g., {@code /sys/devices/system/node} on Linux).
 * <p>
 * This class is passive in detection and performs no memory allocation
 * or thread affinity changes itself. It populates a mapping relationship
 * between NUMA nodes and logical CPU IDs which is then used by 
 * {@link NUMAAffineForkJoinWorkerThreadFactory}.
 * </p>
 */
public final class NUMATopologyDetector
{
    private static final Path SYSFS_NODE_PATH = Path.of("/sys/devices/system/node");

    /**
     * Maps a node id to its logical CPU ids. It is filled only during construction.
     */
    private final Map<Integer, int[]> nodeToCpus = new HashMap<>();
    private final boolean isNumaActive;

    public NUMATopologyDetector()
    {
        boolean active = false;
        try
        {
            if (Files.exists(SYSFS_NODE_PATH))
            {
                active = detectLinuxTopology();
            }
        }
        catch (Exception e)
        {
            // Fail gracefully on read errors or access denied
        }

        // NUMA counts as active only with more than one node. A single node, no readable node, or
        // any exception all collapse to the fallback entry.
        this.isNumaActive = active && nodeToCpus.size() > 1;
        if (!isNumaActive)
        {
            nodeToCpus.clear();
            // This guarantees that node 0 always exists when NUMA is inactive.
            nodeToCpus.put(0, new int[] {0}); // Default fallback for non-NUMA hardware
        }
    }

    private boolean detectLinuxTopology() throws IOException
    {
        try (Stream<Path> nodes = Files.list(SYSFS_NODE_PATH))
        {
            List<Path> nodeDirs = nodes.filter(p -> p.getFileName().toString().startsWith("node")).toList();
            
            for (Path nodePath : nodeDirs)
            {
                String nodeName = nodePath.getFileName().toString();
                // If the text after "node" is not a number, parseInt throws, and the constructor's
                // catch turns that into the non-NUMA fallback.
                int nodeId = Integer.parseInt(nodeName.substring(4));
                
                Path cpuListPath = nodePath.resolve("cpulist");
                // A node with no cpulist file is left out of the map, so it does not count toward
                // the node count.
                if (Files.exists(cpuListPath))
                {
                    String cpuListStr = Files.readString(cpuListPath).trim();
                    nodeToCpus.put(nodeId, parseCpuList(cpuListStr));
                }
            }
        }

        return !nodeToCpus.isEmpty();
    }

    /**
     * Parses the standard Linux CPU range list format (e.g., "0-3,8,10-11").
     *
     * @param cpuList String representation of CPU ranges
     * @return an array containing all logical CPU IDs
     */
    private int[] parseCpuList(String cpuList)
    {
        // An empty cpulist maps to an empty array.
        if (cpuList.isEmpty()) return new int[0];

        return Stream.of(cpuList.split(","))
            .flatMapToInt(range -> 
            {
                // Each comma item is either one id or an inclusive range. For example, "0-3,8"
                // gives 0, 1, 2, 3, 8.
                String[] bounds = range.split("-");
                if (bounds.length == 1)
                {
                    return IntStream.of(Integer.parseInt(bounds[0]));
                }
                else
                {
                    int start = Integer.parseInt(bounds[0]);
                    int end = Integer.parseInt(bounds[1]);
                    return IntStream.rangeClosed(start, end);
                }
            })
            .toArray();
    }

    public boolean isNumaActive()
    {
        return isNumaActive;
    }

    public int getNodeCount()
    {
        // Always 1 when inactive, matching the single fallback entry.
        return isNumaActive ? nodeToCpus.size() : 1;
    }

    public int[] getCpuIdsForNode(int nodeId)
    {
        // Unknown ids get node 0's CPUs, or null if node 0 was never read.
        return nodeToCpus.getOrDefault(nodeId, nodeToCpus.get(0));
    }
}
