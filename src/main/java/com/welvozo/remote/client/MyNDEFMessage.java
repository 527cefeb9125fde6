/*
 * Wraps an NdefMessage and parses its records once, at construction, into MyNDEFRecord objects.
 * Each raw record is offered first to WatchCurrentChannel and then to DefaultBehavior. The first
 * type that accepts it parses it. Records neither type recognises are logged and left out, so the
 * list can be shorter than the message, or empty.
 */
package com.welvozo.remote.client;

import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

class MyNDEFMessage {
	private static final String TAG = "MyNDEFMessage";
	private static final boolean debug = true;
    private NdefMessage mDef = null;
	private List<MyNDEFRecord> mRecords;        
	
	int CMD_UNKNOWN = 0;
	int CMD_WatchCurrentChannel = CMD_UNKNOWN + 1;
	int CMD_WatchChannel        = CMD_UNKNOWN + 2;
	int CMD_WatchPVR            = CMD_UNKNOWN + 3;
	int CMD_ShowChannelList     = CMD_UNKNOWN + 4;
	int CMD_ShowEPGTable        = CMD_UNKNOWN + 5;
	int CMD_ShowVOD             = CMD_UNKNOWN + 6;
	int CMD_ConnectOnly			= CMD_UNKNOWN + 999;
	int CMD_DefaultBehavior		= CMD_UNKNOWN + 999;

	public MyNDEFMessage(NdefMessage msg)
	{
		if (debug) Log.d(TAG, "constructor enter ");
		mDef = msg;
		// msg must be non-null because its records are read here, and the parsed list is reused by
		// every later getRecords() call.
		mRecords = getRecords(mDef);
    }

	public NdefMessage getRawNDEFMessage()
	{
		return mDef;
	}
	
	public List<MyNDEFRecord> getRecords()
	{
		return mRecords;
	}

	public static List<MyNDEFRecord> getRecords(NdefMessage msg)
	{
		return getRecords(msg.getRecords());
	}

	public static List<MyNDEFRecord> getRecords(NdefRecord[] records)
	{
		List<MyNDEFRecord> elements = new ArrayList<MyNDEFRecord>();
		for (final NdefRecord record : records) {
			if (debug) Log.d(TAG, "record: " + record.toString());
			// Order matters: a record that both types accept becomes a WatchCurrentChannel entry.
			if(WatchCurrentChannel.isme(record)) {
				elements.add(WatchCurrentChannel.parse(record));
			} else if(DefaultBehavior.isme(record)) {
				elements.add(DefaultBehavior.parse(record));
			} else {
				Log.e(TAG, "Unrecognized tag!");
			}
		}
		return elements;
	}
}
