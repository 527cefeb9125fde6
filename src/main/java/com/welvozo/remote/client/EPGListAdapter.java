/*
 * Feeds a ListView one row per channel, each row showing the channel number and name. Rows are
 * recycled: a new row is inflated only when the list offers no old view, and its two TextViews are
 * cached in a tag so later binds skip findViewById.
 */
package com.welvozo.remote.client;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class EPGListAdapter extends BaseAdapter {

	private ArrayList<ChannelInfo> channelList = null;
    private LayoutInflater myInflater;

    public EPGListAdapter(RemoteClientActivity activity, ArrayList<ChannelInfo> channelList) {
    	this.channelList = channelList;
        myInflater = LayoutInflater.from(activity);
    }

    /* (non-Javadoc)
     * @see android.widget.Adapter#getCount()
     */
    public int getCount() {
        // The list must be non-null; ChannelListFragment installs this adapter only after checking
        // that.
        return channelList.size();
    }

    /* (non-Javadoc)
     * @see android.widget.Adapter#getItem(int)
     */
    public Object getItem(int position) {
        return getView(position, null, null);
    }

    /* (non-Javadoc)
     * @see android.widget.Adapter#getItemId(int)
     */
    public long getItemId(int position) {
        // The row position itself serves as the id.
        return position;
    }

    /* (non-Javadoc)
     * @see android.widget.Adapter#getView(int, android.view.View, android.view.ViewGroup)
     */
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewTag viewTag;

        // Construct the view to show
        if (convertView == null) {
            convertView = myInflater.inflate(R.layout.epg_list_item, null);
            viewTag = new ViewTag((TextView) convertView.findViewById(R.id.channelNumber),
                    (TextView) convertView.findViewById(R.id.channelName));
            convertView.setTag(viewTag);
        } else {
            // Views handed back here were inflated by this method, so each carries the ViewTag set
            // above and the cast holds.
            viewTag = (ViewTag) convertView.getTag();
        }

        viewTag.chNumber.setText(channelList.get(position).channelNumber);
        viewTag.chName.setText(channelList.get(position).channelName);

        return convertView;
    }

    private static class ViewTag {
    	TextView chNumber;
    	TextView chName;

        public ViewTag(TextView chNumber, TextView chName) {
            this.chNumber = chNumber;
            this.chName = chName;
        }
    }
}
