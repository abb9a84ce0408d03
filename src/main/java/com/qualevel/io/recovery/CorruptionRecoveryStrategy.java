/*
 * Names three recovery choices for corrupted data; the constants carry no fields or behavior.
 */
package com.qualevel.io.recovery;

public enum CorruptionRecoveryStrategy {
    REGENERATE,
    QUARANTINE,
    HALT
}
