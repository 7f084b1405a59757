/*
 * Robolectric tests that drive input through the real view, input handler, activities and
 * controller listener. They check what the Engine class recorded, comparing the text of
 * Engine.last for a call name with expected strings or null. Each test gets a running
 * CoreGameActivity from Host.start, takes the game and its view from GameBase, and unfreezes
 * input.
 */
package com.garlevex.android.coregame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.input.InputManager;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import enginestub.Engine;
import enginestub.Host;

@RunWith(RobolectricTestRunner.class)
public class InputTest {
	CoreGameActivity activity;
	GameBase game;
	GameView view;
	
	@Before
	public void start() throws Exception {
		activity = Host.start().get();
		game = GameBase.TheGame;
		view = game.mGLView;
		// freezeInput is static and starts out true, so each test must clear it before any input
		// can reach the engine.
		GameView.freezeInput = false;
	}
	
	static MotionEvent motion(int action, int source, float x, float y) {
		// A single-pointer event at (x, y); the source decides which path the handlers take.
		MotionEvent event = MotionEvent.obtain(0, 0, action, x, y, 0);
		event.setSource(source);
		return event;
	}
	
	static KeyEvent key(int action, int code, int source) {
		KeyEvent event = new KeyEvent(0, 0, action, code, 0);
		event.setSource(source);
		return event;
	}
	
	@Test
	public void touchKeysTrackballAndJoystickReachTheEngine() {
		view.onTouchEvent(motion(MotionEvent.ACTION_DOWN, InputDevice.SOURCE_TOUCHSCREEN, 10, 20));
		assertEquals("TouchEventDown 10 20 0", Engine.last("TouchEventDown"));
		MotionEvent.PointerProperties[] pointers = { new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties() };
		MotionEvent.PointerCoords[] coords = { new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords() };
		// Pointer 1 has id 3 and sits at (40, 50). The action's index bits name pointer 1, so the
		// multi-touch handler must report id 3, not index 1.
		pointers[1].id = 3;
		coords[1].x = 40;
		coords[1].y = 50;
		view.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, pointers, coords, 0, 0, 1, 1, 0, 0, 0, 0));
		assertEquals("TouchEventUp 40 50 3", Engine.last("TouchEventUp"));
		
		view.onKeyDown(KeyEvent.KEYCODE_BUTTON_R1, key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_R1, InputDevice.SOURCE_KEYBOARD));
		// R1 from a keyboard source is recorded as DPAD_CENTER; keyRemappingRules shows that R1
		// from a joystick is dropped.
		assertEquals("KeyDown " + KeyEvent.KEYCODE_DPAD_CENTER, Engine.last("KeyDown"));
		view.onTrackballEvent(motion(MotionEvent.ACTION_MOVE, InputDevice.SOURCE_TRACKBALL, 1, 2));
		// A trackball move is recorded as a joystick move with a first value of 4, followed by the
		// event's coordinates.
		assertEquals("JoystickEventMove 4 1.0 2.0", Engine.last("JoystickEventMove"));
		view.onGenericMotionEvent(motion(MotionEvent.ACTION_MOVE, InputDevice.SOURCE_JOYSTICK, 0.5f, -0.5f));
		assertEquals("JoystickEventMove 0 0.5 -0.5", Engine.last("JoystickEventMove"));
	}
	
	@Test
	public void orientationReachesTheEngineOnceBothSensorsHaveReported() {
		SensorEvent gravity = SensorEventBuilder.newBuilder(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER), new float[] { 0, 0, 9.8f }).build();
		game.mInputHandler.onSensorChanged(gravity);
		// One accelerometer reading alone records no orientation.
		assertNull(Engine.last("SetDeviceOrientation"));
		game.mInputHandler.onSensorChanged(SensorEventBuilder.newBuilder(ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD), new float[] { 0, 30, -40 }).build());
		// After a magnetic reading, a further accelerometer reading means both sensors have
		// reported, and only then is an orientation recorded.
		game.mInputHandler.onSensorChanged(gravity);
		assertNotNull(Engine.last("SetDeviceOrientation"));
	}
	
	@Test
	public void nothingReachesTheEngineWhileInputIsFrozen() {
		GameView.freezeInput = true;
		// Counting every recorded call catches any call at all, not just the kinds asserted.
		int calls = Engine.calls.size();
		assertFalse(view.onTouchEvent(motion(MotionEvent.ACTION_DOWN, InputDevice.SOURCE_TOUCHSCREEN, 1, 1)));
		assertFalse(view.onKeyDown(KeyEvent.KEYCODE_A, key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A, InputDevice.SOURCE_KEYBOARD)));
		assertTrue("the activity swallows the key", activity.onKeyDown(KeyEvent.KEYCODE_A, null));
		assertEquals(calls, Engine.calls.size());
	}
	
	@Test
	public void aBackKeyThatTheEngineLeavesClosesTheGame() {
		KeyEvent.DispatcherState state = new KeyEvent.DispatcherState();
		new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK).dispatch(activity, state, activity);
		// Down and up through one DispatcherState form a tracked back press, which the platform
		// completes on key up.
		new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK).dispatch(activity, state, activity);
		assertTrue(activity.isFinishing());
	}
	
	@Test
	public void keyRemappingRules() {
		InputHandler input = game.mInputHandler;
		assertFalse(input.onKeyDown(KeyEvent.KEYCODE_MENU, key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU, InputDevice.SOURCE_KEYBOARD)));
		assertFalse(input.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP, InputDevice.SOURCE_KEYBOARD)));
		assertFalse("R1 from a joystick is dropped", input.onKeyDown(KeyEvent.KEYCODE_BUTTON_R1, key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_R1, InputDevice.SOURCE_JOYSTICK)));
		// Menu, volume, joystick R1, and a D-pad key from a joystick-only source all return false,
		// and the next asserts show none of them was recorded.
		assertFalse(input.onKeyUp(KeyEvent.KEYCODE_DPAD_UP, key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_UP, InputDevice.SOURCE_JOYSTICK)));
		assertNull(Engine.last("KeyDown"));
		assertNull(Engine.last("KeyUp"));
		// The same key from a source that also carries the D-pad bits does reach the engine.
		assertTrue(input.onKeyUp(KeyEvent.KEYCODE_DPAD_UP, key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_UP, InputDevice.SOURCE_DPAD | InputDevice.SOURCE_JOYSTICK)));
		assertEquals("KeyUp " + KeyEvent.KEYCODE_DPAD_UP, Engine.last("KeyUp"));
		
		input.ShowKeyboard();
		input.onKeyUp(KeyEvent.KEYCODE_Q, key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_Q, InputDevice.SOURCE_KEYBOARD));
		// While the keyboard is shown, releasing a letter key sends its lowercase character code,
		// 113 for 'q'.
		assertEquals("AsciiKeyPress " + (int) 'q', Engine.last("AsciiKeyPress"));
	}
	
	@Test
	public void theEngineAsksForThePlayerName() {
		game.mGLView.mRenderer.ShowKeyboard();
		Intent intent = shadowOf(activity).getNextStartedActivity();
		// The name screen is built from the intent that the renderer's ShowKeyboard started.
		PlayerNameActivity names = Robolectric.buildActivity(PlayerNameActivity.class, intent).setup().get();
		Host.idle();
		assertFalse("the first layout shows no keyboard", names.keyboardshown);
		EditText text = names.txtInputData;
		text.setText("MaverickTheSecond");
		// The field keeps only the first 11 characters, so "MaverickTheSecond" is cut to
		// "MaverickThe".
		assertEquals("MaverickThe", text.getText().toString());
		
		text.requestFocus();
		// Gamepad A on the focused text field opens the soft keyboard.
		names.onKeyDown(KeyEvent.KEYCODE_BUTTON_A, key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A, InputDevice.SOURCE_GAMEPAD));
		InputMethodManager keyboard = (InputMethodManager) names.getSystemService(Context.INPUT_METHOD_SERVICE);
		assertTrue(shadowOf(keyboard).isSoftInputVisible());
		
		// While in touch mode, requestFocus fails on a view that isn't focusable in touch mode, so
		// this lets A land on the button.
		names.btnTextOk.setFocusableInTouchMode(true);
		names.btnTextOk.requestFocus();
		names.onKeyDown(KeyEvent.KEYCODE_BUTTON_A, key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A, InputDevice.SOURCE_GAMEPAD));
		// A on the button stores the typed name and closes the screen.
		assertEquals("MaverickThe", GameBase.GetPlayerName());
		assertTrue(names.isFinishing());
		
		// The renderer's HideKeyboard closes the soft keyboard that A opened.
		game.mGLView.mRenderer.HideKeyboard();
		assertFalse(shadowOf(keyboard).isSoftInputVisible());
	}
	
	@Test
	public void gamepadBActsAsBack() {
		PlayerNameActivity names = Robolectric.buildActivity(PlayerNameActivity.class).setup().get();
		Host.idle();
		names.dispatchKeyEvent(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_B, InputDevice.SOURCE_GAMEPAD));
		// Both down and up are dispatched, and the finish comes from gamepad B handled as back.
		names.dispatchKeyEvent(key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BUTTON_B, InputDevice.SOURCE_GAMEPAD));
		assertTrue(names.isFinishing());
	}
	
	@Test
	public void controllersConnectingAndDisconnectingReachTheEngine() {
		// Sets up the listener in game.mZeemote before any device is added.
		game.InitZeemote();
		InputManager input_manager = (InputManager) activity.getSystemService(Context.INPUT_SERVICE);
		InputDevice pad = new InputDevice.Builder().setId(7).setName("pad").setSources(InputDevice.SOURCE_GAMEPAD).build();
		shadowOf(input_manager).addInputDevice(pad);
		// The device is registered with the shadow input manager so InputDevice.getDevice finds
		// it, and then the listener is called directly with id 7.
		game.mZeemote.onInputDeviceAdded(7);
		// The first gamepad takes player 0, and removing it reports that same number.
		assertEquals("SetControllerConnected 0", Engine.last("SetControllerConnected"));
		shadowOf(input_manager).removeInputDevice(7);
		game.mZeemote.onInputDeviceRemoved(7);
		assertEquals("SetControllerDisconnected 0", Engine.last("SetControllerDisconnected"));
	}
	
	@Test
	public void syncingExternalDevicesAsksForBluetoothAndComesBack() {
		game.mSettings.mEnableExternalControllers = true;
		// With Bluetooth off and external controllers enabled, syncing asks the user to turn
		// Bluetooth on.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
		view.mRenderer.SyncExternalDevices();
		Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.getAction());
		
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		// Returns an OK result for the recorded request while Bluetooth is now on, and then checks
		// that no second request follows.
		shadowOf(activity).receiveResult(request, Activity.RESULT_OK, null);
		assertNull("Bluetooth is on now", shadowOf(activity).getNextStartedActivityForResult());
	}
}
