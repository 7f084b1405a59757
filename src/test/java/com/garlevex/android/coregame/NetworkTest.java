/*
 * Tests the game's network layer by calling the renderer's network entry points and checking what
 * reaches Engine's record or the Robolectric shadows of the platform objects. Each test starts
 * from the activity that Host.start gives and reaches the game through the static GameBase.TheGame
 * and its view's renderer. Wi-Fi discovery runs on the discovery object's own broadcast and listen
 * threads, so its result is polled with waitFor. Bluetooth discovery is driven by sending found
 * and UUID broadcasts and by connecting devices through the shadow sockets.
 */
package com.garlevex.android.coregame;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.ParcelUuid;
import android.os.Parcelable;

import java.net.InetAddress;
import java.util.Collections;
import java.util.UUID;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import enginestub.Engine;
import enginestub.Host;

@RunWith(RobolectricTestRunner.class)
public class NetworkTest {
	CoreGameActivity activity;
	GameBase game;
	GameRenderer renderer;
	
	@Before
	public void start() throws Exception {
		activity = Host.start().get();
		game = GameBase.TheGame;
		renderer = game.mGLView.mRenderer;
	}
	
	/**
	 * Polls the condition every 20 ms, calling Host.idle on each pass, and fails with the message
	 * what once 5 seconds pass without it turning true; the check runs before any sleep, so a
	 * condition that is already true returns at once.
	 */
	static void waitFor(String what, java.util.function.BooleanSupplier condition) throws InterruptedException {
		for (long end = System.currentTimeMillis() + 5000; !condition.getAsBoolean(); Thread.sleep(20)) {
			assertTrue(what, System.currentTimeMillis() < end);
			Host.idle();
		}
	}
	
	@Test
	public void aWifiHostIsDiscoveredOnThisMachine() throws Exception {
		DhcpInfo loopback = new DhcpInfo();
		loopback.ipAddress = 0x0100007f;
		loopback.netmask = 0x000000ff;
		shadowOf((WifiManager) activity.getSystemService(Context.WIFI_SERVICE)).setDhcpInfo(loopback);
		GameBase.SetDefaultPlayerName("Ace");
		
		// Broadcasting starts before listening; the multicast lock must be held while discovery
		// runs and must be null again once both have ended.
		renderer.BeginNetworkDiscoveryBroadcast();
		renderer.BeginNetworkDiscovery();
		assertTrue(game.TheMultiCastLock.isHeld());
		// The entry joins name, address and port with spaces, as SetAvailableNetworkConnection
		// builds it, and Engine.connections changes only when the game finalises the list.
		waitFor("the host is listed", () -> Engine.connections.equals(Collections.singletonList("Ace 127.0.0.1 8765")));
		
		// The threads are read before discovery ends so that afterwards the test can check that
		// both have stopped.
		MiniSquadronWifiDiscovery discovery = game.WifiDiscovery;
		Thread broadcast = discovery.mBroadcastThread;
		Thread listen = discovery.mListenThread;
		renderer.EndNetworkDiscovery();
		renderer.EndNetworkDiscoveryBroadcast();
		assertFalse(broadcast.isAlive() || listen.isAlive());
		assertNull(game.TheMultiCastLock);
	}
	
	@Test
	public void announcementParsingRules() {
		// The name is everything between the prefix and the last colon, so a name containing a
		// colon survives; a wrong prefix, a missing port or a port that is not a number gives
		// null.
		assertArrayEquals(new String[] { "Ace", "8765" }, MiniSquadronWifiDiscovery.ParseAnnouncement("MiniSquadron:Ace:8765"));
		assertArrayEquals(new String[] { "A:B", "8765" }, MiniSquadronWifiDiscovery.ParseAnnouncement("MiniSquadron:A:B:8765"));
		assertNull(MiniSquadronWifiDiscovery.ParseAnnouncement("OtherGame:Ace:8765"));
		assertNull(MiniSquadronWifiDiscovery.ParseAnnouncement("MiniSquadron:Ace"));
		assertNull(MiniSquadronWifiDiscovery.ParseAnnouncement("MiniSquadron:Ace:port"));
	}
	
	@Test
	public void networkInformationPassesTheLocalAddressOrAsksForWifi() {
		// The expected result depends on the machine: with no local address, no IP may reach the
		// engine and the wifi dialog must show; with one, its text form must be passed on and no
		// dialog shown.
		InetAddress local = MiniSquadronWifiDiscovery.GetLocalIpAddress();
		renderer.RefreshNetworkInformation();
		renderer.VerifyWifi();
		Host.idle();
		if (local == null) {
			assertNull(Engine.last("SetPreferredNetworkIP"));
			assertEquals("Please ensure that you are connected to a wifi network", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		} else {
			assertEquals("SetPreferredNetworkIP " + local.getHostAddress(), Engine.last("SetPreferredNetworkIP"));
			assertNull(ShadowAlertDialog.getLatestAlertDialog());
		}
	}
	
	/**
	 * Reports one device as found, then sends an ACTION_UUID broadcast with its service UUIDs,
	 * which may be none, and calls Host.idle before handing the device back.
	 */
	BluetoothDevice found(String address, String name, UUID... uuids) {
		BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
		shadowOf(device).setName(name);
		activity.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
		Parcelable[] records = new Parcelable[uuids.length];
		for (int i = 0; i < uuids.length; i++) {
			records[i] = new ParcelUuid(uuids[i]);
		}
		activity.sendBroadcast(new Intent(BluetoothDevice.ACTION_UUID).putExtra(BluetoothDevice.EXTRA_DEVICE, device).putExtra(BluetoothDevice.EXTRA_UUID, records));
		Host.idle();
		return device;
	}
	
	@Test
	public void bluetoothListsCompatiblePeersAndCarriesTheGameData() throws Exception {
		// With the settings flag on and the adapter reported as enabled, BeginNetworkDiscovery can
		// register its receiver straight away, without the enable request tested below.
		game.mSettings.UseBlueToothDiscovery = true;
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		renderer.BeginNetworkDiscovery();
		Host.idle();
		// Only the device advertising the game's app UUID is kept; the headset with no UUIDs is
		// dropped. The list is published once discovery finishes, with the device address in place
		// of an IP and port 8765.
		found("00:11:22:33:44:55", "Wingman", game.mAppUUID);
		found("66:77:88:99:AA:BB", "Headset");
		activity.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
		Host.idle();
		assertEquals(Collections.singletonList("Wingman 00:11:22:33:44:55 8765"), Engine.connections);
		
		// Opening by name connects to the peer found above; the socket's output is then read from
		// the shadow's sink and its input fed through the shadow's feeder.
		renderer.OpenNetworkConnection("Wingman");
		BluetoothSocket socket = game.mBlueTooth.mConnection;
		renderer.SendNetworkData(new byte[] { 1, 2, 3 }, 3);
		byte[] sent = new byte[3];
		assertEquals(3, shadowOf(socket).getOutputStreamSink().read(sent));
		assertArrayEquals(new byte[] { 1, 2, 3 }, sent);
		
		byte[] received = new byte[4];
		// With nothing fed yet, a read returns 0 instead of blocking; after two bytes are fed, it
		// returns 2, fewer than the 4 asked for.
		assertEquals(0, renderer.ReceiveNetworkData(received, 4));
		shadowOf(socket).getInputStreamFeeder().write(new byte[] { 9, 8 });
		assertEquals(2, renderer.ReceiveNetworkData(received, 4));
		assertEquals(9, received[0]);
		// Closing clears the socket, and ending discovery clears the receiver.
		renderer.CloseNetworkConnection();
		assertNull(game.mBlueTooth.mConnection);
		renderer.EndNetworkDiscovery();
		assertNull(game.mBlueTooth.mReceiver);
	}
	
	@Test
	public void aBluetoothHostTellsTheEngineWhoConnected() throws Exception {
		game.mSettings.UseBlueToothDiscovery = true;
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		renderer.BeginNetworkDiscoveryBroadcast();
		Host.idle();
		// As host, the game asks the user to make the device discoverable; no answer is given
		// here, yet the server socket must already be open for the connection below.
		assertEquals(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
		BluetoothDevice peer = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
		shadowOf(peer).setName("Wingman");
		// Connecting a device to the listening socket must lead to NotifyBluetoothPeerConnected
		// with the device name; the test polls for it with waitFor instead of checking at once.
		shadowOf(game.mBlueTooth.mPlayServerSocket).deviceConnected(peer);
		waitFor("the engine hears of the peer", () -> "NotifyBluetoothPeerConnected Wingman".equals(Engine.last("NotifyBluetoothPeerConnected")));
		
		// Ending and restarting the broadcast must open a new server socket; the calls are cleared
		// so that the second wait can pass only on a fresh notice from the new listener.
		BluetoothServerSocket ended = game.mBlueTooth.mPlayServerSocket;
		renderer.EndNetworkDiscoveryBroadcast();
		renderer.BeginNetworkDiscoveryBroadcast();
		Host.idle();
		assertNotSame(ended, game.mBlueTooth.mPlayServerSocket);
		Engine.calls.clear();
		shadowOf(game.mBlueTooth.mPlayServerSocket).deviceConnected(peer);
		waitFor("the new listener takes the peer", () -> "NotifyBluetoothPeerConnected Wingman".equals(Engine.last("NotifyBluetoothPeerConnected")));
	}
	
	@Test
	public void withBluetoothOffTheClientStartsOnlyOnceTheUserSwitchesItOn() {
		game.mSettings.UseBlueToothDiscovery = true;
		// With the adapter off, discovery first requests that Bluetooth be enabled; a cancelled
		// answer leaves no receiver, and a second attempt answered OK registers one.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
		renderer.BeginNetworkDiscovery();
		Host.idle();
		Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.getAction());
		shadowOf(activity).receiveResult(request, Activity.RESULT_CANCELED, null);
		assertNull(game.mBlueTooth.mReceiver);
		
		renderer.BeginNetworkDiscovery();
		Host.idle();
		request = shadowOf(activity).getNextStartedActivityForResult().intent;
		shadowOf(activity).receiveResult(request, Activity.RESULT_OK, null);
		assertNotNull(game.mBlueTooth.mReceiver);
	}
}
