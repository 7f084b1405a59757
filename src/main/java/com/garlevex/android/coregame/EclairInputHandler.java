/*
 * Turns multi-pointer touch events into the inherited touch calls, keyed by pointer id. A down or
 * an up concerns only the pointer at the action index, while a move reports every pointer, and the
 * move counts as handled if any of those calls returned true.
 */
package com.garlevex.android.coregame;

import android.content.Context;
import android.view.MotionEvent;

/**
 * Multi-touch: each pointer goes to the engine with its own pointer id. The later handlers share
 * this code.
 */
public class EclairInputHandler extends InputHandler {
	
	EclairInputHandler(Context context) {
		super(context);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int index = event.getActionIndex();
		int x = (int)event.getX(index);
		int y = (int)event.getY(index);
		// A finger keeps its id while its index can shift as other fingers lift, so the engine is
		// given the id.
		int touch_id = event.getPointerId(index);
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_POINTER_DOWN:
			return TouchEventDown(x, y, touch_id);
		case MotionEvent.ACTION_MOVE:
			boolean handled = false;
			for (int i = 0; i < event.getPointerCount(); ++i) {
				handled |= TouchEventMove((int)event.getX(i), (int)event.getY(i), event.getPointerId(i));
			}
			return handled;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_POINTER_UP:
		case MotionEvent.ACTION_CANCEL:
			return TouchEventUp(x, y, touch_id);
		}
		return false;
	}
}
