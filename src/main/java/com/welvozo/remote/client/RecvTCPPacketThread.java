package com.welvozo.remote.client;

import android.util.Log;

import java.io.DataInputStream;
import java.io.EOFException;
import java.net.Socket;
import java.net.SocketTimeoutException;

/**
 * RecvTCPPacketThread receives TCP Packet
 *
 */
public class RecvTCPPacketThread extends LoopThread {
	
	protected Socket socket = null;
	protected int recvTimeout = Remote.COMMAND_TIMEOUT;
	protected RecvTCPPacketListener listener = null;
	
	public interface RecvTCPPacketListener{
		public void onRecvTCPPacket(String recv);
		public void onRecvTCPTimeout();
		public void onSocketDisconnect();
	}
	
	public RecvTCPPacketThread(Socket socket, int recvTimeout, RecvTCPPacketListener listener){
		this.socket = socket;
		this.recvTimeout = recvTimeout;
		this.listener = listener;
	}
	
	public void run(){
		try {
			String recv;
			// A timeout of 0 blocks without limit; with Remote.COMMAND_TIMEOUT no timeout callback
			// occurs.
			socket.setSoTimeout(recvTimeout);
			DataInputStream in = new DataInputStream(socket.getInputStream());
			recv =  in.readUTF();
			// isLoop() is checked only after a message arrives, so a stop takes effect on the next
			// message or read failure.
			while (isLoop() && recv!=null){
				Log.d("TTTTT", "TTTTT: " + recv);
				listener.onRecvTCPPacket(recv);
				recv =  in.readUTF();
			}
		} catch (SocketTimeoutException e) { //thrown by readUTF when the receive timeout expires
			Log.d("TTTTT", "TTTTT: " + e.getClass().getName());
			listener.onRecvTCPTimeout();
			e.printStackTrace();
		} catch (EOFException e) {	//connection is closed by the peer
			Log.d("TTTTT", "TTTTT: " + e.getClass().getName());
			listener.onSocketDisconnect();
			e.printStackTrace();
		} catch (Exception e) {
			Log.d("TTTTT", "TTTTT: " + e.getClass().getName());
			// A reset or other failure of the link is a disconnect, unless stopLoop closed it.
			if (isLoop())
				listener.onSocketDisconnect();
			e.printStackTrace();
		}
	}
}
