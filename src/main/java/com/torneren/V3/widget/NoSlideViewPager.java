/*
 * Lets swipe paging be switched off. While slideEnabled is false, both touch hooks return false,
 * so the pager neither takes touches away from its pages nor pages on them.
 */
package com.torneren.V3.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * 可关闭手势滑动的ViewPager；setCurrentItem不受影响。
 * 页面中的PhotoView多点缩放时ViewPager可能抛出IllegalArgumentException（pointerIndex out of range），此时不拦截该事件
 */
public class NoSlideViewPager extends ViewPager {

    private boolean slideEnabled = true;

    public NoSlideViewPager(Context context) {
        super(context);
    }

    public NoSlideViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSlideEnabled(boolean slideEnabled) {
        this.slideEnabled = slideEnabled;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!slideEnabled) {
            return false;
        }
        try {
            return super.onInterceptTouchEvent(ev);
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Short-circuits: with sliding off, the pager's own touch handling does not run at all,
        // and the event is reported as not handled.
        return slideEnabled && super.onTouchEvent(ev);
    }
}
