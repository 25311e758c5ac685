/*
 * Rectangle arithmetic that finds the largest part of a surface not cut by folding hardware. It
 * starts with the whole width x height surface. Each separating or occluding feature is shifted by
 * the origin into surface-local coordinates and replaces every area it overlaps with the pieces
 * left beside it. After all features, the largest remaining area wins, with ties broken by top and
 * then left.
 */
package com.dorvatro.mapguide;

import java.util.ArrayList;
import java.util.List;

/** Small rectangle math for splitting the usable surface around folding hardware. */
final class FoldLayout {
    /**
     * Half-open rectangle: right and bottom are exclusive, so right - left is the width.
     */
    static final class Area {
        final int left;
        final int top;
        final int right;
        final int bottom;

        Area(int left, int top, int right, int bottom) {
            this.left = left;
            this.top = top;
            this.right = right;
            this.bottom = bottom;
        }

        long size() {
            // Multiplying as long keeps large surfaces from overflowing int.
            return (long) (right - left) * (bottom - top);
        }

        @Override
        public String toString() {
            // Written as "left,top,right,bottom" for debug logging.
            return left + "," + top + "," + right + "," + bottom;
        }
    }

    /**
     * Bounds are in the caller's outer coordinates; safeArea subtracts the origin. The two flags
     * decide whether the feature cuts at all.
     */
    static final class Feature {
        final int left;
        final int top;
        final int right;
        final int bottom;
        final boolean separating;
        final boolean occluding;

        Feature(int left, int top, int right, int bottom, boolean separating, boolean occluding) {
            this.left = left;
            this.top = top;
            this.right = right;
            this.bottom = bottom;
            this.separating = separating;
            this.occluding = occluding;
        }
    }

    /**
     * Drops empty or inverted pieces; for example, a fold flush with the left edge produces a
     * zero-width left piece, which is discarded.
     */
    private static void add(List<Area> areas, int left, int top, int right, int bottom) {
        if (right > left && bottom > top) {
            areas.add(new Area(left, top, right, bottom));
        }
    }

    /** Return the largest clear surface.  If several panes tie, keep the top-left one. */
    static Area safeArea(int width, int height, int originX, int originY, List<Feature> features) {
        // Clamped so the starting area is at least 1x1 and a result always exists.
        width = Math.max(1, width);
        height = Math.max(1, height);
        List<Area> areas = new ArrayList<>();
        areas.add(new Area(0, 0, width, height));
        for (Feature f : features) {
            if (!f.separating && !f.occluding) continue;
            int fl = f.left - originX;
            int ft = f.top - originY;
            int fr = f.right - originX;
            int fb = f.bottom - originY;
            // Inverted bounds are skipped, but a zero-width hinge with fl == fr still splits the
            // areas it crosses.
            if (fr < fl || fb < ft) continue;
            List<Area> next = new ArrayList<>();
            for (Area a : areas) {
                // Touching an edge counts as a miss, so the area is kept whole.
                if (fr <= a.left || fl >= a.right || fb <= a.top || ft >= a.bottom) {
                    next.add(a);
                } else if (ft <= a.top && fb >= a.bottom) {
                    add(next, a.left, a.top, Math.min(fl, a.right), a.bottom);
                    add(next, Math.max(fr, a.left), a.top, a.right, a.bottom);
                } else if (fl <= a.left && fr >= a.right) {
                    add(next, a.left, a.top, a.right, Math.min(ft, a.bottom));
                    add(next, a.left, Math.max(fb, a.top), a.right, a.bottom);
                } else if (f.occluding) {
                    add(next, a.left, a.top, Math.min(fl, a.right), a.bottom);
                    add(next, Math.max(fr, a.left), a.top, a.right, a.bottom);
                    add(next, a.left, a.top, a.right, Math.min(ft, a.bottom));
                    add(next, a.left, Math.max(fb, a.top), a.right, a.bottom);
                } else {
                    next.add(a);
                }
            }
            // If every piece vanished, the previous list is kept so a result always exists.
            if (!next.isEmpty()) areas = next;
        }
        // With two 990x1000 panes at left 0 and left 1010, sizes tie and the left one is kept.
        Area best = areas.get(0);
        for (Area a : areas) {
            if (a.size() > best.size()
                    || (a.size() == best.size() && (a.top < best.top || (a.top == best.top && a.left < best.left)))) {
                best = a;
            }
        }
        return best;
    }
}
