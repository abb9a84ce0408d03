package com.qualevel.api;

/**
 * Bridge interface between ATLAS and Ingenium Governor.
 * Implemented by ATLAS, consumed by Ingenium.
 */
public interface AtlasGovernorBridge {
    
    /**
     * @return Current depth of all ATLAS generation queues
     */
    QueueStatus getQueueStatus();
    
    /**
     * Pause or resume background (idle) chunk generation.
     */
    void setBackgroundGenerationAllowed(boolean allowed);
    
    /**
     * @return Current IO queue status
     */
    IOStatus getIOStatus();
    
    /**
     * @return Current PID controller output (number of background tasks allowed)
     */
    int getPidBackgroundBudget();
    
    /**
     * @return Array of [hotCount, warmCount, coldCount]
     */
    int[] getHocsTierDistribution();
    
    /**
     * @return Current generator throughput
     */
    double getGeneratorThroughput();
}
