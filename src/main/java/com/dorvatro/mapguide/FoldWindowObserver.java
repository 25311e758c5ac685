/*
 * Keeps the content view sized and placed over the pane that FoldLayout picks inside root. Folding
 * features from the window tracker arrive on the UI thread and replace the features list. Each
 * such report, and each layout of root, runs apply, which converts them to root-local coordinates
 * and changes the layout params only when they differ. start and stop register and unregister the
 * tracker listener. A size change while observing posts refresh, which re-registers so the tracker
 * reports again. dispose also removes the layout listener.
 */
package com.dorvatro.mapguide;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.graphics.Rect;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;

import androidx.core.util.Consumer;
import androidx.window.java.layout.WindowInfoTrackerCallbackAdapter;
import androidx.window.layout.DisplayFeature;
import androidx.window.layout.FoldingFeature;
import androidx.window.layout.WindowInfoTracker;
import androidx.window.layout.WindowLayoutInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Binds Jetpack Window Manager to the wrapper's root FrameLayout.
 *
 * Window Manager reports folding bounds in window coordinates.  We convert
 * those bounds into root-local pixels and size the content view to the
 * largest pane that is clear of separating or occluding folds.
 */
final class FoldWindowObserver {
    private final Activity activity;
    private final FrameLayout root;
    private final View content;
    private final WindowInfoTrackerCallbackAdapter tracker;
    private final Consumer<WindowLayoutInfo> listener;
    private final View.OnLayoutChangeListener sizes;
    /**
     * Restarts the subscription. It checks observing again because stop may have run after the
     * post.
     */
    private final Runnable refresh = () -> {
        if (this.observing) {
            stop();
            start();
        }
    };
    /**
     * Latest folding features, replaced in full on each report and read by apply, both on the UI
     * thread.
     */
    private final List<FoldLayout.Feature> features = new ArrayList<>();
    private boolean observing;

    FoldWindowObserver(Activity activity, FrameLayout root, View content) {
        this.activity = activity;
        this.root = root;
        this.content = content;
        tracker = new WindowInfoTrackerCallbackAdapter(WindowInfoTracker.getOrCreate(activity));
        listener = latest -> {
            // Cleared first, so a report with no folds restores the full surface.
            features.clear();
            for (DisplayFeature feature : latest.getDisplayFeatures()) {
                if (!(feature instanceof FoldingFeature)) continue;
                FoldingFeature fold = (FoldingFeature) feature;
                Rect box = fold.getBounds();
                features.add(new FoldLayout.Feature(box.left, box.top, box.right, box.bottom,
                        fold.isSeparating(), fold.getOcclusionType() == FoldingFeature.OcclusionType.FULL));
            }
            apply();
        };
        // apply runs on every layout because root's window position can move without a size
        // change; only a size change re-subscribes.
        sizes = (view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
            apply();
            if (observing && ((right - left) != (oldRight - oldLeft) || (bottom - top) != (oldBottom - oldTop))) {
                // Removing before posting merges several layout changes into one restart.
                root.removeCallbacks(refresh);
                root.post(refresh);
            }
        };
        root.addOnLayoutChangeListener(sizes);
    }

    void start() {
        if (observing) return;
        observing = true;
        // The executor runs callbacks on the UI thread, so features and the layout params are only
        // touched there.
        tracker.addWindowLayoutInfoListener(activity, activity::runOnUiThread, listener);
    }

    void stop() {
        // A queued refresh is dropped even when not observing.
        root.removeCallbacks(refresh);
        if (!observing) return;
        observing = false;
        tracker.removeWindowLayoutInfoListener(listener);
    }

    void dispose() {
        stop();
        root.removeOnLayoutChangeListener(sizes);
    }

    private void apply() {
        // Before the first layout the size is 0. Without this return, safeArea would clamp to 1x1
        // and shrink content to one pixel.
        if (root.getWidth() == 0 || root.getHeight() == 0) return;
        int[] origin = new int[2];
        // The tracker reports bounds in window coordinates. With root at 0,80 in the window, a
        // fold at top 1000 becomes 920 in root.
        root.getLocationInWindow(origin);
        FoldLayout.Area area = FoldLayout.safeArea(root.getWidth(), root.getHeight(), origin[0], origin[1], features);
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) content.getLayoutParams();
        int width = area.right - area.left;
        int height = area.bottom - area.top;
        // setLayoutParams requests a new layout, which calls apply again through sizes. Comparing
        // first makes that second pass change nothing and stop.
        if (params.width != width || params.height != height
                || params.leftMargin != area.left || params.topMargin != area.top) {
            // The margins place the pane at its left and top within root.
            FrameLayout.LayoutParams next = new FrameLayout.LayoutParams(width, height);
            next.leftMargin = area.left;
            next.topMargin = area.top;
            content.setLayoutParams(next);
        }
        // Logging is limited to debuggable builds.
        if ((activity.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            Log.d("KpsFoldLayout", "features=" + features.size()
                    + " root=" + root.getWidth() + "x" + root.getHeight()
                    + " origin=" + origin[0] + "," + origin[1]
                    + " pane=" + area);
        }
    }
}
