/*
 * Stand-in for the game engine, the native library (minisquadron, api10) that is not part of this
 * project. Under Robolectric it takes the place of every native method of GameBase, GameRenderer
 * and InputHandler. It does no game logic: it keeps what it is handed, so a run can read it back.
 */
package enginestub;

import com.garlevex.android.coregame.GameBase;
import com.garlevex.android.coregame.GameRenderer;
import com.garlevex.android.coregame.InputHandler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Robolectric shadows replace the native methods of GameBase, GameRenderer and InputHandler and do
 * no game work. Most of them log the call as a space-joined string in calls, which last searches
 * newest first. Network peers collect in pendingConnections and are copied to connections only by
 * FinaliseAvailableNetworkConnections. The boolean input methods all return true, and reset clears
 * every field between runs.
 */
public class Engine {
	/** The default player name, as SetDefaultPlayerName last set it. */
	public static String playerName = "";
	/** Registered assets: name to {offset, length}. */
	public static final Map<String, long[]> assets = Collections.synchronizedMap(new LinkedHashMap<String, long[]>());
	/** The network connection list as last finalised, each "name ip port". */
	public static volatile List<String> connections = new ArrayList<String>();
	static final List<String> pendingConnections = new ArrayList<String>();
	/** Every call the engine got, oldest first, each "Name arg arg ...". */
	public static final List<String> calls = Collections.synchronizedList(new ArrayList<String>());
	
	static boolean record(Object... call) {
		StringBuilder text = new StringBuilder();
		for (Object part : call) {
			text.append(text.length() == 0 ? "" : " ").append(part);
		}
		calls.add(text.toString());
		return true;
	}
	
	/** The last call to the named method, or null. */
	public static String last(String name) {
		synchronized (calls) {
			for (int i = calls.size() - 1; i >= 0; --i) {
				if (calls.get(i).equals(name) || calls.get(i).startsWith(name + " ")) {
					return calls.get(i);
				}
			}
		}
		return null;
	}
	
	public static void reset() {
		playerName = "";
		assets.clear();
		connections = new ArrayList<String>();
		pendingConnections.clear();
		calls.clear();
	}
	
	@Implements(GameBase.class)
	public static class GameBaseNatives {
		@Implementation protected static void SetDefaultPlayerName(String name) { playerName = name; record("SetDefaultPlayerName", name); }
		@Implementation protected static String GetPlayerName() { return playerName; }
		@Implementation protected static void NativeRegisterAsset(String file, long offset, long length) { assets.put(file, new long[] { offset, length }); }
		@Implementation protected static void NativeFileSystemInit(String apk_name, long apk_offset, String internal_path) { record("NativeFileSystemInit", apk_name, apk_offset, internal_path); }
		@Implementation protected static void SetLowSpecGPU(boolean low_spec) { record("SetLowSpecGPU", low_spec); }
		@Implementation protected static void EnableGamePortal(boolean enable) { record("EnableGamePortal", enable); }
		@Implementation protected static void EnableInfoButton(boolean enable) { record("EnableInfoButton", enable); }
		@Implementation protected static void EnableMultiplayer(boolean enable) { record("EnableMultiplayer", enable); }
		@Implementation protected static void EnableExternalControllers(boolean enable) { record("EnableExternalControllers", enable); }
		@Implementation protected static void SetPreferredNetworkIP(String ip_address) { record("SetPreferredNetworkIP", ip_address); }
		@Implementation protected static void SetStoreButtonTextOverride(String text) { record("SetStoreButtonTextOverride", text); }
		@Implementation protected static void SetUseBluetoothDiscovery(boolean use_bluetooth) { record("SetUseBluetoothDiscovery", use_bluetooth); }
		@Implementation protected static void SetAppWaiting(boolean is_waiting) { record("SetAppWaiting", is_waiting); }
		@Implementation protected static void NotifyBluetoothPeerConnected(String peer_name) { record("NotifyBluetoothPeerConnected", peer_name); }
		
		@Implementation protected static void ClearAvailableNetworkConnections() {
			synchronized (pendingConnections) { pendingConnections.clear(); }
		}
		
		@Implementation protected static void SetAvailableNetworkConnection(String peer_name, String ip_address, int port) {
			synchronized (pendingConnections) { pendingConnections.add(peer_name + " " + ip_address + " " + port); }
		}
		
		@Implementation protected static void FinaliseAvailableNetworkConnections() {
			synchronized (pendingConnections) { connections = new ArrayList<String>(pendingConnections); }
		}
	}
	
	@Implements(GameRenderer.class)
	public static class GameRendererNatives {
		@Implementation protected static String TestNative() { return "engine stand-in"; }
		@Implementation protected static float GetFrameTime() { return 0; }
		@Implementation protected void NativeInit(String resources_dir, int api_level) { record("NativeInit", resources_dir, api_level); }
		@Implementation protected void NativeResize(int width, int height) { record("NativeResize", width, height); }
		@Implementation protected void NativeUpdate() { record("NativeUpdate"); }
		@Implementation protected void NativeExit() { record("NativeExit"); }
		@Implementation protected void NativeSuspend() { record("NativeSuspend"); }
	}
	
	@Implements(InputHandler.class)
	public static class InputHandlerNatives {
		@Implementation protected static boolean TouchEventDown(int x, int y, int touch_id) { return record("TouchEventDown", x, y, touch_id); }
		@Implementation protected static boolean TouchEventMove(int x, int y, int touch_id) { return record("TouchEventMove", x, y, touch_id); }
		@Implementation protected static boolean TouchEventUp(int x, int y, int touch_id) { return record("TouchEventUp", x, y, touch_id); }
		@Implementation protected static boolean SetDeviceOrientation(float x, float y, float z) { return record("SetDeviceOrientation", x, y, z); }
		@Implementation protected static boolean SetDeviceOrientation4(float qx, float qy, float qz, float qw) { return record("SetDeviceOrientation4", qx, qy, qz, qw); }
		@Implementation protected static boolean KeyDown(int keyCode) { return record("KeyDown", keyCode); }
		@Implementation protected static boolean KeyUp(int keyCode) { return record("KeyUp", keyCode); }
		@Implementation protected static boolean JoystickEventMove(int joy_id, float p1, float p2) { return record("JoystickEventMove", joy_id, p1, p2); }
		@Implementation protected static void SetControllerConnected(int playerNumber) { record("SetControllerConnected", playerNumber); }
		@Implementation protected static void SetControllerDisconnected(int playerNumber) { record("SetControllerDisconnected", playerNumber); }
		@Implementation protected static void SetTrueMultiTouchMode(boolean use_mtv_motion_event) { record("SetTrueMultiTouchMode", use_mtv_motion_event); }
		@Implementation protected static void AsciiKeyPress(int ascii_code) { record("AsciiKeyPress", ascii_code); }
	}
}
