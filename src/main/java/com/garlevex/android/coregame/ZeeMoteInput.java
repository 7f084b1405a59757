/*
 * Init registers the listener and then replays each device already present through
 * onInputDeviceAdded, so controllers attached earlier also get numbers. A removal frees its number
 * for the next controller.
 */
package com.garlevex.android.coregame;

import android.app.Activity;
import android.content.Context;
import android.hardware.input.InputManager;
import android.util.SparseIntArray;
import android.view.InputDevice;

/**
 * External controllers. Watches the input devices and tells the engine each game controller that
 * connects or disconnects, with its player number (the lowest one free, from 0).
 */
public class ZeeMoteInput implements InputManager.InputDeviceListener {
	
	/** device id to player number */
	SparseIntArray mPlayers = new SparseIntArray();
	
	public void Init(Activity activity, GameBase game) {
		InputManager input_manager = (InputManager)activity.getSystemService(Context.INPUT_SERVICE);
		// A null handler delivers the callbacks on the calling thread's looper.
		input_manager.registerInputDeviceListener(this, null);
		for (int device_id : input_manager.getInputDeviceIds()) {
			onInputDeviceAdded(device_id);
		}
	}
	
	@Override
	public void onInputDeviceAdded(int deviceId) {
		InputDevice device = InputDevice.getDevice(deviceId);
		// Skips ids that are already mapped, so the replay in Init and a later added event for the
		// same device don't take two numbers.
		if (device == null || mPlayers.indexOfKey(deviceId) >= 0) {
			return;
		}
		int sources = device.getSources();
		// Source constants share their class bits, so the full-mask comparison is needed; a plain
		// nonzero test on the gamepad mask would also match a keyboard.
		if ((sources & InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD
				|| (sources & InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK) {
			int player = 0;
			// For example, with players 0 and 2 taken, the loop stops at 1.
			while (mPlayers.indexOfValue(player) >= 0) {
				++player;
			}
			mPlayers.put(deviceId, player);
			InputHandler.SetControllerConnected(player);
		}
	}
	
	@Override
	public void onInputDeviceRemoved(int deviceId) {
		int index = mPlayers.indexOfKey(deviceId);
		if (index >= 0) {
			InputHandler.SetControllerDisconnected(mPlayers.valueAt(index));
			mPlayers.removeAt(index);
		}
	}
	
	@Override
	public void onInputDeviceChanged(int deviceId) {
	}
}
