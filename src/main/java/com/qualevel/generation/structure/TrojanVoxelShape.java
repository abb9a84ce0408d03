/*
 * Wraps a voxel shape and stores the six per-axis minimum and maximum bounds from the superclass
 * the first time any bound is asked for, then answers later calls from those fields. This assumes
 * the shape's bounds do not change after that first call.
 */
package com.qualevel.generation.structure;

import net.minecraft.class_2350;
import net.minecraft.class_251;
import net.minecraft.class_265;

public abstract class TrojanVoxelShape extends class_265 {

    public TrojanVoxelShape(class_251 shape) {
        super(shape);
    }

    private boolean isBoundsCached = false;
    private double cachedMinX, cachedMinY, cachedMinZ;
    private double cachedMaxX, cachedMaxY, cachedMaxZ;

    protected void cacheBounds() {
        if (!isBoundsCached) {
            // Calls go through super because the overrides in this class call cacheBounds, which
            // would recurse forever while the flag is still false.
            this.cachedMinX = super.method_1091(class_2350.class_2351.field_11048);
            this.cachedMinY = super.method_1091(class_2350.class_2351.field_11052);
            this.cachedMinZ = super.method_1091(class_2350.class_2351.field_11051);
            this.cachedMaxX = super.method_1105(class_2350.class_2351.field_11048);
            this.cachedMaxY = super.method_1105(class_2350.class_2351.field_11052);
            this.cachedMaxZ = super.method_1105(class_2350.class_2351.field_11051);
            // The flag is set only after all six values are stored.
            this.isBoundsCached = true;
        }
    }

    @Override
    public double method_1091(class_2350.class_2351 axis) {
        cacheBounds();
        // The switch covers all three axis constants, which makes it exhaustive without a default
        // branch.
        return switch (axis) {
            case field_11048 -> cachedMinX;
            case field_11052 -> cachedMinY;
            case field_11051 -> cachedMinZ;
        };
    }

    @Override
    public double method_1105(class_2350.class_2351 axis) {
        cacheBounds();
        return switch (axis) {
            case field_11048 -> cachedMaxX;
            case field_11052 -> cachedMaxY;
            case field_11051 -> cachedMaxZ;
        };
    }
}
