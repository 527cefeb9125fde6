/*
 * Makes one TCP connection attempt on its own thread. It resolves the host, connects with the
 * given timeout and passes the connected socket to the listener, or calls onConnTimeout on any
 * failure.
 */
package com.welvozo.remote.client;

import android.util.Log;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;

/**
 * SendTCPConnThread sends TCP connection request
 *
 */
public class SendTCPConnThread extends Thread {
	
	protected String ip = null;
	protected int port = 0;
	protected int connTimeout = 0;
	protected SendTCPConnListener listener = null;
	
	public interface SendTCPConnListener{
		public void onSendTCPConn(Socket socket);
		public void onConnTimeout();
	}
	public SendTCPConnThread(String ip, int port, int connTimeout, SendTCPConnListener listener){
		this.ip = ip;
		this.port = port;
		this.connTimeout = connTimeout;
		this.listener = listener;
	}
	
	public void run(){
		Log.d("TTTTT", "TTTTT: Start SendTCPConnThread!");
		Socket socket;
		try {
			InetAddress serverAddr = InetAddress.getByName(ip);
			SocketAddress sc_add = new InetSocketAddress(serverAddr, port);
			socket = new Socket();
			// Set before connect, so small writes go out without waiting to be merged.
			socket.setTcpNoDelay(true);
			// A connTimeout of 0 waits without limit; resolving the name in getByName is not
			// bounded by it.
			socket.connect(sc_add, connTimeout); //including Timeout
			//if connected
			listener.onSendTCPConn(socket);
		} catch (SocketTimeoutException e) {
			Log.d("TTTTT", "TTTTT: " + e.getClass().getName());
			listener.onConnTimeout();
		}catch(Exception e){
			Log.d("TTTTT", "TTTTT: " + e.getClass().getName()); 
			// An unknown host, a refused or an unreachable link fails like a timeout.
			listener.onConnTimeout();
		}
	}
}
