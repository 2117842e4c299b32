package com.ixtebex.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.amap.api.maps2d.MapView;

/**
 * ViewPager that starts with user paging disabled. scrollable is false until setScrollable(true).
 */
public class CustomViewPager extends ViewPager {
	private boolean scrollable;

	public CustomViewPager(Context context) {
		super(context);
	}

	public CustomViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public void setScrollable(boolean s){
		this.scrollable = s;
	}
	
	@Override
	public void scrollTo(int x, int y) {
		// While disabled, every scroll is ignored, including page changes. setCurrentItem lifts
		// this for its own call.
		if (scrollable) {
			super.scrollTo(x, y);
		}
	}
	
	@Override  
    public boolean onInterceptHoverEvent(MotionEvent event) {  
        return true;  
    }  
	
	@Override
	protected boolean canScroll(View v, boolean checkV, int dx, int x, int y) {
		// Reporting the map as scrollable keeps drags over it inside the map instead of turning
		// pages.
		if (v instanceof MapView) { // if page is a map  
            return true; // handle the scroll  
        } else { // else default behaviour  
            return super.canScroll(v, checkV, dx, x, y);  
        }  
	}
	
	@Override
	public void setCurrentItem(int item) {
		if (scrollable) {
			super.setCurrentItem(item);
			return;
		}
		// allow programmatic page change while user scrolling is disabled; without animation, whose
		// later frames would find scrolling disabled again
		scrollable = true;
		super.setCurrentItem(item, false);
		scrollable = false;
	}

	@Override
	public void setCurrentItem(int item, boolean smoothScroll) {
		if (scrollable) {
			super.setCurrentItem(item, smoothScroll);
			return;
		}
		// Same temporary unlock, and no animation, as the single-argument version.
		scrollable = true;
		super.setCurrentItem(item, false);
		scrollable = false;	
	}

}
