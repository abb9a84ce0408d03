package com.qualevel.io.compression;

import java.io.ByteArrayOutputStream;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Delta-based incremental chunk compression.
 * <p>
 * When a chunk is modified, instead of storing the full chunk again, this
 * system computes a delta (XOR diff) against the last known baseline and stores
 * only the differences. This is highly effective for chunks where only a few
 * blocks change (e.g., player digs a single block).
 * </p>
 *
 * <h3>Strategy</h3>
 * <ol>
 * <li>Compute XOR delta between new data and baseline</li>
 * <li>If at most 50% of the delta bytes are non-zero, store the delta</li>
 * <li>Otherwise, store the full data as new baseline</li>
 * </ol>
 */
public final class DeltaChunkCompression {

    private static final Logger LOGGER = LoggerFactory.getLogger("Atlas/DeltaCompress");

    /** Maximum delta/full ratio before storing a full snapshot. */
    private static final double MAX_DELTA_RATIO = 0.50;

    /** Maximum consecutive deltas before forcing a full snapshot. */
    private static final int MAX_DELTA_CHAIN = 16;

    // Cumulative statistics
    private final AtomicLong totalDeltaBytes = new AtomicLong(0);
    /**
     * The counters are atomic, so one instance can be updated from several threads without
     * locking.
     */
    private final AtomicLong totalFullBytes = new AtomicLong(0);
    private final AtomicLong deltaCount = new AtomicLong(0);
    private final AtomicLong fullSaveCount = new AtomicLong(0);

    public DeltaChunkCompression() {
    }

    /**
     * Result of a delta compression operation.
     *
     * @param data        the data (compact delta or full)
     * @param isDelta     whether this is a delta or full snapshot
     * @param chainLength how many deltas from baseline
     */
    public record DeltaResult(byte[] data, boolean isDelta, int chainLength) {
        static DeltaResult fullSave(byte[] data) {
            return new DeltaResult(data, false, 0);
        }

        static DeltaResult delta(byte[] data, int chainLength) {
            return new DeltaResult(data, true, chainLength);
        }
    }

    /**
     * Compute a delta between the baseline and current data.
     *
     * @param baseline        the baseline (last full snapshot)
     * @param current         the current uncompressed chunk data
     * @param currentChainLen current delta chain length
     * @return a DeltaResult with either the delta or a full snapshot
     */
    public DeltaResult computeDelta(byte[] baseline, byte[] current, int currentChainLen) {
        // With no baseline, or after 16 chained deltas, the full data is saved and the chain
        // length resets to 0. The caller must pass back the chain length returned by the previous
        // result.
        if (baseline == null || currentChainLen >= MAX_DELTA_CHAIN) {
            // No baseline or chain too long → full save
            fullSaveCount.incrementAndGet();
            totalFullBytes.addAndGet(current.length);
            return DeltaResult.fullSave(current);
        }

        // Compute XOR delta
        byte[] delta = xorDelta(baseline, current);
        int nonZero = countNonZero(delta);
        // The ratio counts changed bytes against the current length. For a 4096-byte chunk, 2048
        // changed bytes give 0.5, which still stores a delta; 2049 changed bytes give a full save.
        double ratio = (double) nonZero / current.length;

        if (ratio > MAX_DELTA_RATIO) {
            // Too many changes → full snapshot
            fullSaveCount.incrementAndGet();
            totalFullBytes.addAndGet(current.length);
            LOGGER.debug("Delta ratio {}% exceeds threshold — saving full baseline", ratio * 100);
            return DeltaResult.fullSave(current);
        }

        // Compact delta: store only non-zero segments
        byte[] compactDelta = compactDelta(delta);
        deltaCount.incrementAndGet();
        totalDeltaBytes.addAndGet(compactDelta.length);

        LOGGER.debug("Delta: {} → {} bytes ({}% of full)",
                current.length, compactDelta.length, (double) compactDelta.length / current.length * 100);

        return DeltaResult.delta(compactDelta, currentChainLen + 1);
    }

    /**
     * Reconstruct full data from baseline + compact delta.
     *
     * @param baseline     the baseline data
     * @param compactDelta the compact delta
     * @return the reconstructed full data
     */
    public byte[] applyDelta(byte[] baseline, byte[] compactDelta) {
        // The result has the current data's length, which is the sum of the delta's run lengths.
        byte[] delta = expandDelta(compactDelta, deltaLength(compactDelta));
        byte[] result = new byte[delta.length];
        for (int i = 0; i < result.length; i++) {
            result[i] = (byte) ((i < baseline.length ? baseline[i] : 0) ^ delta[i]);
        }
        return result;
    }

    // ═════════════════════════════════════════════════════════════════
    // Delta computation
    // ═════════════════════════════════════════════════════════════════

    private static byte[] xorDelta(byte[] baseline, byte[] current) {
        // Where current is longer than baseline, its extra bytes are copied as they are, which is
        // the same as XOR against zero. The delta has current's length, so that length is kept.
        byte[] delta = new byte[current.length];
        int commonLen = Math.min(baseline.length, current.length);
        for (int i = 0; i < commonLen; i++) {
            delta[i] = (byte) (baseline[i] ^ current[i]);
        }
        // Extra bytes in current that weren't in baseline
        if (current.length > baseline.length) {
            System.arraycopy(current, baseline.length, delta, baseline.length,
                    current.length - baseline.length);
        }
        return delta;
    }

    private static int countNonZero(byte[] data) {
        int count = 0;
        for (byte b : data) {
            if (b != 0)
                count++;
        }
        return count;
    }

    /**
     * Compact a sparse XOR delta by storing only non-zero regions.
     * Format: [type(1)] [length(2)] [data...] repeated, data only for type 1
     * type 0 = zero run (skip), type 1 = non-zero run (store)
     */
    private static byte[] compactDelta(byte[] delta) {
        // Example: 10 zero bytes, then 3 changed bytes, then 5 zero bytes encode as [0,0,10]
        // [1,0,3,a,b,c] [0,0,5], which is 12 bytes.
        ByteArrayOutputStream out = new ByteArrayOutputStream(delta.length / 2);
        int pos = 0;
        while (pos < delta.length) {
            if (delta[pos] == 0) {
                int runStart = pos;
                // Runs stop at 65535 so the length fits in two big-endian bytes. A longer run is
                // split into several headers of the same type.
                while (pos < delta.length && delta[pos] == 0 && (pos - runStart) < 65535) {
                    pos++;
                }
                int runLen = pos - runStart;
                out.write(0); // type: zero run
                out.write((runLen >> 8) & 0xFF);
                out.write(runLen & 0xFF);
            } else {
                int runStart = pos;
                while (pos < delta.length && delta[pos] != 0 && (pos - runStart) < 65535) {
                    pos++;
                }
                int runLen = pos - runStart;
                out.write(1); // type: non-zero run
                out.write((runLen >> 8) & 0xFF);
                out.write(runLen & 0xFF);
                out.write(delta, runStart, runLen);
            }
        }
        return out.toByteArray();
    }

    private static int deltaLength(byte[] compact) {
        int length = 0;
        for (int pos = 0; pos + 2 < compact.length; ) {
            int len = ((compact[pos + 1] & 0xFF) << 8) | (compact[pos + 2] & 0xFF);
            pos += compact[pos] == 0 ? 3 : 3 + len;
            length += len;
        }
        return length;
    }

    private static byte[] expandDelta(byte[] compact, int fullLength) {
        byte[] delta = new byte[fullLength];
        int srcPos = 0, dstPos = 0;
        // Zero runs only move the write position. Copies are clamped to fullLength, but srcPos
        // still advances by the full run length so the next header is read at the right place.
        while (srcPos < compact.length && dstPos < fullLength) {
            int type = compact[srcPos++] & 0xFF;
            int len = ((compact[srcPos++] & 0xFF) << 8) | (compact[srcPos++] & 0xFF);
            if (type == 0) {
                // Zero run — leave zeros in delta buffer (already initialized)
                dstPos += len;
            } else {
                // Non-zero run — copy data
                int copyLen = Math.min(len, fullLength - dstPos);
                System.arraycopy(compact, srcPos, delta, dstPos, copyLen);
                srcPos += len;
                dstPos += copyLen;
            }
        }
        return delta;
    }

    // ═════════════════════════════════════════════════════════════════
    // Statistics
    // ═════════════════════════════════════════════════════════════════

    public long totalDeltaBytes() {
        return totalDeltaBytes.get();
    }

    public long totalFullBytes() {
        return totalFullBytes.get();
    }

    public long deltaCount() {
        return deltaCount.get();
    }

    public long fullSaveCount() {
        return fullSaveCount.get();
    }

    /**
     * This is the share of recorded bytes that were written as deltas; it is 1.0 before anything
     * is recorded. For example, 100 delta bytes and 900 full bytes give 0.1.
     */
    public double compressionRatio() {
        long total = totalDeltaBytes.get() + totalFullBytes.get();
        if (total == 0)
            return 1.0;
        return (double) totalDeltaBytes.get() / total;
    }
}
