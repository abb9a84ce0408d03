package com.qualevel.generation.math;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_3341;

/**
 * An Octree for 3D Bounding Box intersection queries.
 * 
 * Leaf nodes hold up to {@code MAX_PIECES_PER_NODE} pieces before they are split
 * into eight children.
 */
public final class BoxOctree {
    
    /**
     * A leaf splits once it holds more than this many pieces, but only while canSubdivide allows
     * it, so a leaf that cannot split keeps any number of pieces.
     */
    private static final int MAX_PIECES_PER_NODE = 8;
    
    private final class_3341 bounds;
    private final List<class_3341> pieces;
    private BoxOctree[] children;
    
    public BoxOctree(class_3341 bounds) {
        this.bounds = bounds;
        this.pieces = new ArrayList<>();
    }
    
    /**
     * Inserts a piece into every node whose bounds it intersects.
     */
    public void insert(class_3341 piece) {
        // A piece that misses this node is dropped without error, including a piece outside the
        // root bounds.
        if (!this.bounds.method_14657(piece)) return;
        
        if (this.children != null) {
            // A piece goes to every child it touches, so one piece that spans a split plane is
            // stored in several leaves.
            for (BoxOctree child : this.children) child.insert(piece);
            return;
        }
        
        this.pieces.add(piece);
        
        // The ninth piece triggers the split.
        if (this.pieces.size() > MAX_PIECES_PER_NODE && this.canSubdivide()) {
            this.subdivide();
            // Redistribute pieces into children
            for (class_3341 p : this.pieces) {
                for (BoxOctree child : this.children) child.insert(p);
            }
            // Only leaves hold pieces; once children exist, this list is never read again.
            this.pieces.clear();
        }
    }
    
    /**
     * Checks if the given box intersects with any piece in the tree.
     */
    public boolean intersects(class_3341 query) {
        if (!this.bounds.method_14657(query)) return false;
        
        if (this.children != null) {
            for (BoxOctree child : this.children) {
                // Stops at the first hit, so copies of the same piece in other leaves are not
                // visited.
                if (child.intersects(query)) return true;
            }
            return false;
        }
        
        for (class_3341 piece : this.pieces) {
            if (piece.method_14657(query)) return true;
        }
        return false;
    }
    
    private boolean canSubdivide() {
        // Without this limit, many overlapping pieces in a tiny node would split again and again
        // without end.
        return this.bounds.method_35414() > 1 && this.bounds.method_14660() > 1 && this.bounds.method_14663() > 1;
    }
    
    private void subdivide() {
        int midX = this.bounds.method_35415() + (this.bounds.method_35414() / 2);
        int midY = this.bounds.method_35416() + (this.bounds.method_14660() / 2);
        int midZ = this.bounds.method_35417() + (this.bounds.method_14663() / 2);
        
        // Child index bits choose a half per axis: bit 0 takes X from midX up, bit 1 takes Y from
        // midY up, bit 2 takes Z from midZ up. Bounds are inclusive, so the lower half ends at
        // mid - 1 and each child is smaller than its parent.
        this.children = new BoxOctree[8];
        this.children[0] = new BoxOctree(new class_3341(bounds.method_35415(), bounds.method_35416(), bounds.method_35417(), midX - 1, midY - 1, midZ - 1));
        this.children[1] = new BoxOctree(new class_3341(midX, bounds.method_35416(), bounds.method_35417(), bounds.method_35418(), midY - 1, midZ - 1));
        this.children[2] = new BoxOctree(new class_3341(bounds.method_35415(), midY, bounds.method_35417(), midX - 1, bounds.method_35419(), midZ - 1));
        this.children[3] = new BoxOctree(new class_3341(midX, midY, bounds.method_35417(), bounds.method_35418(), bounds.method_35419(), midZ - 1));
        this.children[4] = new BoxOctree(new class_3341(bounds.method_35415(), bounds.method_35416(), midZ, midX - 1, midY - 1, bounds.method_35420()));
        this.children[5] = new BoxOctree(new class_3341(midX, bounds.method_35416(), midZ, bounds.method_35418(), midY - 1, bounds.method_35420()));
        this.children[6] = new BoxOctree(new class_3341(bounds.method_35415(), midY, midZ, midX - 1, bounds.method_35419(), bounds.method_35420()));
        this.children[7] = new BoxOctree(new class_3341(midX, midY, midZ, bounds.method_35418(), bounds.method_35419(), bounds.method_35420()));
    }
}
