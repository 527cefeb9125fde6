/*
 * Holds one channel as three strings (number, name, playback URL) and converts between that form
 * and delimited text: records are joined by one delimiter, and the three fields inside a record by
 * another. The parsing methods pass their delimiters to String.split, so they are regular
 * expressions, while arrayList2String appends its delimiters literally; callers must pass matching
 * pairs, such as "[*]" to parse text joined with "*".
 */
package com.welvozo.remote.client;

import java.util.ArrayList;
import java.util.Iterator;

public class ChannelInfo {
	public String channelNumber;
	public String channelName;
	public String channelUrl;
	
	public ChannelInfo(String channelNumber, String channelName, String channelUrl) {
		this.channelNumber = channelNumber;
		this.channelName = channelName;
		this.channelUrl = channelUrl;
	}
	
	public static ArrayList<ChannelInfo> string2ArrayList(String channelListString,
			String ChannelDelimiterRE,
			String ChannelItemDelimiterRE) {
		ArrayList<ChannelInfo> channelListArrayList = new ArrayList<ChannelInfo>();
		// Each record must split into at least three fields or cis[2] throws
		// ArrayIndexOutOfBoundsException; split drops trailing empty strings, so a record like
		// "5`News`" with an empty URL also throws.
		String[] channelList = channelListString.split(ChannelDelimiterRE);
		
		for (String ci : channelList) {
			String[] cis = ci.split(ChannelItemDelimiterRE);
			String channelNumber = cis[0];
			String channelName = cis[1];
			String channelUrl = cis[2];
			channelListArrayList.add(new ChannelInfo(channelNumber, channelName, channelUrl));
		}
		return channelListArrayList;
	}
	
	public static String arrayList2String(ArrayList<ChannelInfo> channelListArrayList,
			String ChannelDelimiter,
			String ChannelItemDelimiter) {
		StringBuilder channelListString = new StringBuilder();

		Iterator<ChannelInfo> ci = channelListArrayList.iterator();
		while(ci.hasNext()) {
			ChannelInfo chi = ci.next();
			channelListString.append(chi.channelNumber + ChannelItemDelimiter + chi.channelName + ChannelItemDelimiter + chi.channelUrl);
			if (ci.hasNext())
				channelListString.append(ChannelDelimiter);
		}
		return channelListString.toString();
	}
	
	public static ChannelInfo string2ChannelInfo(String channelString,
			String ChannelItemDelimiterRE) {

		String[] cis = channelString.split(ChannelItemDelimiterRE);
		String channelNumber = cis[0];
		String channelName = cis[1];
		String channelUrl = cis[2];
		return new ChannelInfo(channelNumber, channelName, channelUrl);
	}
}
