/*
 * Shows the channel list and the current channel number sent by the remote side, and plays the
 * current channel on this device when its number is tapped. While resumed it listens for three
 * CAST_ broadcasts through an EPGBroadcastReceiver, which calls back into this fragment. It asks
 * the parent activity to request fresh data both on resume and whenever a connection is reported.
 * A received list becomes the adapter and item click listener of the activity's epgList view.
 */
package com.welvozo.remote.client;

import android.app.Fragment;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

public class ChannelListFragment extends Fragment implements View.OnClickListener, EPGBroadcastReceiver.RecvDataListener {
	protected RemoteClientActivity parentActivity = null;
	protected TextView tv = null;
	protected EPGBroadcastReceiver receiver = null;
	protected ListView epgList;
	protected ArrayList<ChannelInfo> channelList = null;
	protected ChannelInfo currentChannelInfo = null;
	
	public ChannelListFragment() {
		super();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_channellist, container, false);

		parentActivity = (RemoteClientActivity)getActivity();
		tv = (TextView)(rootView.findViewById(R.id.currentChannelNum));
		LinearLayout ll = (LinearLayout)(rootView.findViewById(R.id.epgCurrChNum));
		ll.setOnClickListener(this);
		
		return rootView;
	}
	@Override
	public void onResume() {
		super.onResume();
		
		// Create broadcast receiver
		receiver = new EPGBroadcastReceiver(this);
		// Register broadcast receiver
		parentActivity.registerReceiver(receiver, new IntentFilter("CAST_CONNECTED"), EPGBroadcastReceiver.PERMISSION, null);
		// The same receiver instance is registered for each action, so the single
		// unregisterReceiver call in onPause drops all three registrations; a new receiver is made
		// on every resume.
		parentActivity.registerReceiver(receiver, new IntentFilter("CAST_CHANNEL_LIST"), EPGBroadcastReceiver.PERMISSION, null);
		parentActivity.registerReceiver(receiver, new IntentFilter("CAST_CURRENT_CHANNEL_INFO"), EPGBroadcastReceiver.PERMISSION, null);
		
		// Data is requested on every resume because updates broadcast while paused never reached
		// the unregistered receiver.
		parentActivity.sendMsg("CLIENT_CURRENT_CHANNEL_INFO|");
		parentActivity.sendMsg("CLIENT_CHANNEL_LIST|");
	}
	
	@Override
	public void onPause() {
		super.onPause();

		// Unregister broadcast receiver
		parentActivity.unregisterReceiver(receiver);
	}
	
	@Override
	public void onClick(View v) {
		// Nothing happens until a current channel has been received; the URL is handed to any app
		// that views video/mp4.
		if (null != currentChannelInfo) {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.setDataAndType(Uri.parse(currentChannelInfo.channelUrl), "video/mp4");
			parentActivity.startActivity(intent);
		}
	}

	@Override
	public void onConnected() {
		parentActivity.sendMsg("CLIENT_CURRENT_CHANNEL_INFO|");
		parentActivity.sendMsg("CLIENT_CHANNEL_LIST|");
	}

	@Override
	public void onRecvChannelList(ArrayList<ChannelInfo> channelList) {
		this.channelList = channelList;
		// A null list, which the receiver passes when the extra is empty, leaves the previous
		// adapter on screen.
		if (null != channelList) {
			epgList = (ListView)parentActivity.findViewById(R.id.epgList);
			epgList.setAdapter(new EPGListAdapter(parentActivity, channelList));
			epgList.setOnItemClickListener(new EPGListItemClickListener(parentActivity, channelList));
		}
	}

	@Override
	public void onRecvCurrentChannelInfo(ChannelInfo currentChannelInfo) {
		this.currentChannelInfo = currentChannelInfo;
		if (null != currentChannelInfo) {
			tv.setText(new StringBuilder()
				.append(getResources().getString(R.string.list_current_channel_num))
				.append(" ")
				.append(currentChannelInfo.channelNumber)
				.toString());
		}
	}
	
}
