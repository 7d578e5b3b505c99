/*
 * Extends WebView only to log each touch event's outcome; the four constructors pass their
 * arguments straight to the matching WebView constructors, and touch handling stays with the base
 * class.
 */
package com.pellenex.medic.base;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.webkit.WebView;

/**
 * WebView that handles touch events itself and logs whether each one was consumed.
 */
public class MyWebView extends WebView {

	public MyWebView(Context context, AttributeSet attrs, int defStyleAttr,
			boolean privateBrowsing) {
		super(context, attrs, defStyleAttr, privateBrowsing);
	}

	public MyWebView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public MyWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MyWebView(Context context) {
		super(context);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The base result is returned unchanged, so whether the event is consumed still follows
		// WebView's own handling.
		boolean result = super.onTouchEvent(event);
		Log.d("touchevent", "touchevent" + result);
		return result;
	}
}
