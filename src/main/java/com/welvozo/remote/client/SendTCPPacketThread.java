/*
 * Writes queued text to a socket on its own thread, and from its constructor starts a
 * RecvTCPPacketThread reading the same socket. send() enqueues; run() takes the next message,
 * joins any others already queued into one writeUTF frame, and ends on an empty string, closing
 * the socket.
 */
package com.welvozo.remote.client;

import android.util.Log;

import java.io.DataOutputStream;
import java.net.Socket;
import java.util.concurrent.LinkedBlockingQueue;

public class SendTCPPacketThread extends LoopThread {
	protected static final int DEFAULT_QUEUE_LENGTH = 1024;
	
	/**
	 * Holds at most 1024 messages; when it is full, send() logs and drops the message.
	 */
	protected LinkedBlockingQueue<String> queue = new LinkedBlockingQueue<String>(DEFAULT_QUEUE_LENGTH);
	protected Socket socket = null;
	protected RecvTCPPacketThread recvThread = null;
	
	public SendTCPPacketThread(Socket socket, int recvTimeout, RecvTCPPacketThread.RecvTCPPacketListener listener){
		this.socket = socket;
		
		recvThread = new RecvTCPPacketThread(socket, recvTimeout, listener);
		recvThread.start();
	}
	
	public void run(){
		Log.d("TTTTT", "TTTTT: Start SendTCPPacketThread!");
		try {
				DataOutputStream out = new DataOutputStream(socket.getOutputStream());
				while (isLoop()) {
					Log.d("TTTTT", "TTTTT: this.queue.take() is waiting!!");
					String msg = this.queue.take();
					if ("".equals(msg)) {
						break;
					}
					// Example: with A, B and C queued, one frame ABC is written; an empty string
					// met while joining discards the joined text and ends the loop.
					String msgTotal = msg;
					if (queue.size() > 0) {
						while ((msg = queue.poll()) != null && !"".equals(msg)) {
							msgTotal = msgTotal + msg;
						}
					}
					if ("".equals(msg)) {
						break;
					}
					// writeUTF rejects text over 65535 encoded bytes, which ends this thread and closes
					// the socket.
					out.writeUTF(msgTotal);
					out.flush();
					Log.d("TTTTT", "TTTTT: " + msgTotal);
				}
				Log.d("TTTTT", "TTTTT: socket.close(1)");
				socket.close();
				Log.d("TTTTT", "TTTTT: socket.close(2)");
		} catch (Exception e) {
			Log.d("TTTTT", "TTTTT: " + e.getClass().getName());
			try {
				socket.close(); // ends the receive thread's read too
			} catch (Exception e1) {
			}
		}
		
	}
	public void send(String msg) {
		try {
			this.queue.add(msg);
		} catch (Exception e) { //might be IllegalStateException (Queue is full)
			Log.d("TTTTT", "TTTTT: " + e.getClass().getName());
		}
	}	
	public void stopLoop() {
		// The receive loop is stopped first, so the failure its read meets when run() closes the
		// socket is not reported as a disconnect.
		recvThread.stopLoop();
		recvThread = null;
		super.stopLoop();
		send("");//take() to be not blocked forever
	}
}
