package com.welvozo.remote.client;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Callback function for remote client related broadcast receiver
 * 
 */
public class ConnActionReceiver extends BroadcastReceiver {
	/**
	 * Forwards every broadcast it receives to the listener, whatever the action.
	 */
	protected RecvActionListener listener = null;
	// Define a listener that responds to received actions
	public static interface RecvActionListener {
		void onRecvAction();
	}
	
	public ConnActionReceiver(RecvActionListener listener) {
		super();
		this.listener = listener;
	}
	
	/**
	 * Notify client activity something happened
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		// The listener is not checked, so it must be non-null.
		listener.onRecvAction();
	}
}
