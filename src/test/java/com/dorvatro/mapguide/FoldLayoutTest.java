/*
 * Checks that the WebView is laid out on the largest part of the screen that a fold leaves usable.
 * The first test drives reported folds through the FoldingHardware stub, which is installed before
 * each test and removed after it, and reads back the WebView's margins and size. It also checks
 * that the layout observer is registered only while the activity is started. The second test calls
 * FoldLayout.safeArea directly on a 2000 by 1000 area and gets back left, top, right and bottom.
 */
package com.dorvatro.mapguide;

import static org.junit.Assert.assertEquals;

import android.graphics.Rect;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.window.layout.FoldingFeature.OcclusionType;

import com.dorvatro.mapguide.stubs.FoldingHardware;

import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class FoldLayoutTest {
    @Before
    public void foldingDevice() {
        FoldingHardware.install();
    }

    @After
    public void plainDevice() {
        FoldingHardware.remove();
    }

    /**
     * Formats the pane as left margin, top margin and width x height, in the root's own
     * coordinates.
     */
    private static String pane(MainActivity activity) {
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) App.web(activity).getLayoutParams();
        return params.leftMargin + "," + params.topMargin + "," + params.width + "x" + params.height;
    }

    @Test
    public void placesTheWebViewOnTheLargestPaneClearOfTheHinge() {
        ActivityController<MainActivity> app = App.launch();
        ViewGroup root = App.root(app.get());
        int width = root.getWidth();
        int height = root.getHeight();
        int[] origin = new int[2];
        // The hinge rectangles below are given in window coordinates, so the root's window origin
        // is added to them.
        root.getLocationInWindow(origin);
        assertEquals(1, FoldingHardware.observers());
        assertEquals("0,0," + width + "x" + height, pane(app.get()));

        // A 10-pixel hinge at a third of the width leaves the right part larger. For a 900-pixel
        // root, the hinge spans 300 to 310 and the pane is 310,0,590xH.
        int hinge = origin[0] + width / 3;
        FoldingHardware.report(FoldingHardware.hinge(
                new Rect(hinge, origin[1], hinge + 10, origin[1] + height), true, OcclusionType.NONE));
        App.idle();
        int left = width / 3 + 10;
        assertEquals(left + ",0," + (width - left) + "x" + height, pane(app.get()));

        // A centred hinge makes the two parts equal when the width is even (900 gives 445 each),
        // and the tie keeps the left part.
        int middle = origin[0] + (width - 10) / 2;
        FoldingHardware.report(FoldingHardware.hinge(
                new Rect(middle, origin[1], middle + 10, origin[1] + height), true, OcclusionType.NONE));
        App.idle();
        assertEquals("0,0," + (width - 10) / 2 + "x" + height, pane(app.get()));

        // Reporting no features gives the whole root back.
        FoldingHardware.report();
        App.idle();
        assertEquals("0,0," + width + "x" + height, pane(app.get()));

        // Stopping removes the observer and starting adds it again, so folds are only watched
        // while the activity is visible.
        app.pause().stop();
        App.idle();
        assertEquals(0, FoldingHardware.observers());
        app.start();
        App.idle();
        assertEquals(1, FoldingHardware.observers());
    }

    private static String safeArea(FoldLayout.Feature... features) {
        return FoldLayout.safeArea(2000, 1000, 0, 0, Arrays.asList(features)).toString();
    }

    @Test
    public void safeAreaSplitsOnlyAroundSeparatingOrOccludingFeatures() {
        assertEquals("0,0,2000,1000", safeArea());
        assertEquals("0,0,2000,1000", safeArea(new FoldLayout.Feature(990, 0, 1010, 1000, false, false)));
        // A full-height separating strip from 990 to 1010 leaves 990 on each side, and the tie
        // keeps the left side.
        assertEquals("0,0,990,1000", safeArea(new FoldLayout.Feature(990, 0, 1010, 1000, true, false)));
        // A wide strip from 600 to 1300 leaves 600 on the left against 700 on the right, so the
        // right side is kept.
        assertEquals("1300,0,2000,1000", safeArea(new FoldLayout.Feature(600, 0, 1300, 1000, true, false)));
        // A horizontal strip leaves 600 rows above and 390 below, so the top is kept.
        assertEquals("0,0,2000,600", safeArea(new FoldLayout.Feature(0, 600, 2000, 610, true, false)));
        // A partial feature cuts only when it occludes.
        assertEquals("0,0,2000,1000", safeArea(new FoldLayout.Feature(900, 400, 1100, 600, true, false)));
        // Occluding from 900 to 1100 leaves 900 columns on each side, more than the 2000x400 bands
        // above and below; the tie keeps the left side.
        assertEquals("0,0,900,1000", safeArea(new FoldLayout.Feature(900, 400, 1100, 600, false, true)));
        // Bounds are in outer coordinates and are shifted by the origin.
        assertEquals("0,0,1000,500", FoldLayout.safeArea(1000, 500, 100, 80,
                List.of(new FoldLayout.Feature(1100, 80, 1110, 580, true, false))).toString());
        // Inverted bounds are skipped; a zero-width hinge still splits.
        assertEquals("0,0,2000,1000", safeArea(new FoldLayout.Feature(1010, 0, 990, 1000, true, false)));
        // A zero-width hinge at 1000 still splits the area into two 1000-wide halves, and the left
        // half is kept.
        assertEquals("0,0,1000,1000", safeArea(new FoldLayout.Feature(1000, 0, 1000, 1000, true, false)));
        // Ties keep the top one, then the left one.
        assertEquals("0,0,2000,495", FoldLayout.safeArea(2000, 1000, 0, 0,
                List.of(new FoldLayout.Feature(0, 495, 2000, 505, true, false))).toString());
    }
}
