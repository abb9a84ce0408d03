package com.qualevel.io.compression;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Manages compression dictionaries for ZSTD_DICT mode.
 * <p>
 * Collects sample chunk data and builds a dictionary from it once enough
 * samples are available.
 * </p>
 */
public final class DictionaryManager {

    private static final Logger LOGGER = LoggerFactory.getLogger("Atlas/DictManager");

    /** Maximum number of samples retained for training. */
    private static final int MAX_SAMPLES = 1000;

    private final List<byte[]> samples = new ArrayList<>();
    private volatile byte[] trainedDictionary;
    private volatile boolean trained = false;

    public DictionaryManager() {
    }

    /**
     * Add a sample chunk for dictionary training.
     *
     * @param sectionData decompressed chunk section data
     */
    public void addSample(byte[] sectionData) {
        if (trained || samples.size() >= MAX_SAMPLES) {
            return;
        }
        synchronized (samples) {
            // The size is checked again under the lock so the list never grows past MAX_SAMPLES.
            // Cloning keeps later changes by the caller out of the stored sample.
            if (samples.size() < MAX_SAMPLES) {
                samples.add(sectionData.clone());
            }
        }
    }

    /**
     * Train a compression dictionary from accumulated samples.
     *
     * @param minSamples minimum samples required before training
     */
    public void train(int minSamples) {
        if (trained) {
            return;
        }

        synchronized (samples) {
            if (samples.size() < minSamples) {
                LOGGER.info("Not enough samples for dictionary training ({}/{}), skipping",
                        samples.size(), minSamples);
                return;
            }

            LOGGER.info("Training compression dictionary from {} samples", samples.size());

            // Build dictionary by concatenating samples
            trainedDictionary = buildDictionary(samples);
            // This flag is set only after the dictionary is assigned. Both fields are volatile, so
            // a thread that sees trained as true also sees the dictionary.
            trained = true;
            // addSample returns early once trained is true, so the list stays empty from here on.
            samples.clear();

            LOGGER.info("Dictionary trained ({} bytes)", trainedDictionary.length);
        }
    }

    /**
     * Whether a trained dictionary is available.
     */
    public boolean isTrained() {
        return trained;
    }

    /**
     * Get the trained dictionary for compression/decompression.
     *
     * @return the dictionary bytes, or null if not trained
     */
    public byte[] getDictionary() {
        return trainedDictionary;
    }

    /**
     * Build a compression dictionary from sample data.
     * Concatenates the samples in order until the size limit is reached.
     */
    private static byte[] buildDictionary(List<byte[]> samples) {
        // Simple approach: concatenate samples up to 64 KB limit
        int totalSize = 0;
        for (byte[] s : samples) {
            totalSize += s.length;
        }

        // The dictionary is capped at 64 KiB and samples are copied in list order, so later
        // samples are cut short or dropped. For example, three 30000-byte samples give 30000 +
        // 30000 + 5536 bytes.
        byte[] combined = new byte[Math.min(totalSize, 65536)];
        int pos = 0;
        for (byte[] s : samples) {
            int toCopy = Math.min(s.length, combined.length - pos);
            if (toCopy <= 0)
                break;
            System.arraycopy(s, 0, combined, pos, toCopy);
            pos += toCopy;
        }
        return combined;
    }
}
