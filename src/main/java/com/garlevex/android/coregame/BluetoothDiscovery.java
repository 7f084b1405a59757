/*
 * Finds and connects game peers over Bluetooth RFCOMM. StartServer opens two listening sockets,
 * each served by its own accept thread. The client side registers a broadcast receiver and starts
 * discovery, records each found device once in mDevicesInfo, and asks each device for its service
 * UUIDs so compatible ones can be flagged. An accepted play connection or OpenNetworkConnection
 * sets mConnection, which the send, receive and close methods then use. StopClient ends the
 * discovery and also closes both server sockets.
 */
package com.garlevex.android.coregame;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.ParcelUuid;
import android.os.Parcelable;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.UUID;
import java.util.Vector;

/**
 * Bluetooth multiplayer. The server listens on two UUIDs: the app UUID, whose service record tells
 * peers that this device runs the game, and the play UUID, which takes the game connection. The
 * client runs device discovery and counts a device as compatible once its service records list
 * the app UUID.
 */
public class BluetoothDiscovery {
	
	/**
	 * Called from the receiver that StartClient registers without a handler, so on the main
	 * thread. OnCompatibleBluetoothDeviceFound comes after OnBluetoothDeviceFound for the same
	 * device, and only once its UUID fetch lists the app UUID.
	 */
	public interface BluetoothDiscoveryCallback {
		public void OnBluetoothDiscoveryCompleted();
		public void OnBluetoothDeviceFound(BluetoothDevice device);
		public void OnCompatibleBluetoothDeviceFound(BluetoothDevice device);
	}
	
	public class DeviceInfo {
		public BluetoothDevice mDevice;
		/** the device's Bluetooth address */
		public String mIPAddress;
		/** set once the device's service records list the app UUID */
		public boolean mValid;
	}
	
	/**
	 * StartClient clears this list. The receiver then adds to it, and because entries are looked
	 * up by address, a device appears at most once per scan.
	 */
	public Vector<DeviceInfo> mDevicesInfo = new Vector<DeviceInfo>();
	
	GameBase mGame;
	String mDiscoveryServiceName;
	UUID mAppUUID;
	String mPlayServiceName;
	UUID mPlayUUID;
	BluetoothDiscoveryCallback mCallback;
	
	BluetoothServerSocket mAppServerSocket;
	BluetoothServerSocket mPlayServerSocket;
	/**
	 * Written by the play accept thread and by OpenNetworkConnection, so a later accept or connect
	 * replaces the reference.
	 */
	BluetoothSocket mConnection;
	BroadcastReceiver mReceiver;
	
	public BluetoothDiscovery(GameBase game, String discovery_service_name, UUID app_uuid, String play_service_name, UUID play_uuid, BluetoothDiscoveryCallback callback) {
		mGame = game;
		mDiscoveryServiceName = discovery_service_name;
		mAppUUID = app_uuid;
		mPlayServiceName = play_service_name;
		mPlayUUID = play_uuid;
		mCallback = callback;
	}
	
	/**
	 * Each socket is opened only when it is not already open, so a second call keeps the running
	 * listeners. If opening the app socket throws, the play socket is not attempted.
	 */
	public void StartServer() {
		try {
			if (mAppServerSocket == null) {
				mAppServerSocket = Listen(mDiscoveryServiceName, mAppUUID, false);
			}
			if (mPlayServerSocket == null) {
				mPlayServerSocket = Listen(mPlayServiceName, mPlayUUID, true);
			}
		} catch (IOException e) {
			Log.e(GameBase.TAG, "can't start Bluetooth server " + e);
		}
	}
	
	/**
	 * Accepts connections on uuid until the server socket closes. A play connection becomes the game
	 * connection; any other is closed at once.
	 */
	BluetoothServerSocket Listen(String name, UUID uuid, final boolean play) throws IOException {
		// The SDP service record under name and uuid exists for as long as this server socket
		// stays open.
		final BluetoothServerSocket server = BluetoothAdapter.getDefaultAdapter().listenUsingRfcommWithServiceRecord(name, uuid);
		new Thread(new Runnable() {
			public void run() {
				try {
					// accept throws once the socket is closed, as StopClient does, and that
					// exception is the only way out of this loop.
					while (true) {
						BluetoothSocket socket = server.accept();
						if (play) {
							mConnection = socket;
							GameBase.NotifyBluetoothPeerConnected(socket.getRemoteDevice().getName());
						} else {
							// A connection on the app UUID carries no data here and is dropped at
							// once.
							socket.close();
						}
					}
				} catch (IOException e) {
					Log.d(GameBase.TAG, "Bluetooth server closed");
				}
			}
		}).start();
		return server;
	}
	
	public void StartClient() {
		// StopClient also closes the server sockets, so after this call StartServer must run again
		// before this device listens.
		StopClient();
		mDevicesInfo.clear();
		mReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				// ACTION_DISCOVERY_FINISHED carries no device extra, so info stays null for it.
				DeviceInfo info = device == null ? null : FindDeviceInfo(device.getAddress());
				// A repeated ACTION_FOUND for a known address is ignored, so the callback and the
				// UUID fetch run once per device per scan.
				if (BluetoothDevice.ACTION_FOUND.equals(intent.getAction()) && info == null) {
					info = new DeviceInfo();
					info.mDevice = device;
					info.mIPAddress = device.getAddress();
					mDevicesInfo.add(info);
					mCallback.OnBluetoothDeviceFound(device);
					// The answer arrives later as ACTION_UUID and is handled by the next branch.
					device.fetchUuidsWithSdp();
				} else if (BluetoothDevice.ACTION_UUID.equals(intent.getAction()) && info != null && !info.mValid) {
					Parcelable[] uuids = intent.getParcelableArrayExtra(BluetoothDevice.EXTRA_UUID);
					// ParcelUuid equality compares the wrapped UUID, so contains matches any
					// instance that holds the app UUID.
					if (uuids != null && Arrays.asList(uuids).contains(new ParcelUuid(mAppUUID))) {
						info.mValid = true;
						mCallback.OnCompatibleBluetoothDeviceFound(device);
					}
				} else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(intent.getAction())) {
					mCallback.OnBluetoothDiscoveryCompleted();
				}
			}
		};
		IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
		filter.addAction(BluetoothDevice.ACTION_UUID);
		filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
		// The receiver is registered before startDiscovery so that no early ACTION_FOUND is
		// missed.
		mGame.mGameActivity.registerReceiver(mReceiver, filter);
		BluetoothAdapter.getDefaultAdapter().startDiscovery();
	}
	
	public void StopClient() {
		// Discovery is cancelled only when a receiver was registered; the server sockets are
		// closed either way, which ends their accept threads.
		if (mReceiver != null) {
			mGame.mGameActivity.unregisterReceiver(mReceiver);
			mReceiver = null;
			BluetoothAdapter.getDefaultAdapter().cancelDiscovery();
		}
		try {
			if (mAppServerSocket != null) {
				mAppServerSocket.close();
			}
			if (mPlayServerSocket != null) {
				mPlayServerSocket.close();
			}
		} catch (IOException e) {
			Log.e(GameBase.TAG, "can't close Bluetooth server " + e);
		}
		// These are cleared even when close threw, so the next StartServer opens fresh sockets.
		mAppServerSocket = null;
		mPlayServerSocket = null;
	}
	
	/**
	 * Linear search by address that returns the first match, or null.
	 */
	DeviceInfo FindDeviceInfo(String address) {
		for (DeviceInfo info : mDevicesInfo) {
			if (info.mIPAddress.equals(address)) {
				return info;
			}
		}
		return null;
	}
	
	/** The discovered device with that name, or null. */
	public BluetoothDevice FindDiscoveredDevice(String name) {
		for (DeviceInfo info : mDevicesInfo) {
			// Calling equals on the argument means a device whose getName is null never matches.
			if (name.equals(info.mDevice.getName())) {
				return info.mDevice;
			}
		}
		return null;
	}
	
	public void OpenNetworkConnection(BluetoothDevice device) {
		try {
			BluetoothSocket socket = device.createRfcommSocketToServiceRecord(mPlayUUID);
			// connect blocks the calling thread until it succeeds or fails, and a running scan
			// slows it, so discovery is stopped first.
			BluetoothAdapter.getDefaultAdapter().cancelDiscovery();
			socket.connect();
			// Set only after connect returns; on failure, mConnection keeps its earlier value.
			mConnection = socket;
		} catch (IOException e) {
			Log.e(GameBase.TAG, "can't connect to " + device.getName() + " " + e);
		}
	}
	
	public void SendNetworkData(byte[] data, int size) {
		// With no connection, nothing is sent and no error is raised.
		if (mConnection != null) {
			try {
				mConnection.getOutputStream().write(data, 0, size);
			} catch (IOException e) {
				Log.e(GameBase.TAG, "Bluetooth send failed " + e);
			}
		}
	}
	
	/** Reads what has arrived, up to size bytes; 0 when nothing has. */
	public int ReceiveNetworkData(byte[] data, int size) {
		if (mConnection == null) {
			return 0;
		}
		try {
			InputStream input = mConnection.getInputStream();
			// Reading at most available() keeps read from blocking the game loop. For example,
			// with 40 bytes waiting and size 32, this reads 32 and leaves 8 for the next call.
			int available = Math.min(input.available(), size);
			return available > 0 ? input.read(data, 0, available) : 0;
		} catch (IOException e) {
			Log.e(GameBase.TAG, "Bluetooth receive failed " + e);
			return 0;
		}
	}
	
	public void CloseNetworkConnection() {
		if (mConnection != null) {
			try {
				mConnection.close();
			} catch (IOException e) {
				Log.e(GameBase.TAG, "Bluetooth close failed " + e);
			}
			// Cleared even when close fails, so later sends and receives do nothing.
			mConnection = null;
		}
	}
}
