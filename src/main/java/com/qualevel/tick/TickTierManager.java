package com.qualevel.tick;

import com.qualevel.io.WriteBehindBuffer;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.class_1923;
import net.minecraft.class_3222;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Orchestrates the LOD tick tier system.
 *
 * <p>{@link #updateTiers} reclassifies all tracked chunks. Promoted chunks
 * (moved closer to a player) are enqueued for catch-up execution. Demoted chunks (moved farther
 * from players) whose tier is now {@link TickTier#NONE} have a dirty-save enqueued in the
 * {@link WriteBehindBuffer}.</p>
 */
public final class TickTierManager {

    private static final Logger LOGGER = LoggerFactory.getLogger("Atlas/TickTier");

    private final TickTierClassifier classifier;
    private final CatchUpTickExecutor catchUpExecutor;
    private final WriteBehindBuffer writeBehindBuffer;

    /** Currently tracked chunks with their current tier. */
    private final ConcurrentHashMap<Long, TickTier> chunkTiers = new ConcurrentHashMap<>();

    /** Callback to retrieve serialized chunk data for dirty-save on demotion. */
    private volatile DirtySaveCallback dirtySaveCallback;

    /**
     * Creates a new {@code TickTierManager}.
     *
     * @param classifier      the tier classifier
     * @param catchUpExecutor the catch-up executor for promotions
     * @param writeBehindBuffer write-behind buffer for dirty saves
     */
    public TickTierManager(TickTierClassifier classifier,
                           CatchUpTickExecutor catchUpExecutor,
                           WriteBehindBuffer writeBehindBuffer) {
        this.classifier       = classifier;
        this.catchUpExecutor  = catchUpExecutor;
        this.writeBehindBuffer = writeBehindBuffer;
    }


    public void setDirtySaveCallback(DirtySaveCallback callback) {
        this.dirtySaveCallback = callback;
    }

    /**
     * Reclassifies all tracked chunks and executes catch-up / dirty-save logic for changed tiers.
     *
     * @param players the current player list for the server
     */
    public void updateTiers(List<class_3222> players) {
        // forEach on a ConcurrentHashMap tolerates the replace below during iteration, but it sees
        // a weakly consistent view of chunks tracked or untracked meanwhile.
        chunkTiers.forEach((packedPos, currentTier) -> {
            class_1923 pos = new class_1923(packedPos);
            TickTier newTier = classifier.classify(pos, players);

            if (newTier == currentTier) return;

            // The tier returned by replace is used instead of currentTier, so the transition is
            // compared against whatever value was actually replaced.
            TickTier oldTier = chunkTiers.replace(packedPos, newTier);
            // A null result means the chunk was untracked during this pass. replace leaves it
            // untracked, and no transition is handled.
            if (oldTier == null) return;

            handleTransition(pos, packedPos, oldTier, newTier);
        });
    }

    /**
     * Registers a chunk as tracked with the initial FULL tier.
     *
     * @param chunkPos the chunk to track
     */
    public void trackChunk(class_1923 chunkPos) {
        // putIfAbsent keeps the existing tier when a chunk is tracked twice. New chunks start at
        // FULL, so their first reclassification can only demote them and never starts a catch-up.
        chunkTiers.putIfAbsent(chunkPos.method_8324(), TickTier.FULL);
    }

    /**
     * Removes a chunk from tier tracking (e.g., when it is unloaded entirely).
     *
     * @param chunkPos the chunk to untrack
     */
    public void untrackChunk(class_1923 chunkPos) {
        long key = chunkPos.method_8324();
        chunkTiers.remove(key);
        // The catch-up session is cancelled so that later tick calls stop simulating a chunk that
        // is no longer tracked.
        catchUpExecutor.cancel(key);
    }

    /**
     * Returns the current tick tier for a chunk.
     *
     * @param chunkPos the chunk to query
     * @return the current {@link TickTier}, or {@link TickTier#NONE} if untracked
     */
    public TickTier getTier(class_1923 chunkPos) {
        return chunkTiers.getOrDefault(chunkPos.method_8324(), TickTier.NONE);
    }

    /**
     * Returns whether a chunk should run its simulation on the current server tick.
     *
     * @param chunkPos   the chunk to query
     * @param serverTick the current server tick number
     * @return {@code true} if simulation should execute
     */
    public boolean shouldTick(class_1923 chunkPos, long serverTick) {
        return getTier(chunkPos).shouldTick(serverTick);
    }

    /**
     * Returns the number of currently tracked chunks.
     *
     * @return tracked chunk count
     */
    public int trackedChunkCount() {
        return chunkTiers.size();
    }

    /**
     * Returns a breakdown of tier population for observability.
     *
     * @return counts indexed by {@link TickTier#ordinal()}
     */
    public int[] getTierDistribution() {
        // Indexes follow the declaration order: FULL 0, REDUCED 1, MINIMAL 2, NONE 3. Counts are
        // taken during iteration and are not an atomic snapshot.
        int[] counts = new int[TickTier.values().length];
        chunkTiers.values().forEach(t -> counts[t.ordinal()]++);
        return counts;
    }


    private void handleTransition(class_1923 pos, long packedPos, TickTier oldTier, TickTier newTier) {
        // These two checks are independent, but at most one applies, since NONE is never a
        // promotion. Demotions to REDUCED or MINIMAL trigger neither.
        if (newTier.isHigherThan(oldTier)) {
            catchUpExecutor.onPromotion(packedPos, oldTier, newTier);
            LOGGER.debug("Chunk {} promoted: {} → {}", pos, oldTier, newTier);
        }

        if (newTier == TickTier.NONE && oldTier != TickTier.NONE) {
            queueDirtySave(pos);
            LOGGER.debug("Chunk {} demoted to NONE — dirty save queued", pos);
        }
    }

    private void queueDirtySave(class_1923 pos) {
        // The volatile field is read once so the null check and the call use the same callback.
        DirtySaveCallback callback = dirtySaveCallback;
        if (callback == null) return;

        byte[] data = callback.serializeChunk(pos);
        // A null from the callback means there is nothing to save, and nothing is enqueued.
        if (data == null) return;

        boolean queued = writeBehindBuffer.enqueue(pos, data);
        // A refused enqueue is only logged. The data is dropped and not retried here.
        if (!queued) {
            LOGGER.warn("Failed to queue dirty save for chunk {} (backpressure)", pos);
        }
    }

    // ─── DirtySaveCallback ──────────────────────────────────────────────────

    /**
     * Callback that serializes a chunk's dirty data for write-behind flush.
     */
    @FunctionalInterface
    public interface DirtySaveCallback {
        byte[] serializeChunk(class_1923 pos);
    }
}
