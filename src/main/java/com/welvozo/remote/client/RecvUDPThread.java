/*
 * Receives datagrams on a fixed port on its own thread and hands each one's text to a listener
 * until the loop is stopped, the receive timeout expires or the socket fails. stopLoop() closes
 * the socket so that a blocked receive() throws and run() ends.
 */
package com.welvozo.remote.client;

import android.util.Log;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketTimeoutException;

/**
 * RecvUDPThread receives UDP Packet
 *
 */
public class RecvUDPThread extends LoopThread {
	public static interface RecvUDPListener {
		public void onRecvUDP(String recv);
		public void onSocketTimeout();
	}
	
	protected RecvUDPListener listener = null;
	protected volatile DatagramSocket socket = null;
	protected int port;
	protected boolean isBroadcast;
	protected int recvTimeout;
	/**
	 * receive() drops the bytes of a datagram past 1500, so longer messages arrive cut off.
	 */
	private static final int MTU = 1500;
	
	public RecvUDPThread(int port, boolean isBroadcast, int recvTimeout, RecvUDPListener listener){
		this.port = port;
		this.isBroadcast = isBroadcast;
		this.recvTimeout = recvTimeout;
		this.listener = listener;
	}
	
	public void run(){
		socket = null;
		byte[] buf = new byte[MTU];
		String recv;
		try {
			Log.d("TTTTT", "TTTTT: Bind IP address");
			socket = new DatagramSocket(port);
			socket.setBroadcast(isBroadcast);
			// A recvTimeout of 0 waits without limit, and onSocketTimeout is then never called.
			socket.setSoTimeout(recvTimeout);
			Log.d("TTTTT", "TTTTT: Start to receive UDP packet");
			do {
				DatagramPacket packet = new DatagramPacket(buf, buf.length);
				socket.receive(packet);//blocks until a packet arrives
				// Decoded with the platform's default charset before buf is reused by the next
				// receive.
				recv = new String(buf, 0, packet.getLength());
				Log.d("TTTTT", "TTTTT: " + recv);
				listener.onRecvUDP(recv);
			} while (isLoop());
		} catch (SocketTimeoutException e) {
			Log.d("TTTTT", "TTTTT: " + e.getClass().getName());
			listener.onSocketTimeout();
			e.printStackTrace();
		} catch (Exception e) {
			Log.d("TTTTT", "TTTTT: " + e.getClass().getName());
			e.printStackTrace();
		}
		closeSocket();
	}
	
	public void stopLoop() {
		super.stopLoop();
		closeSocket();
	}

	/**
	 * The field is read once, as run() and stopLoop() may close it at the same time.
	 */
	protected void closeSocket() {
		DatagramSocket s = socket;
		if (s != null) {
			s.close();
			socket = null;
		}
	}
}
