/*
 * Represents an NFC request to watch a box's current channel. parse accepts only external-type
 * records whose payload, read as a URI, has the query parameter Command equal to "2" and an ID
 * parameter; anything else throws IllegalArgumentException. The parsed object holds only the box
 * ID, with the channel number -1 and the channel URI null until setChannelUri is called. isme
 * reports whether parse would succeed.
 */
package com.welvozo.remote.client;

import android.net.Uri;
import android.nfc.NdefRecord;
import android.util.Log;

public class WatchCurrentChannel implements MyNDEFRecord {
	private static final String TAG="WatchCurrentChannel";
	
	/**
	 * The record type reported through MyNDEFRecord is the class tag.
	 */
	private final  String mType=TAG;
	private  String mBoxID;
	private int mBoxCurrentChannel;
	private Uri mChannelContent;
	
	private WatchCurrentChannel(String ID) {
		mBoxID=ID;
		// -1 stands for an unknown channel; this class offers no way to change it.
		mBoxCurrentChannel=-1;
		mChannelContent=null;
	}
	@Override
	public String dump(){
		return "Box ID:"+mBoxID+" CurrentChannel:"+mBoxCurrentChannel+" uri:"+mChannelContent;
	}
	@Override
	public String getType() {
		return mType;
	}
	public String getBoxID() {
		return mBoxID;
	}
	public int getCurrentChannelNumber() {
		return mBoxCurrentChannel;
	}
	public void setChannelUri(String uri) {
		setChannelUri(Uri.parse(uri));
	}
	public void setChannelUri(Uri uri) {
		mChannelContent=uri;
	}
	public Uri getChannelUri() {
		return mChannelContent;
	}
	public static WatchCurrentChannel parse(NdefRecord record) {
		if(record.getTnf() == NdefRecord.TNF_EXTERNAL_TYPE) {
			Log.d(TAG,"this record is TNF_EXTERNAL_TYPE: "+new String(record.getPayload()));
        	// The payload bytes are decoded with the default charset and read as a URI; for
        	// example, a query with Command=2 and ID=abc gives box ID "abc".
        	Uri uri = Uri.parse(new String(record.getPayload()));
        	String command = uri.getQueryParameter("Command");
    		if(command==null)
    			throw new IllegalArgumentException("No command supplied");
    		// Command must be exactly the string "2"; any other value, including "02", is
    		// rejected.
    		if(!command.equals("2"))
    			throw new IllegalArgumentException("Not Watch-Current-Channel command");
    		String BoxID = uri.getQueryParameter("ID");
    		if(BoxID==null)
    			throw new IllegalArgumentException("Box ID is not given!");
    		return new WatchCurrentChannel(BoxID);
		}
		else
			throw new IllegalArgumentException("Unknown TNF ");
	}
	/**
	 * True only when parse succeeds; the parsed object is discarded, so callers parse again to use
	 * it. A payload URI that is not hierarchical (its query cannot be read) is no match either.
	 */
	public static boolean isme(NdefRecord record) {
		boolean result=false;
		try {
			parse(record);
			result=true;
		} catch (IllegalArgumentException | UnsupportedOperationException e) { }
		return result;
	}
}
