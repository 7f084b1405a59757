/*
 * Runs at most one broadcasting thread and one listening thread, and closing a thread's socket
 * ends it. BeginNetworkDiscoveryBroadcast sends one fixed UTF-8 datagram at each interval.
 * BeginNetworkDiscovery binds the discovery port, parses each datagram, keeps the latest
 * announcement per sender address in mHosts, and rebuilds the engine's list after each one. Each
 * Begin first calls its End, and the synchronized methods keep starts and stops on one instance
 * from interleaving.
 */
package com.garlevex.android.coregame;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Wi-Fi multiplayer discovery. A host announces itself ("MiniSquadron:<player name>:<game port>")
 * by UDP broadcast on DISCOVERY_PORT at a steady interval; a client listens there and hands every
 * host it hears to the engine's connection list. The broadcast address comes from the Wi-Fi DHCP
 * info (address and netmask).
 */
public class MiniSquadronWifiDiscovery {
	static final String ANNOUNCEMENT_PREFIX = "MiniSquadron:";
	static final int DISCOVERY_PORT = 8766;
	static final int GAME_PORT = 8765;
	/**
	 * About two announcements a second.
	 */
	static final int BROADCAST_INTERVAL_MS = 500;
	
	GameBase mGame;
	DatagramSocket mBroadcastSocket;
	Thread mBroadcastThread;
	DatagramSocket mListenSocket;
	Thread mListenThread;
	/** host address to announcement ({name, port}), in the order they were heard */
	final Map<String, String[]> mHosts = new LinkedHashMap<String, String[]>();
	
	public MiniSquadronWifiDiscovery(GameBase game) {
		mGame = game;
	}
	
	public synchronized void BeginNetworkDiscoveryBroadcast() {
		EndNetworkDiscoveryBroadcast();
		try {
			// The name is fixed when broadcasting begins, so a name change needs another Begin. A
			// name that contains ':' still parses, because the parser splits at the last colon.
			byte[] message = (ANNOUNCEMENT_PREFIX + GameBase.GetPlayerName() + ":" + GAME_PORT).getBytes("UTF-8");
			final DatagramSocket socket = new DatagramSocket();
			socket.setBroadcast(true);
			// The packet is built once and reused for every send.
			final DatagramPacket packet = new DatagramPacket(message, message.length, GetBroadcastAddress(), DISCOVERY_PORT);
			mBroadcastSocket = socket;
			mBroadcastThread = new Thread(new Runnable() {
				public void run() {
					try {
						// The loop ends when Stop closes the socket, which makes send throw, or
						// interrupts the sleep.
						while (!socket.isClosed()) {
							socket.send(packet);
							Thread.sleep(BROADCAST_INTERVAL_MS);
						}
					} catch (IOException e) {
						Log.d(GameBase.TAG, "discovery broadcast ended");
					} catch (InterruptedException e) {
						Log.d(GameBase.TAG, "discovery broadcast ended");
					}
				}
			});
			mBroadcastThread.start();
		} catch (IOException e) {
			Log.e(GameBase.TAG, "can't start discovery broadcast " + e);
		}
	}
	
	public synchronized void EndNetworkDiscoveryBroadcast() {
		Stop(mBroadcastSocket, mBroadcastThread);
		mBroadcastSocket = null;
		mBroadcastThread = null;
	}
	
	public synchronized void BeginNetworkDiscovery() {
		EndNetworkDiscovery();
		// Taken on every Begin; EndNetworkDiscovery, which each Begin calls first, makes the
		// release call.
		mGame.GetMulticastLock();
		// Empties the engine's list at once, so hosts from an earlier scan are gone before any new
		// one is heard.
		synchronized (mHosts) {
			mHosts.clear();
			PassHostsToEngine();
		}
		try {
			// The socket is created unbound because SO_REUSEADDR only takes effect when it is set
			// before bind.
			final DatagramSocket socket = new DatagramSocket(null);
			socket.setReuseAddress(true);
			socket.setBroadcast(true);
			// Binds the wildcard address, so both broadcast and directed datagrams to
			// DISCOVERY_PORT arrive.
			socket.bind(new InetSocketAddress(DISCOVERY_PORT));
			mListenSocket = socket;
			mListenThread = new Thread(new Runnable() {
				public void run() {
					// A longer datagram is cut to 256 bytes, which can strip the port and make the
					// parse fail.
					byte[] buffer = new byte[256];
					DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
					try {
						while (true) {
							socket.receive(packet);
							String[] host = ParseAnnouncement(new String(packet.getData(), 0, packet.getLength(), "UTF-8"));
							if (host != null) {
								synchronized (mHosts) {
									// Keyed by sender address. A host heard again replaces its
									// value but keeps its first position, so repeated
									// announcements don't grow the list.
									mHosts.put(packet.getAddress().getHostAddress(), host);
									// Runs under the same lock that BeginNetworkDiscovery holds
									// while clearing, so the two rebuilds cannot interleave.
									PassHostsToEngine();
								}
							}
						}
					} catch (IOException e) {
						Log.d(GameBase.TAG, "discovery listening ended");
					}
				}
			});
			mListenThread.start();
		} catch (SocketException e) {
			Log.e(GameBase.TAG, "can't listen for hosts " + e);
		}
	}
	
	public synchronized void EndNetworkDiscovery() {
		Stop(mListenSocket, mListenThread);
		mListenSocket = null;
		mListenThread = null;
		mGame.ReleaseMulticastLock();
	}
	
	/** Rebuilds the engine's connection list from every host heard. */
	void PassHostsToEngine() {
		// The caller holds the mHosts lock. The engine receives a clear, then one entry per host
		// in the order first heard, then a finalise.
		GameBase.ClearAvailableNetworkConnections();
		for (Map.Entry<String, String[]> host : mHosts.entrySet()) {
			// Passes the name, the address text and the port. The port string has at most five
			// digits, so parseInt cannot overflow.
			GameBase.SetAvailableNetworkConnection(host.getValue()[0], host.getKey(), Integer.parseInt(host.getValue()[1]));
		}
		GameBase.FinaliseAvailableNetworkConnections();
	}
	
	/** Returns {name, port} of an announcement, or null when the text is not one. */
	static String[] ParseAnnouncement(String text) {
		// For "MiniSquadron:Ace:8765", port_start is 17, the name is "Ace" and the port is "8765".
		// For "MiniSquadron:8765", port_start is 13, which the length test rejects because no name
		// is present.
		int port_start = text.lastIndexOf(':') + 1;
		if (!text.startsWith(ANNOUNCEMENT_PREFIX) || port_start <= ANNOUNCEMENT_PREFIX.length()
				|| !text.substring(port_start).matches("\\d{1,5}")) {
			return null;
		}
		return new String[] { text.substring(ANNOUNCEMENT_PREFIX.length(), port_start - 1), text.substring(port_start) };
	}
	
	/** Closes the socket and waits for its thread to end. */
	static void Stop(DatagramSocket socket, Thread thread) {
		// Closing first makes a blocked receive or send throw. The interrupt then wakes a
		// broadcaster in its sleep, and join waits so the old thread is gone before a new one
		// starts.
		if (socket != null) {
			socket.close();
		}
		if (thread != null) {
			thread.interrupt();
			try {
				thread.join();
			} catch (InterruptedException e) {
				// Restores the interrupt flag for the caller and abandons the join.
				Thread.currentThread().interrupt();
			}
		}
	}
	
	InetAddress GetBroadcastAddress() throws IOException {
		WifiManager wm = (WifiManager) mGame.mGameActivity.getSystemService(Context.WIFI_SERVICE);
		DhcpInfo dhcp = wm.getDhcpInfo();
		int broadcast = (dhcp.ipAddress & dhcp.netmask) | ~dhcp.netmask;
		byte[] quads = new byte[4];
		for (int k = 0; k < 4; k++) {
			// Takes the low byte first, which matches that packing, so quads[0] is the first
			// octet.
			quads[k] = (byte) (broadcast >> (k * 8));
		}
		return InetAddress.getByAddress(quads);
	}
	
	/** This device's first non-loopback IPv4 address, or null when it has none. */
	public static InetAddress GetLocalIpAddress() {
		try {
			// Returns the first match in the order the platform lists interfaces and addresses.
			for (NetworkInterface network : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				for (InetAddress address : Collections.list(network.getInetAddresses())) {
					if (!address.isLoopbackAddress() && address instanceof Inet4Address) {
						return address;
					}
				}
			}
		} catch (SocketException e) {
			Log.e(GameBase.TAG, "can't list network interfaces " + e);
		}
		return null;
	}
}
