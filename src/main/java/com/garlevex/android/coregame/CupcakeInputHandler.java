/*
 * Turns single-pointer touch events into the inherited touch calls at whole-pixel positions, and
 * reports a cancel the same way as a lift.
 */
package com.garlevex.android.coregame;

import android.content.Context;
import android.view.MotionEvent;

/**
 * Single touch: one pointer, always touch id 0.
 */
public class CupcakeInputHandler extends InputHandler {
	
	CupcakeInputHandler(Context context) {
		super(context);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The cast truncates toward zero, so 10.7 becomes 10.
		int x = (int)event.getX();
		int y = (int)event.getY();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			return TouchEventDown(x, y, 0);
		case MotionEvent.ACTION_MOVE:
			return TouchEventMove(x, y, 0);
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			return TouchEventUp(x, y, 0);
		}
		// Any other action, such as ACTION_OUTSIDE, is reported as not handled.
		return false;
	}
}
