/*
 * A ViewPager whose swipe paging can be switched off. While pagerEnabled is false, both touch
 * hooks return false without calling ViewPager, so the pager neither intercepts nor handles
 * touches.
 */
package com.caltefen.snoxter;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class LockableViewPager extends ViewPager {

	private boolean pagerEnabled;
	
    public LockableViewPager(Context context) {
        super(context);
        
        pagerEnabled = true;
    }

    public LockableViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        
        pagerEnabled = true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
    	return pagerEnabled ? super.onTouchEvent(event) : false;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
    	return pagerEnabled ? super.onInterceptTouchEvent(event) : false;
    }
    
    /**
     * Both constructors enable paging. A change takes effect from the next touch event.
     */
    public void setPagingEnabled(boolean enable)
    {
    	pagerEnabled = enable;
    }
}
