/*
 * Robolectric tests of the channel tab while linked to a test agent, plus direct checks of the
 * channel string format. Each tab test first waits for the agent's three channels and current
 * channel 1 to show. It then taps entries, buttons and dialogs, and reads either the activity the
 * app starts or the command the agent receives. The second test pushes frames that carry no data,
 * and a channel broadcast from another package, and checks that the shown list and current channel
 * stay as they were.
 */
package com.welvozo.remote.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ChannelListTest extends LinkedTest {
    /** Waits until the channel tab shows the agent's current channel and its list. */
    ListView showChannels() throws Exception {
        // Polls the main looper for up to 3 s. The list can exist before its adapter is set, and
        // the header text arrives from the agent, so all three conditions are checked.
        Host.waitFor(() -> a.findViewById(R.id.epgList) != null
                && ((ListView) a.findViewById(R.id.epgList)).getAdapter() != null
                && ((TextView) a.findViewById(R.id.currentChannelNum)).getText().toString().equals("Current channel: 1"), 3000);
        return a.findViewById(R.id.epgList);
    }

    @Test
    public void channelTabShowsTheAgentsChannelsAndPlaysOrSwitchesThem() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        tab(R.id.tabChannelList);
        ListView list = showChannels();
        assertEquals(3, list.getAdapter().getCount());

        // Tapping the current channel number plays that channel on the phone, from the agent's
        // address 127.0.0.2.
        a.findViewById(R.id.epgCurrChNum).performClick();
        Host.assertPlays(shadowOf(app).getNextStartedActivity(), "http://127.0.0.2/channel1.mp4");

        // Position 1 is the second channel, so the dialog must describe channel 2, Sports.
        list.performItemClick(null, 1, 1);
        Dialog d = ShadowDialog.getLatestDialog();
        assertEquals("Channel: 2\nName: Sports", ((TextView) d.findViewById(R.id.msgTextView)).getText().toString());
        // The phone button closes the dialog and plays the chosen channel on this device.
        d.findViewById(R.id.phoneButton).performClick();
        assertFalse(d.isShowing());
        Host.assertPlays(shadowOf(app).getNextStartedActivity(), "http://127.0.0.2/channel2.mp4");

        list.performItemClick(null, 2, 2);
        d = ShadowDialog.getLatestDialog();
        d.findViewById(R.id.cancelButton).performClick();
        assertFalse(d.isShowing());
        list.performItemClick(null, 2, 2);
        d = ShadowDialog.getLatestDialog();
        // The TV button tells the agent to switch instead. nextFrom skips heartbeats and other
        // commands until a CLIENT_SHOW_CHANNEL_NUM arrives.
        d.findViewById(R.id.tvButton).performClick();
        assertFalse(d.isShowing());
        assertEquals("CLIENT_SHOW_CHANNEL_NUM!3", Host.nextFrom(box, "CLIENT_SHOW_CHANNEL_NUM"));
        assertEquals("3", box.currentChannel());
    }

    @Test
    public void emptyListOrInfoFromTheAgentOrChannelsFromAnotherAppLeaveWhatIsShown() throws Exception {
        tab(R.id.tabChannelList);
        ListView list = showChannels();
        TextView current = a.findViewById(R.id.currentChannelNum);
        Object adapter = list.getAdapter();
        // Cleared so that the next poll sees only the reply to this frame.
        box.received.clear();
        // One frame of three messages, each ended by '|': an empty channel list, empty channel
        // info, then a heartbeat.
        box.push("AGENT_CHANNEL_LIST!|AGENT_CURRENT_CHANNEL_INFO!|AGENT_HEARTBEAT|");
        assertEquals("CLIENT_HEARTBEAT", box.received.poll(3, TimeUnit.SECONDS)); // the frame was read
        Host.idle();
        // The same adapter object is still set, so the empty list did not replace it.
        assertEquals(adapter, list.getAdapter());
        assertEquals("Current channel: 1", current.getText().toString());

        // The package must be installed in the shadow package manager before createPackageContext
        // can give a context for it.
        PackageInfo otherApp = new PackageInfo();
        otherApp.packageName = "org.example.other";
        otherApp.applicationInfo = new ApplicationInfo();
        otherApp.applicationInfo.packageName = otherApp.packageName;
        shadowOf(a.getPackageManager()).installPackage(otherApp);
        Intent other = new Intent("CAST_CURRENT_CHANNEL_INFO");
        other.putExtra("EXTRA_CURRENT_CHANNEL_INFO", "9`Other`http://example.org/9.mp4");
        a.createPackageContext("org.example.other", 0).sendBroadcast(other); // another app's broadcast
        Host.idle();
        assertEquals("Current channel: 1", current.getText().toString());
    }

    @Test
    public void channelStringsConvertBothWaysAndShortEntriesThrow() {
        // Entries are split on "[*]" and fields on "[`]", regex character classes that take * and
        // ` literally. Joining uses the plain separators, so the string comes back unchanged.
        ArrayList<ChannelInfo> list = ChannelInfo.string2ArrayList("1`News`u1*2`Sports`u2", "[*]", "[`]");
        assertEquals(2, list.size());
        assertEquals("Sports", list.get(1).channelName);
        assertEquals("u2", list.get(1).channelUrl);
        assertEquals("1`News`u1*2`Sports`u2", ChannelInfo.arrayList2String(list, "*", "`"));
        // Fields past the third are ignored: "7`Cartoons`u7`extra" still gives number 7 and url
        // u7.
        ChannelInfo ci = ChannelInfo.string2ChannelInfo("7`Cartoons`u7`extra", "[`]");
        assertEquals("7", ci.channelNumber);
        assertEquals("u7", ci.channelUrl);
        try {
            // An entry with only two fields is expected to throw ArrayIndexOutOfBoundsException.
            ChannelInfo.string2ChannelInfo("7`Cartoons", "[`]");
            fail();
        } catch (ArrayIndexOutOfBoundsException expected) {
        }
        try {
            // One short entry makes the whole list conversion throw; it is not skipped.
            ChannelInfo.string2ArrayList("1`News`u1*2`Sports", "[*]", "[`]");
            fail();
        } catch (ArrayIndexOutOfBoundsException expected) {
        }
    }
}
