/*
 * Restricts when the drawer may take over a touch gesture, so touches elsewhere go to the content.
 * onInterceptTouchEvent lets the base DrawerLayout intercept only in a band just below the status
 * bar or on a touch-down away from the left edge. The band is measured from the height found by
 * getStatusBarHeight.
 */
package com.alvidex.stroke;

import android.content.Context;
import android.support.v4.widget.DrawerLayout;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class DrawerLayouter extends DrawerLayout {

	public DrawerLayouter(Context context) {
		super(context);
	}
	public DrawerLayouter(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	public DrawerLayouter(Context context, AttributeSet attrs, int defStyle) { 
		super(context, attrs, defStyle);
	}

	/**
	 * Looks up the system dimension by name and returns its pixel size as a float, or 0 when the
	 * platform defines no such resource.
	 */
	public Float getStatusBarHeight() { 
		int result = 0;
		int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
		if (resourceId > 0) {
			result = getResources().getDimensionPixelSize(resourceId);
		} 
		return (float) result; 
	} 

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		boolean intercepted = false;
		try {
		if (ev!=null){
			// A touch from the status bar height down to 100 px below it, for example y between 72
			// and 172 with a 72 px bar, lets DrawerLayout decide. Otherwise only an ACTION_DOWN at
			// x of 100 or more does, and everything else returns false so the touch reaches the
			// children.
			if (ev.getY()>=getStatusBarHeight() && ev.getY()<=getStatusBarHeight()+100){
				intercepted = super.onInterceptTouchEvent(ev);
			}else if (ev.getAction()==MotionEvent.ACTION_DOWN && !(ev.getX()<100)){
				intercepted = super.onInterceptTouchEvent(ev);
		  }
		}
		}catch(NullPointerException e){

		}
		// Stays false when the event is null or when the delegated call throws a
		// NullPointerException.
		return intercepted;
	}
}
