package com.garlevex.android.coregame;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

import java.util.LinkedList;
import java.util.List;

/**
 * Watches a view's layouts and tells its listeners when the soft keyboard opens or closes. The
 * keyboard counts as open when it covers more than a quarter of the window. It starts out
 * assumed open, so the first layout without a keyboard reports it closed.
 */
public class SoftKeyboardStateHelper implements ViewTreeObserver.OnGlobalLayoutListener {
	
	public interface SoftKeyboardStateListener {
		void onSoftKeyboardOpened(int keyboardHeightInPx);
		void onSoftKeyboardClosed();
	}
	
	private final List<SoftKeyboardStateListener> listeners = new LinkedList<SoftKeyboardStateListener>();
	private final View activityRootView;
	private boolean isSoftKeyboardOpened = true;
	
	public SoftKeyboardStateHelper(View activityRootView) {
		this.activityRootView = activityRootView;
		activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(this);
	}
	
	@Override
	public void onGlobalLayout() {
		Rect visible = new Rect();
		activityRootView.getWindowVisibleDisplayFrame(visible);
		int window_height = activityRootView.getRootView().getHeight();
		int keyboard_height = window_height - visible.height();
		if (!isSoftKeyboardOpened && keyboard_height > window_height / 4) {
			isSoftKeyboardOpened = true;
			for (SoftKeyboardStateListener listener : listeners) {
				listener.onSoftKeyboardOpened(keyboard_height);
			}
		} else if (isSoftKeyboardOpened && keyboard_height <= window_height / 4) {
			isSoftKeyboardOpened = false;
			for (SoftKeyboardStateListener listener : listeners) {
				listener.onSoftKeyboardClosed();
			}
		}
	}
	
	public void addSoftKeyboardStateListener(SoftKeyboardStateListener listener) {
		listeners.add(listener);
	}
}
