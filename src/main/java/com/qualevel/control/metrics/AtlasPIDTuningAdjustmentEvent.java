/*
 * Defines a JFR event for one change of the PID gains: the old and new Kp, Ki and Kd, plus the
 * expected-improvement score that went with the new gains. It holds data only; the constructor
 * copies its seven arguments into final fields, and the caller commits it.
 */
package com.qualevel.control.metrics;

import jdk.jfr.Category;
import jdk.jfr.Description;
import jdk.jfr.Event;
import jdk.jfr.Label;
import jdk.jfr.Name;
import jdk.jfr.StackTrace;

@Label("Atlas PID Tuning Adjustment")
@Name("com.qualevel.PIDTuningAdjustment")
@Description("Records the Gaussian Process updates to PID throttle gains based on Expected Improvement")
@Category({"Atlas", "Control Plane"})
@StackTrace(false)
public class AtlasPIDTuningAdjustmentEvent extends Event {

    @Label("Old Kp")
    public final double oldKp;

    @Label("Old Ki")
    public final double oldKi;

    @Label("Old Kd")
    public final double oldKd;

    @Label("New Kp")
    public final double newKp;

    @Label("New Ki")
    public final double newKi;

    @Label("New Kd")
    public final double newKd;

    @Label("Expected Improvement")
    @Description("The EI score evaluated by the Gaussian Process for the new gains")
    public final double expectedImprovement;

    public AtlasPIDTuningAdjustmentEvent(double oldKp, double oldKi, double oldKd, double newKp, double newKi, double newKd, double expectedImprovement) {
        this.oldKp = oldKp;
        this.oldKi = oldKi;
        this.oldKd = oldKd;
        this.newKp = newKp;
        this.newKi = newKi;
        this.newKd = newKd;
        this.expectedImprovement = expectedImprovement;
    }
}
