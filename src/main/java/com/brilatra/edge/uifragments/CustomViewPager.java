/*
 * Acts as a ViewPager whose swiping can be turned off through setEnableSwipe; it starts enabled.
 */
package com.brilatra.edge.uifragments;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

public class CustomViewPager extends ViewPager {

    private boolean swipeEnabled;

    public CustomViewPager(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init();
    }

    private void init()
    {
        swipeEnabled = true;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event)
    {
        // When swiping is disabled, the && stops before super, so the pager neither intercepts nor
        // consumes touches and they stay with its children.
        return this.swipeEnabled && super.onInterceptTouchEvent(event);

    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        return this.swipeEnabled && super.onTouchEvent(event);

    }

    public void setEnableSwipe(boolean enabled) {
        this.swipeEnabled = enabled;
    }

}
