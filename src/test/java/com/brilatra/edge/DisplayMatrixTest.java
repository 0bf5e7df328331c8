/*
 * Runs DisplayMatrix through the DisplayContract checks it inherits. The overrides tell the
 * contract which activity to start, how to read its shown colour and whether it is animating, and
 * which view takes touches. One extra test draws the falling-glyph view both while it animates and
 * after it stops.
 */
package com.brilatra.edge;

import static org.junit.Assert.assertFalse;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;

import com.brilatra.edge.customviews.MatrixCustomView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class DisplayMatrixTest extends DisplayContract<DisplayMatrix> {
    @Override
    Class<DisplayMatrix> display() {
        return DisplayMatrix.class;
    }

    @Override
    int colour(DisplayMatrix matrix) {
        // The shown colour is the solid ColorDrawable behind viewBackground, so a different
        // background type would fail this cast.
        return ((ColorDrawable) matrix.findViewById(R.id.viewBackground).getBackground()).getColor();
    }

    @Override
    boolean moving(DisplayMatrix matrix) {
        // Motion comes from the custom view's own flag rather than from a view Animation.
        return ((MatrixCustomView) matrix.findViewById(R.id.matrixCustomView)).getAnimationState();
    }

    @Override
    View touchTarget(DisplayMatrix matrix) {
        return matrix.findViewById(R.id.mainFrame);
    }

    @Test
    public void glyphViewDrawsWhileFallingAndOnceStopped() {
        // One cycle of 1000 ms, so idling 1100 ms afterwards leaves the glyph animation time to
        // finish.
        prefs("KEEP_SCREEN_ON", true, "ANIMATION_CYCLES", 1, "ANIMATION_DURATION", 1000);
        MatrixCustomView glyphs = start().findViewById(R.id.matrixCustomView);
        // The bitmap takes the laid-out size of the view, so draw runs against real bounds; a zero
        // width or height would make createBitmap throw.
        Canvas canvas = new Canvas(Bitmap.createBitmap(glyphs.getWidth(), glyphs.getHeight(), Bitmap.Config.ARGB_8888));
        send("nlist", Map.of("a", Color.RED));
        glyphs.draw(canvas);
        idleFor(1100);
        assertFalse(glyphs.getAnimationState());
        // A second draw, now in the stopped state, so both drawing paths run without throwing.
        glyphs.draw(canvas);
    }
}
