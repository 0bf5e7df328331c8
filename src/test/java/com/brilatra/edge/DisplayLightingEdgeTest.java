/*
 * Runs the display contract against DisplayLightingEdge, reading its state from backgroundView,
 * and adds a check of the frame's margin and corners.
 */
package com.brilatra.edge;

import static org.junit.Assert.assertEquals;

import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DisplayLightingEdgeTest extends DisplayContract<DisplayLightingEdge> {
    @Override
    Class<DisplayLightingEdge> display() {
        return DisplayLightingEdge.class;
    }

    @Override
    int colour(DisplayLightingEdge edge) {
        // The shown colour is the first colour of the background gradient.
        return ((GradientDrawable) edge.findViewById(R.id.backgroundView).getBackground()).getColors()[0];
    }

    @Override
    boolean moving(DisplayLightingEdge edge) {
        // An animation attached to the view counts as motion.
        return edge.findViewById(R.id.backgroundView).getAnimation() != null;
    }

    @Override
    View touchTarget(DisplayLightingEdge edge) {
        return edge.findViewById(R.id.backgroundView);
    }

    @Test
    public void frameTakesTheEdgeMarginAndCornerRadius() {
        // Margin and radius are applied as raw pixels: 25 gives margins of 25 and a left edge at x
        // 25, and 33 gives a corner radius of 33.
        prefs("EDGE_MARGIN", 25, "CORNER_RADIUS", 33);
        View frame = start().findViewById(R.id.ll);
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) frame.getLayoutParams();
        assertEquals(25, params.leftMargin);
        assertEquals(25, params.bottomMargin);
        assertEquals(33f, ((GradientDrawable) frame.getBackground()).getCornerRadius(), 0f);
        assertEquals(25, frame.getLeft());
    }
}
