/*
 * Turns platform input into calls on the native engine: touch, key, trackball, joystick and sensor
 * events are filtered and forwarded through static native methods. newInstance picks a subclass by
 * API level, the subclasses supply onTouchEvent, and it then optionally registers for
 * accelerometer and magnetometer updates, which onSensorChanged combines into an orientation. Key
 * handling remaps some controller buttons and keeps some keys away from native code.
 * KeyboardActive, set by ShowKeyboard and cleared by HideKeyboard, decides whether key-ups also
 * deliver typed characters.
 */
package com.garlevex.android.coregame;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.util.Log;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.inputmethod.InputMethodManager;

import java.util.List;

public abstract class InputHandler implements SensorEventListener {
	
	/* Joystick ids; trackballs use EAndroidJoystick_Trackball */
	  public static final int EAndroidJoystick_Joy0 = 0;
	  public static final int EAndroidJoystick_Joy1 = 1;
	  public static final int EAndroidJoystick_Joy2 = 2;
	  public static final int EAndroidJoystick_Joy3 = 3;
	  public static final int EAndroidJoystick_Trackball = 4;
		
	
	/* Calls into native layer. c++ for onTouchEvent() etc etc */
	public static native boolean TouchEventDown(final int x, final int y, final int touch_id);
	public static native boolean TouchEventMove(final int x, final int y, final int touch_id);
	public static native boolean TouchEventUp(final int x, final int y, final int touch_id);
	protected static native boolean SetDeviceOrientation(final float orientationX, final float orientationY, final float orientationZ);
	protected static native boolean SetDeviceOrientation4(final float qx, final float qy, final float qz, final float qw);
	public static native boolean KeyDown(final int keyCode);
	public static native boolean KeyUp(final int keyCode);
	public static native boolean JoystickEventMove(final int joy_id, final float p1, final float p2);
	public static native void SetControllerConnected(final int playerNumber);
	public static native void SetControllerDisconnected(final int playerNumber);
	protected static native void SetTrueMultiTouchMode(final boolean use_mtv_motion_event);
	protected static native void AsciiKeyPress(final int ascii_code);
	
	AlertDialog alert;
	
	
	/* Need to keep copies of these for the host device orientation updates */
	float[] mMagnetValues = new float[6];
    float[] mAccelValues = new float[6]; 
    boolean mSensorReady = false;
    
    /* Host device orientation */
    float R[] = new float[16];
    float I[] = new float[16];
    
    /** Where the host device's orientation and rotation matrices are stored **/
    float actual_orientation[] = new float[3];
	
	
	
	/* The AndroidInputHandler is a trans-api layer for the various Android versions */
	public static InputHandler newInstance(Context context, boolean enable_motion_controls) {
		Log.d("Input", "newInstance");
		InputHandler handler;
		// Level 4 or lower gets the Cupcake handler, 5 to 7 Eclair, 8 Froyo and 9 or more
		// Gingerbread; for example level 7 fails the first test and stops at the second.
		int sdkVersion = Integer.parseInt(Build.VERSION.SDK); 
		if(sdkVersion < 5) {
			 handler = new CupcakeInputHandler(context);
		
		}
		else if(sdkVersion < 8) {
			 handler = new EclairInputHandler(context);
		}
		else if(sdkVersion < 9) {
			 handler = new FroyoInputHandler(context);
		}
		else {
			 handler = new GingerbreadInputHandler(context);
		}
		
		
		handler.EnableMotionControls(enable_motion_controls);
		
		return(handler);
	}
	
	/* Local copy of the context */
	protected Context mContext;
	
	InputHandler(Context context) {
		Log.d("Input", "InputHandler ");
			
		mContext = context;
		
	}
	
	/**
	 * Registers only when both an accelerometer and a magnetic sensor exist, using the first of
	 * each at UI rate; passing false registers nothing and does not unregister an earlier
	 * listener.
	 */
	void EnableMotionControls(boolean enable) {
		if(enable) {
			SensorManager sm = (SensorManager) mContext.getSystemService(Context.SENSOR_SERVICE);
			if (sm != null){ 
				List<Sensor> sl_accel = sm.getSensorList(Sensor.TYPE_ACCELEROMETER); 
				List<Sensor> sl_mag = sm.getSensorList (Sensor.TYPE_MAGNETIC_FIELD); 
				if(sl_accel.size() > 0 && sl_mag.size() > 0) {
					sm.registerListener(this, sl_accel.get(0), 
						SensorManager.SENSOR_DELAY_UI);   
					sm.registerListener(this, sl_mag.get(0),     
						SensorManager.SENSOR_DELAY_UI); 
				}
			}
		}
		
	}
	
	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
		
	}

	/* We monitor changes in the device orientation with this, sending them to the native layer. */
	@Override
	public void onSensorChanged(SensorEvent event) {
		boolean update_orientation = false;
		 switch (event.sensor.getType()){
		       case Sensor.TYPE_ACCELEROMETER: 
		         // Each reading is cloned so the stored values stay independent of the event's own
		         // array.
		         mAccelValues = event.values.clone(); 
		         update_orientation = true;
		         break; 

		       case Sensor.TYPE_MAGNETIC_FIELD: 
		         mMagnetValues = event.values.clone(); 
		         mSensorReady = true;
		         break; 
			}
			        
			// Orientation is recomputed only on accelerometer events after at least one magnetic
			// reading, so magnetic updates alone never reach native code.
			if(update_orientation && mMagnetValues != null && mAccelValues != null && mSensorReady) {   
				SensorManager.getRotationMatrix(R, I, mAccelValues, mMagnetValues);       
			 		
				SensorManager.getOrientation (R, actual_orientation);       
			
				// Passed as roll, pitch, azimuth, the reverse of the array's order.
				SetDeviceOrientation(actual_orientation[2], actual_orientation[1], actual_orientation[0]);    
			}
	}
	
	public boolean onTrackballEvent(MotionEvent event) {
		Log.d("Input", "onTrackballEvent event");
		// Only trackball moves are forwarded; presses and releases return false and fall to
		// default handling.
		if(event.getAction() == MotionEvent.ACTION_MOVE) {
			return(JoystickEventMove(EAndroidJoystick_Trackball, event.getX(), event.getY()));
		}
		return(false);		
	}
	
    public boolean onGenericMotionEvent(MotionEvent event) {
			 
    	boolean handled = false;
    	Log.d("Input", "genericmotion event");
		
    	
				// Joystick moves are sent as Joy0 using the X and Y axes; any other event from a
				// pointer-class source is sent as trackball motion with its x and y, and
				// everything else returns false.
				if (event.getAction()==MotionEvent.ACTION_MOVE &&  
		         (event.getSource() & InputDevice.SOURCE_CLASS_JOYSTICK) != 0) { 
		         // Use the left joystick on game pads as the tricker. 
		         final float LS_X = event.getAxisValue(MotionEvent.AXIS_X); 
		         final float LS_Y = event.getAxisValue(MotionEvent.AXIS_Y); 
		         Log.d("Input", "genericmotion event joystickmoved");
		         handled = JoystickEventMove(EAndroidJoystick_Joy0, LS_X, LS_Y); 
				}
		  else if ((event.getSource() & InputDevice.SOURCE_CLASS_POINTER) != 0) {
		  
			  Log.d("Input", "genericmotion event Touchpad");
			  Log.i("Touchpad", "Cursor X: " + event.getX() + "Cursor Y: " + event.getY());
			  handled = JoystickEventMove(EAndroidJoystick_Trackball, event.getX(), event.getY()); 
		  }
    			  
    	return handled;
    }
    
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = false;
        Log.d("Input", "onKeyDown keyCode= " + keyCode);
        // R1 on a controller is treated as the D-pad centre key from here on, both for the filters
        // below and for what native code receives.
        if(keyCode == KeyEvent.KEYCODE_BUTTON_R1){
        	keyCode = KeyEvent.KEYCODE_DPAD_CENTER;
        }
        // Menu and volume keys return false so the platform keeps their default behaviour; centre
        // and left-thumb presses from a joystick source are also held back from native code on key
        // down.
        if (keyCode == KeyEvent.KEYCODE_MENU || keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            
        } else if ( (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_BUTTON_THUMBL)
                && (event.getSource() & InputDevice.SOURCE_JOYSTICK) != 0) {
            
        } else {
            // Send the event to native.
            handled = KeyDown(keyCode);
        }
        return handled;
    }
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean handled = false;
        Log.d("Input", "onKeyUp keyCode= " + keyCode);
        if(keyCode == KeyEvent.KEYCODE_BUTTON_R1){
        	keyCode = KeyEvent.KEYCODE_DPAD_CENTER;
        }
        if ( (keyCode == KeyEvent.KEYCODE_DPAD_CENTER|| keyCode == KeyEvent.KEYCODE_BUTTON_THUMBL)
                && (event.getSource() & InputDevice.SOURCE_JOYSTICK) != 0) {
            
        } else if (keyCode == KeyEvent.KEYCODE_MENU) {
            
        } else {
        	// While the player-name keyboard is active, each key-up with a printable character
        	// also sends its Unicode value; getUnicodeChar returns 0 for keys without one, which
        	// are skipped.
        	if(KeyboardActive) {
        		int ascii = event.getUnicodeChar();
        		
        		if(ascii != 0) {
        			AsciiKeyPress(ascii);
        		}
        	}
        	// Arrow keys reach native code on key-up when they come from a D-pad source or from no
        	// joystick source; arrows from a joystick without the D-pad bit are only logged.
        	if (keyCode == KeyEvent.KEYCODE_DPAD_UP|| keyCode == KeyEvent.KEYCODE_DPAD_DOWN|| keyCode == KeyEvent.KEYCODE_DPAD_LEFT|| keyCode == KeyEvent.KEYCODE_DPAD_RIGHT ){      
            
        		if ((event.getSource() & InputDevice.SOURCE_DPAD) != 0) { 
        			handled = KeyUp(keyCode); 
        		} 
        		else if((event.getSource() & InputDevice.SOURCE_JOYSTICK) !=0){
							 	Log.d("event is from joystick", "yes");
        		}
        		else{
        			handled = KeyUp(keyCode); 
        		}
        } else{
            // Send the event to native.
        	handled = KeyUp(keyCode); 
        }
        }
        return handled;    
    }
    
    private boolean KeyboardActive = false;
    
   
    public void ShowKeyboard() {
    	KeyboardActive = true;
    	// mContext must be an Activity; text entry happens in PlayerNameActivity rather than in a
    	// keyboard over the game view.
    	Activity activity = (Activity)mContext;
        Intent intent = new Intent(activity, PlayerNameActivity.class);
        activity.startActivity(intent);
    }
    public void HideKeyboard() {
    	KeyboardActive = false;
    	InputMethodManager mgr = (InputMethodManager)mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Hides the soft keyboard using the window token of the game's GL view.
        mgr.hideSoftInputFromWindow(GameBase.TheGame.mGLView.getWindowToken(), 0);
    }
    
    public abstract boolean onTouchEvent(MotionEvent event);
	
}
