/*
 * Checks that CustomViewPager follows its swipe switch. With setEnableSwipe(false) it neither
 * intercepts nor handles a drag and stays on page 0; with setEnableSwipe(true) the same synthetic
 * drag moves it to page 1. A three-page adapter of plain views is laid out at 400 by 200 pixels so
 * the pager has a page width before any touches arrive.
 */
package com.brilatra.edge.uifragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Robolectric;

@RunWith(RobolectricTestRunner.class)
public class CustomViewPagerTest {

    /**
     * Sends a leftward drag straight to onTouchEvent. Only the handled flag of ACTION_DOWN is
     * returned.
     */
    private static boolean swipeLeft(CustomViewPager pager) {
        long t = 0;
        boolean handled = pager.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 350, 100, 0));
        // Eleven moves of 30 px, 10 ms apart, from x=320 to x=20. Together with the down at 350
        // that is a 330 px drag in about 110 ms, enough to pass one page on a 400 px wide pager.
        for (int x = 320; x >= 20; x -= 30) {
            t += 10;
            pager.onTouchEvent(MotionEvent.obtain(0, t, MotionEvent.ACTION_MOVE, x, 100, 0));
        }
        pager.onTouchEvent(MotionEvent.obtain(0, t + 10, MotionEvent.ACTION_UP, 20, 100, 0));
        return handled;
    }

    @Test
    public void swipesPageOnlyWhileEnabled() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        CustomViewPager pager = new CustomViewPager(activity, null);
        pager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return 3;
            }

            @NonNull
            @Override
            public Object instantiateItem(@NonNull ViewGroup container, int position) {
                View page = new View(container.getContext());
                container.addView(page);
                return page;
            }

            @Override
            public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object page) {
                container.removeView((View) page);
            }

            @Override
            public boolean isViewFromObject(@NonNull View view, @NonNull Object page) {
                return view == page;
            }
        });
        // A fixed 400 by 200 size and one looper pass give the pager its measured width; swipe
        // paging depends on that width.
        activity.setContentView(pager, new ViewGroup.LayoutParams(400, 200));
        shadowOf(Looper.getMainLooper()).idle();

        // With swiping off, neither the intercept check nor the touch handler may claim
        // ACTION_DOWN, and the page stays at 0.
        pager.setEnableSwipe(false);
        assertFalse(pager.onInterceptTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 350, 100, 0)));
        assertFalse(swipeLeft(pager));
        assertEquals(0, pager.getCurrentItem());

        // The same drag with swiping on moves the pager to the next page.
        pager.setEnableSwipe(true);
        swipeLeft(pager);
        assertEquals(1, pager.getCurrentItem());
    }
}
