/*
 * A ViewPager that returns false from both touch hooks, so it never takes a touch from its page's
 * children and never scrolls by finger; only code calls change the page.
 */
package com.dalsabex.skinseedmessenger.utils;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * ViewPager whose pages change only through setCurrentItem (the tabs). Swipes are ignored.
 */
public class NoneSwipableViewPager extends ViewPager {

    public NoneSwipableViewPager(Context context) {
        super(context);
    }

    public NoneSwipableViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return false;
    }
}
