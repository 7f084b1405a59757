package com.garlevex.android.coregame;

import android.content.Context;

/**
 * Inherits the multi-touch handling unchanged; the constructor only forwards the context.
 */
public class FroyoInputHandler extends EclairInputHandler {
	
	FroyoInputHandler(Context context) {
		super(context);
	}
}
