/*
 * Snapshot of three queue depths. totalDepth() adds them, so depths of 2, 5 and 10 give 17.
 * empty() sets all three to zero.
 */
package com.qualevel.api;

public record QueueStatus(int criticalDepth, int normalDepth, int backgroundDepth) {
    public int totalDepth() { 
        return criticalDepth + normalDepth + backgroundDepth; 
    }
    
    public static QueueStatus empty() { 
        return new QueueStatus(0, 0, 0); 
    }
}
