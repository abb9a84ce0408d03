/*
 * Derives the ordered chain of chunk statuses ending at field_12803 by following each status's
 * method_16560 parent back to a status that is its own parent. The walk recurses to the parent
 * before recording a status, so the visit order runs from that root up to field_12803 and serves
 * as the topological order. Each non-root status maps to its single parent as its dependency, and
 * build wraps the results as unmodifiable.
 */
package com.qualevel.scheduler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.class_2806;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ChunkTaskGraph {

    private static final Logger LOGGER = LoggerFactory.getLogger("Atlas/TaskGraph");

    private final Map<class_2806, Set<class_2806>> dependencyMap;
    private final List<class_2806> topologicalOrder;

    private ChunkTaskGraph(Map<class_2806, Set<class_2806>> dependencyMap,
            List<class_2806> topologicalOrder) {
        this.dependencyMap = dependencyMap;
        this.topologicalOrder = topologicalOrder;
    }

    public static ChunkTaskGraph build() {
        Map<class_2806, Set<class_2806>> deps = new HashMap<>();
        List<class_2806> ordered = new ArrayList<>();

        Set<class_2806> visited = new LinkedHashSet<>();
        walkStatusChain(class_2806.field_12803, deps, visited);

        ordered.addAll(visited);

        LOGGER.info("Task graph built: {} statuses in dependency chain", ordered.size());
        for (class_2806 status : ordered) {
            Set<class_2806> statusDeps = deps.getOrDefault(status, Set.of());
            LOGGER.debug("  {} -> depends on {}",
                    status.toString(),
                    statusDeps.stream().map(Object::toString).toList());
        }

        return new ChunkTaskGraph(
                Collections.unmodifiableMap(deps),
                Collections.unmodifiableList(ordered));
    }

    private static void walkStatusChain(class_2806 target,
            Map<class_2806, Set<class_2806>> deps,
            Set<class_2806> visited) {
        if (visited.contains(target)) return;

        class_2806 parent = target.method_16560();
        // A status that returns itself as parent is the root: it gets no dependency entry, so
        // getDependencies returns an empty set for it.
        if (parent != target) {
            walkStatusChain(parent, deps, visited);
            deps.computeIfAbsent(target, k -> new LinkedHashSet<>()).add(parent);
        }

        // Added after its parent's recursion returns, which puts parents before children in the
        // LinkedHashSet.
        visited.add(target);
    }

    public Set<class_2806> getDependencies(class_2806 status) {
        return dependencyMap.getOrDefault(status, Set.of());
    }

    public List<class_2806> getTopologicalOrder() {
        return topologicalOrder;
    }

    public class_2806 getNextStatus(class_2806 current) {
        // Linear search: for the order [a, b, c], b gives c, while c or a status not in the list
        // gives null.
        int index = topologicalOrder.indexOf(current);
        if (index >= 0 && index < topologicalOrder.size() - 1) {
            return topologicalOrder.get(index + 1);
        }
        return null;
    }

    public int statusCount() {
        return topologicalOrder.size();
    }
}
