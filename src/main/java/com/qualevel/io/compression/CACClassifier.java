package com.qualevel.io.compression;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Content-Adaptive Compression classifier.
 * <p>
 * Analyses chunk section data to determine the optimal compression strategy:
 * <ul>
 * <li><b>RLE</b> — run-length encoding for sections with very few block types
 * and long runs of identical bytes</li>
 * <li><b>RAW</b> — no compression for sections with very few block types but
 * no long runs</li>
 * <li><b>LZ4</b> — fast compression for low-entropy data</li>
 * <li><b>ZSTD</b> — balanced compression for typical chunk data</li>
 * <li><b>ZSTD_DICT</b> — dictionary compression for common patterns across
 * chunks</li>
 * </ul>
 * </p>
 */
public final class CACClassifier {

    private static final Logger LOGGER = LoggerFactory.getLogger("Atlas/CAC");

    /** Minimum Shannon entropy to warrant ZSTD vs LZ4. */
    private static final double ENTROPY_LZ4_THRESHOLD = 2.0;

    /** Minimum Shannon entropy to warrant ZSTD vs ZSTD_DICT. */
    private static final double ENTROPY_ZSTD_THRESHOLD = 5.0;

    /** Longest-run length above which RLE is used. */
    private static final int RLE_RUN_THRESHOLD = 2048;

    private CACClassifier() {
    }

    /**
     * Classify the optimal compression mode for chunk section data.
     *
     * @param sectionData the raw section bytes
     * @param uniqueBlocks number of distinct block state IDs in the section
     * @return the optimal compression mode
     */
    public static CompressionMode classify(byte[] sectionData, int uniqueBlocks) {
        // Very few unique blocks → likely RLE-friendly
        if (uniqueBlocks <= 2) {
            // Runs are checked only when the caller reports two or fewer block types. The longest
            // run must be strictly above 2048, so a run of exactly 2048 bytes gives RAW.
            int longestRun = computeLongestRun(sectionData);
            if (longestRun > RLE_RUN_THRESHOLD) {
                return CompressionMode.RLE;
            }
            return CompressionMode.RAW;
        }

        // Estimate Shannon entropy
        double entropy = estimateEntropy(sectionData);

        // The order of these checks sets the bands: below 2.0 gives LZ4, 2.0 up to but not
        // including 5.0 gives ZSTD, and 5.0 or more gives ZSTD_DICT. For example, four byte values
        // in equal shares give exactly 2.0, which is ZSTD.
        if (entropy < ENTROPY_LZ4_THRESHOLD) {
            return CompressionMode.LZ4;
        }

        if (entropy < ENTROPY_ZSTD_THRESHOLD) {
            return CompressionMode.ZSTD;
        }

        // High entropy → dictionary compression
        return CompressionMode.ZSTD_DICT;
    }

    /**
     * Estimate Shannon entropy of a byte array.
     *
     * @param data the data to analyse
     * @return entropy in bits per byte (0.0 – 8.0)
     */
    public static double estimateEntropy(byte[] data) {
        int[] histogram = new int[256];
        for (byte b : data) {
            histogram[b & 0xFF]++;
        }

        double entropy = 0.0;
        double length = data.length;

        for (int count : histogram) {
            // Skipping empty bins avoids log(0). For empty input every bin is skipped and the
            // result is 0.0, with no division by zero.
            if (count == 0)
                continue;
            double p = count / length;
            // Change of base to log2. For example, 256 values in equal shares give p = 1/256, each
            // term adds 1/32, and the total is 8.0.
            entropy -= p * (Math.log(p) / Math.log(2.0));
        }

        return entropy;
    }

    /**
     * Compute the longest run of identical consecutive bytes.
     * 
     * @param data the data to scan
     * @return the length of the longest run
     */
    public static int computeLongestRun(byte[] data) {
        if (data.length == 0)
            return 0;

        // Any non-empty array has a run of at least one byte.
        int maxRun = 1;
        int currentRun = 1;
        for (int i = 1; i < data.length; i++) {
            if (data[i] == data[i - 1]) {
                currentRun++;
                if (currentRun > maxRun) {
                    maxRun = currentRun;
                }
            } else {
                currentRun = 1;
            }
        }
        return maxRun;
    }

    /**
     * Count distinct byte values in the data.
     * 
     * @param data the data to analyse
     * @return the number of unique byte values
     */
    public static int countUniqueBytes(byte[] data) {
        boolean[] seen = new boolean[256];
        int count = 0;
        for (byte b : data) {
            int idx = b & 0xFF;
            if (!seen[idx]) {
                seen[idx] = true;
                count++;
            }
        }
        return count;
    }
}
