package com.welvozo.remote.client;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;

public class EPGBroadcastReceiver extends BroadcastReceiver {
	/**
	 * Signature permission that a sender must hold for its broadcast to reach the receiver, so
	 * only this app's own CAST_ broadcasts are taken.
	 */
	public static final String PERMISSION = "com.welvozo.remote.client.permission.CAST";
	protected RecvDataListener listener = null;
	// Define a listener that responds to received data
	public static interface RecvDataListener {
		void onRecvChannelList(ArrayList<ChannelInfo> channelList);
		void onRecvCurrentChannelInfo(ChannelInfo currentChannelInfo);
		void onConnected();
	}
	
	public EPGBroadcastReceiver(RecvDataListener listener) {
		super();
		this.listener = listener;
	}
	
	/**
	 * Notify client activity something happened
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		
		// The action must be non-null, or equals throws.
		if (action.equals("CAST_CONNECTED")) {
			listener.onConnected();
		}
		else if (action.equals("CAST_CHANNEL_LIST")) {
			ArrayList<ChannelInfo> channelList = null;
			String channelListString = intent.getStringExtra("EXTRA_CHANNEL_LIST");
			// An empty string is passed on as null. A missing extra is null, and equals then
			// throws NullPointerException.
			if (!channelListString.equals("")) {
				// "[*]" and "[`]" are regex character classes that match the literal '*' and '`'.
				channelList = ChannelInfo.string2ArrayList(channelListString, "[*]", "[`]");
			}
			listener.onRecvChannelList(channelList);
		}
		else if (action.equals("CAST_CURRENT_CHANNEL_INFO")) {
			ChannelInfo currentChannelInfo = null;
			String channelString = intent.getStringExtra("EXTRA_CURRENT_CHANNEL_INFO");
			if (!channelString.equals("")) {
				currentChannelInfo = ChannelInfo.string2ChannelInfo(channelString, "[`]");
			}
			listener.onRecvCurrentChannelInfo(currentChannelInfo);
		}
	}
}
