/*
 * A ViewPager whose swiping can be switched off. While the lock flag is set, touch interception,
 * touch handling and horizontal scroll checks all return false without reaching the base pager;
 * when it is clear, each defers to the base pager.
 */
package com.selronia.app.utils;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

@SuppressWarnings("FieldCanBeLocal")
public class LockableViewPager extends ViewPager {
    private boolean swipeLocked;

    public LockableViewPager(Context context) {
        super(context);
    }

    public LockableViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // When locked, the pager declines to intercept, so child views keep receiving the whole
        // touch stream.
        return !swipeLocked && super.onInterceptTouchEvent(event);

    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return !swipeLocked && super.onTouchEvent(event);
    }

    @Override
    public boolean canScrollHorizontally(int direction) {
        return !swipeLocked && super.canScrollHorizontally(direction);
    }

    public boolean getSwipeLocked() {
        return swipeLocked;
    }

    @SuppressWarnings("SameParameterValue")
    public void setSwipeLocked(boolean swipeLocked) {
        this.swipeLocked = swipeLocked;
    }
}
