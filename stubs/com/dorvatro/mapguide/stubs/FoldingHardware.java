/*
 * Device stand-in: folding hardware. androidx.window:window-testing is not served, so this hands
 * every window tracker one layout stream through WindowInfoTracker.overrideDecorator; report puts
 * folds on it and remove puts the real tracker back.
 */
package com.dorvatro.mapguide.stubs;

import android.graphics.Rect;

import androidx.window.layout.FoldingFeature;
import androidx.window.layout.WindowInfoTracker;
import androidx.window.layout.WindowLayoutInfo;

import java.util.Arrays;

import kotlinx.coroutines.flow.MutableStateFlow;
import kotlinx.coroutines.flow.StateFlowKt;

public final class FoldingHardware {
    private static final MutableStateFlow<WindowLayoutInfo> LAYOUT =
            StateFlowKt.MutableStateFlow(new WindowLayoutInfo(Arrays.asList()));

    public static void install() {
        WindowInfoTracker.Companion.overrideDecorator(tracker -> activity -> LAYOUT);
    }

    public static void report(FoldingFeature... folds) {
        LAYOUT.setValue(new WindowLayoutInfo(Arrays.asList(folds)));
    }

    /** How many observers are collecting the layout stream. */
    public static int observers() {
        return LAYOUT.getSubscriptionCount().getValue();
    }

    public static void remove() {
        report();
        WindowInfoTracker.Companion.reset();
    }

    /** A hinge with the given window bounds; separating when the device is half open. */
    public static FoldingFeature hinge(Rect bounds, boolean separating, FoldingFeature.OcclusionType occlusion) {
        return new FoldingFeature() {
            @Override public Rect getBounds() { return bounds; }
            @Override public boolean isSeparating() { return separating; }
            @Override public OcclusionType getOcclusionType() { return occlusion; }
            @Override public Orientation getOrientation() {
                return bounds.width() < bounds.height() ? Orientation.VERTICAL : Orientation.HORIZONTAL;
            }
            @Override public State getState() { return separating ? State.HALF_OPENED : State.FLAT; }
        };
    }

    private FoldingHardware() {}
}
