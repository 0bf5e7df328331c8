/*
 * Runs DisplayRing through the DisplayContract checks, reading its colour from the first gradient
 * stop of pulse_image and treating any view Animation set on it as motion. One extra test checks
 * that the overlay ring spans the whole layout and can draw.
 */
package com.brilatra.edge;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;

import com.brilatra.edge.customviews.CustomViewRing;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DisplayRingTest extends DisplayContract<DisplayRing> {
    @Override
    Class<DisplayRing> display() {
        return DisplayRing.class;
    }

    @Override
    int colour(DisplayRing ring) {
        // The first stop of the gradient is taken as the display colour.
        return ((GradientDrawable) ring.findViewById(R.id.pulse_image).getBackground()).getColors()[0];
    }

    @Override
    boolean moving(DisplayRing ring) {
        return ring.findViewById(R.id.pulse_image).getAnimation() != null;
    }

    @Override
    View touchTarget(DisplayRing ring) {
        return ring.findViewById(R.id.display_layout);
    }

    @Override
    int previewText() {
        // This display names its own string resource for the preview message.
        return R.string.close_screen_instruction;
    }

    @Test
    public void overlayRingDrawsOverTheScreen() {
        prefs();
        ViewGroup root = start().findViewById(R.id.display_layout);
        // The overlay is taken as the second child of display_layout, so reordering that layout's
        // children breaks this cast.
        CustomViewRing overlay = (CustomViewRing) root.getChildAt(1);
        assertEquals(root.getWidth(), overlay.getWidth());
        // Drawing onto a bitmap of the overlay's own size shows that its draw path runs without
        // throwing.
        overlay.draw(new Canvas(Bitmap.createBitmap(overlay.getWidth(), overlay.getHeight(), Bitmap.Config.ARGB_8888)));
    }
}
