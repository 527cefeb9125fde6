/*
 * Opens a dialog for a tapped channel row that shows its number and name and offers three buttons:
 * show the channel on the TV, play it on this phone, or cancel. The tapped row index is kept in a
 * static field and the dialog in an instance field, and the one shared button listener reads both
 * when a button is pressed, so each press depends on onItemClick having run first.
 */
package com.welvozo.remote.client;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.TextView;

import java.util.ArrayList;

class EPGListItemClickListener implements
		AdapterView.OnItemClickListener {

	public final static String TAG = "EPGListItemClickListener";
	private RemoteClientActivity activity = null;
	/**
	 * Static, so one value is shared by every instance; -1 means no row has been tapped yet.
	 */
	private static int position = -1;
	private EPGOnClickListener epgOnClickListener = new EPGOnClickListener();
	private ArrayList<ChannelInfo> channelList = null;

	public EPGListItemClickListener(RemoteClientActivity activity,
			ArrayList<ChannelInfo> channelList) {
		this.activity = activity;
		this.channelList = channelList;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		setPosition(position);
		// A new dialog is built on every tap and replaces the previous reference, which the
		// buttons later dismiss.
		dialog = new Dialog(activity);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		dialog.setContentView(R.layout.window_devices);

		TextView text = (TextView) dialog.findViewById(R.id.msgTextView);

		String msg = String.format("Channel: %s\nName: %s",
				channelList.get(position).channelNumber,
				channelList.get(position).channelName);
		text.setText(msg);

		Button tvButton = (Button) dialog.findViewById(R.id.tvButton);
		Button phoneButton = (Button) dialog.findViewById(R.id.phoneButton);
		Button cancelButton = (Button) dialog.findViewById(R.id.cancelButton);

		tvButton.setOnClickListener(epgOnClickListener);
		phoneButton.setOnClickListener(epgOnClickListener);
		cancelButton.setOnClickListener(epgOnClickListener);

		dialog.show();
	}

	private static synchronized void setPosition(int position) {
		EPGListItemClickListener.position = position;
	}

	private Dialog dialog;

	private void openUrl(String url) {
		if (activity == null) {
			Log.e(TAG, "openUrl: reference of Activity is null");
			return;
		}
		Intent i = new Intent(Intent.ACTION_VIEW);

		i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
				| Intent.FLAG_ACTIVITY_NEW_TASK);
		// Same flags and MIME type as ChannelListFragment uses to play the current channel.
		i.setDataAndType(Uri.parse(url), "video/mp4");
		activity.startActivity(i);
	}

	class EPGOnClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.tvButton:
				// The channel number goes between the command and the '|' terminator, so channel
				// 12 gives "CLIENT_SHOW_CHANNEL_NUM!12|".
				activity.sendMsg("CLIENT_SHOW_CHANNEL_NUM!"
						+ channelList.get(position).channelNumber + "|");
				dialog.dismiss();
				break;

			case R.id.phoneButton:
				if (position == -1) {
					Log.e(TAG, "onClick: Incorrect position of channels !!!");
					break;
				}
				openUrl(channelList.get(position).channelUrl);
				dialog.dismiss();
				break;

			case R.id.cancelButton:
				dialog.dismiss();
				break;

			default:
				Log.e(TAG, "onClick: Unknown EPG dialog button");
			}
		}
	}
}
