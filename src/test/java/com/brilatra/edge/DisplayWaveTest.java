/*
 * Runs DisplayWave through the DisplayContract checks and then tests its wave images. The live
 * screen and a preview started through AppUtils.startPreview are checked for which side gets the
 * style image, its resource, its height and its alignment, and for which side animates. A final
 * loop checks the style-to-resource mapping for both sides, including the fallback for an unknown
 * style.
 */
package com.brilatra.edge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DisplayWaveTest extends DisplayContract<DisplayWave> {
    @Override
    Class<DisplayWave> display() {
        return DisplayWave.class;
    }

    @Override
    int colour(DisplayWave wave) {
        // The colour is read from the second gradient stop of leftImage, not the first.
        return ((GradientDrawable) wave.findViewById(R.id.leftImage).getBackground()).getColors()[1];
    }

    @Override
    boolean moving(DisplayWave wave) {
        return wave.findViewById(R.id.leftImage).getAnimation() != null;
    }

    @Override
    View touchTarget(DisplayWave wave) {
        return wave.findViewById(R.id.rootLayout);
    }

    /**
     * Robolectric's shadow records the resource id a BitmapDrawable was decoded from; any other
     * drawable, or none, gives 0, which is how an empty side is told apart.
     */
    private static int waveImage(DisplayWave wave, int id) {
        ImageView image = wave.findViewById(id);
        return image.getDrawable() instanceof BitmapDrawable bitmap ? shadowOf(bitmap).getCreatedFromResId() : 0;
    }

    private static int rightEdge(DisplayWave wave, int id) {
        View image = wave.findViewById(id);
        int[] at = new int[2];
        image.getLocationInWindow(at);
        // The window x position plus the width equals the screen width only when the image sits
        // flush against the right edge.
        return at[0] + image.getWidth();
    }

    @Test
    public void styleImagesAreDrawnOnTheEdgeSideNamed() {
        prefs("EDGE_SIDE", "left", "WAVE_STYLE", "DOTS");
        DisplayWave live = start();
        assertEquals(R.drawable.wave_dots_left, waveImage(live, R.id.leftImage));
        assertEquals(0, waveImage(live, R.id.rightImage));
        // The live left image is laid out taller than the screen.
        assertTrue(live.findViewById(R.id.leftImage).getLayoutParams().height > live.getResources().getDisplayMetrics().heightPixels);

        prefs("EDGE_SIDE", "right", "WAVE_STYLE", "STARS");
        // The preview is started with the waveStyle extra that startPreview put on its intent, so
        // it receives the style the app itself passes.
        common.AppUtils.startPreview(app);
        DisplayWave preview = start("launchLocation", "PREVIEW", "waveStyle", shadowOf(app).getNextStartedActivity().getStringExtra("waveStyle"));
        assertEquals(R.drawable.wave_stars_right, waveImage(preview, R.id.rightImage));
        // The right image must end exactly at the screen's right edge.
        assertEquals(preview.getResources().getDisplayMetrics().widthPixels, rightEdge(preview, R.id.rightImage));
        int screen = preview.getResources().getDisplayMetrics().heightPixels;
        int wave = preview.getDrawable(R.drawable.wave_stars_left).getIntrinsicHeight();
        // Screen height is rounded up to a whole number of wave-image heights and one more is
        // added: for a screen of 800 and a wave of 300, (800 + 299) / 300 = 3, 3 × 300 = 900, and
        // 900 + 300 = 1200. The intrinsic height of the left stars image is used for the right
        // image, so both must be the same height.
        assertEquals((screen + wave - 1) / wave * wave + wave, preview.findViewById(R.id.rightImage).getLayoutParams().height);
        assertEquals(0, waveImage(preview, R.id.leftImage));
        // Only the side that is named animates; the other side has no Animation set.
        assertTrue(preview.findViewById(R.id.rightImage).getAnimation() != null);
        assertFalse(preview.findViewById(R.id.leftImage).getAnimation() != null);

        // Style i maps to ids[2 * i] on the left and ids[2 * i + 1] on the right; "other" checks
        // the fallback to the default pair.
        String[] styles = {"DOTS", "STARS", "LINE", "ART", "other"};
        int[] ids = {R.drawable.wave_dots_left, R.drawable.wave_dots_right, R.drawable.wave_stars_left,
                R.drawable.wave_stars_right, R.drawable.wave_line_left, R.drawable.wave_line_right,
                R.drawable.wave_art_left, R.drawable.wave_art_right, R.drawable.wave_default_left,
                R.drawable.wave_default_right};
        for (int i = 0; i < styles.length; i++) {
            assertEquals(ids[2 * i], preview.getWaveResource("LEFT", styles[i]));
            assertEquals(ids[2 * i + 1], preview.getWaveResource("RIGHT", styles[i]));
            // Only the left image of each style is loaded, and it must have a positive intrinsic
            // height.
            assertTrue(preview.loadWaveDrawable(ids[2 * i]).getIntrinsicHeight() > 0);
        }
    }
}
