/*
 * Robolectric tests of finding agents on the network, keeping and losing a link, messages an agent
 * pushes, and NFC tags that pick a box. Test agents run on loopback addresses and are kept in a
 * list, so tearDown stops each one. The activity is built only when a test needs it, which is why
 * tearDown checks it for null. Discovery starts from a faked Wi-Fi connection, and most tests then
 * poll the main looper with Host.waitFor, because the app's socket work runs on other threads. The
 * last test reads NDEF records directly, without any activity.
 */
package com.welvozo.remote.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import agent.TvBoxAgent;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.util.Base64;
import android.view.View;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class NetworkTest {
    /**
     * Every agent a test starts is added here, so a failed assertion still leaves no agent
     * running.
     */
    List<TvBoxAgent> agents = new ArrayList<TvBoxAgent>();
    ActivityController<RemoteClientActivity> controller;

    @After
    public void tearDown() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        for (TvBoxAgent agent : agents) {
            agent.stop();
        }
    }

    TvBoxAgent agent(String devId, String ip) throws Exception {
        TvBoxAgent agent = Host.agent(devId, ip);
        agents.add(agent);
        return agent;
    }

    /**
     * Built and set up on demand. Tests that need a link call Host.linkedTo instead, which builds
     * its own activity.
     */
    RemoteClientActivity launch() {
        controller = Robolectric.buildActivity(RemoteClientActivity.class).setup();
        return controller.get();
    }

    @Test
    public void findsEachAgentOfTheSameProtocolVersionOnceAndReportsOneThatRefusesTheLink() throws Exception {
        agent("boxA", "127.0.0.2");
        TvBoxAgent boxB = agent("boxB", "127.0.0.3");
        // An agent with protocol version 9.9 runs as well, but the list is expected to hold only
        // the two agents of the app's version.
        agents.add(Host.agent("9.9", "boxC", "127.0.0.4"));
        RemoteClientActivity a = launch();
        Host.connectWifi(a);
        // The agent list dialog is open as soon as Wi-Fi is up, before any agent has answered.
        assertTrue(a.agentListDialog.isShowing());
        Host.waitFor(() -> a.agentListAdapter.getCount() == 2, 5000);
        Thread.sleep(3500); // a second discovery round is answered too
        Host.idle();
        assertEquals(2, a.agentListAdapter.getCount());
        assertTrue(a.agentListAdapter.getPosition("127.0.0.2") >= 0);
        assertTrue(a.agentListAdapter.getPosition("127.0.0.3") >= 0);
        assertEquals(a.getString(R.string.alert_dialog_title_choose_one_agent), Host.title(a.agentListDialog));

        boxB.stop(); // gone before it is tapped
        // Tapping the stopped agent must bring up the cannot-connect dialog within 3 s and close
        // the waiting dialog.
        Host.tapAgent(a, "127.0.0.3");
        assertEquals(a.getString(R.string.alert_dialog_title_cannot_connect), Host.errorTitle(a, 3000));
        assertFalse(a.waitingDialog.isShowing());
    }

    @Test
    public void eachDiscoveryBroadcastClosesItsSocket() {
        // Counts this process's open file descriptors through /proc/self/fd, so the test depends
        // on a system that has /proc, such as Linux.
        int open = new File("/proc/self/fd").list().length;
        for (int i = 0; i < 50; i++) {
            Util.sendUDP("127.0.0.1", 8880, "x", true);
        }
        // Allows up to nine descriptors for unrelated opens; one leaked socket per send would add
        // 50 and fail the check.
        assertTrue(new File("/proc/self/fd").list().length < open + 10);
    }

    @Test
    public void noAgentDialogAfterTenSecondsSearchesAgain() throws Exception {
        RemoteClientActivity a = launch();
        Host.connectWifi(a);
        // Waits up to 15 s for the no-agent dialog, with the agent list dialog closed.
        assertEquals(a.getString(R.string.alert_dialog_title_no_agent), Host.errorTitle(a, 15000));
        assertFalse(a.agentListDialog.isShowing());
        // Tapping the dialog text closes it and reopens the agent list for a new search.
        a.errorDialog.findViewById(R.id.text).performClick();
        Host.idle();
        assertFalse(a.errorDialog.isShowing());
        assertTrue(a.agentListDialog.isShowing());
    }

    @Test
    public void linkKeepsUpWithHeartbeatsAndReportsTheAgentClosingIt() throws Exception {
        TvBoxAgent box = agent("boxA", "127.0.0.2");
        controller = Host.linkedTo(box, "127.0.0.2");
        RemoteClientActivity a = controller.get();
        Application app = RuntimeEnvironment.getApplication();
        // Index 0 is the connectivity broadcast that Host.connectWifi sends, so the app's
        // CAST_CONNECTED is the second one recorded.
        assertEquals("CAST_CONNECTED", shadowOf(app).getBroadcastIntents().get(1).getAction());
        // The app's heartbeat must reach the agent within 6 s.
        assertEquals("CLIENT_HEARTBEAT", box.received.poll(6, TimeUnit.SECONDS));
        // When the agent closes the link, the app must show the disconnected dialog and clear its
        // send thread.
        box.closeLink();
        assertEquals(a.getString(R.string.alert_dialog_title_disconnected), Host.errorTitle(a, 3000));
        assertNull(a.sendMsgThread);
    }

    @Test
    public void agentPushesAnAdNotificationAndAChannelToWatch() throws Exception {
        TvBoxAgent box = agent("boxA", "127.0.0.2");
        controller = Host.linkedTo(box, "127.0.0.2");
        RemoteClientActivity a = controller.get();
        NotificationManager nm = (NotificationManager) a.getSystemService(Context.NOTIFICATION_SERVICE);
        // An ad message carries a title, a text and a link, each Base64-encoded and joined by `,
        // and ends with |.
        box.push("AGENT_AD!" + b64("New film") + "`" + b64("Tonight at nine") + "`" + b64("http://example.org/ad") + "|");
        Host.waitFor(() -> shadowOf(nm).getAllNotifications().size() == 1, 3000);
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("New film", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Tonight at nine", n.extras.getString(Notification.EXTRA_TEXT));
        // The notification's PendingIntent wraps an intent that views the ad link.
        Intent view = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse("http://example.org/ad"), view.getData());

        Application app = RuntimeEnvironment.getApplication();
        // A channel push uses plain number`name`url fields, and the app plays the url at once.
        box.push("AGENT_WATCH_CURRENT_CHANNEL!7`Cartoons`http://example.org/7.mp4|");
        Host.waitFor(() -> shadowOf(app).peekNextStartedActivity() != null, 3000);
        Host.assertPlays(shadowOf(app).getNextStartedActivity(), "http://example.org/7.mp4");
    }

    static String b64(String s) {
        // NO_WRAP keeps the encoded text free of line breaks inside a message field.
        return Base64.encodeToString(s.getBytes(), Base64.NO_WRAP);
    }

    static NdefRecord record(String payload) {
        // An external-type record whose payload is the URI the app reads Command and ID from.
        return NdefRecord.createExternal("welvozo.com", "remote", payload.getBytes());
    }

    static Intent nfcIntent(String payload) {
        Intent intent = new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED);
        // Shaped like the intent Android delivers for a discovered NDEF tag: one message holding
        // one record.
        intent.putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new NdefMessage[]{new NdefMessage(record(payload))});
        return intent;
    }

    @Test
    public void nfcWatchCurrentChannelLinksOnlyThatBoxAndShowsTheChannelTab() throws Exception {
        TvBoxAgent boxA = agent("boxA", "127.0.0.2");
        TvBoxAgent boxB = agent("boxB", "127.0.0.3");
        RemoteClientActivity a = launch();
        Host.connectWifi(a);
        // Command=2 asks to watch the current channel on boxB. Only boxB is linked and sent
        // CLIENT_WATCH_CURRENT_CHANNEL, and the channel tab opens with only its underline visible.
        controller.newIntent(nfcIntent("tvbox://remote?Command=2&ID=boxB"));
        Host.idle();
        assertTrue(a.getFragmentManager().findFragmentById(R.id.MainFrame) instanceof ChannelListFragment);
        assertEquals(View.VISIBLE, a.findViewById(R.id.tabULChannelList).getVisibility());
        assertEquals(View.INVISIBLE, a.findViewById(R.id.tabULGyroMouse).getVisibility());
        assertEquals("CLIENT_WATCH_CURRENT_CHANNEL", Host.nextFrom(boxB, "CLIENT_WATCH_CURRENT_CHANNEL"));
        assertFalse(boxA.linked());
    }

    @Test
    public void nfcDefaultBehaviorLinksThatBoxAndAnUnknownBoxIsReported() throws Exception {
        TvBoxAgent boxA = agent("boxA", "127.0.0.2");
        RemoteClientActivity a = launch();
        Host.connectWifi(a);
        // A record without Command links boxA and shows the gyro mouse tab.
        controller.newIntent(nfcIntent("tvbox://remote?ID=boxA"));
        Host.waitFor(() -> boxA.linked() && !a.waitingDialog.isShowing(), 5000);
        assertTrue(a.getFragmentManager().findFragmentById(R.id.MainFrame) instanceof GyroMouseFragment);

        // No agent boxZ is running, so the app must report that no box matches the tag.
        controller.newIntent(nfcIntent("tvbox://remote?Command=2&ID=boxZ"));
        // 10 s after the last answer of boxA
        assertEquals(a.getString(R.string.alert_dialog_title_no_nfc_agent), Host.errorTitle(a, 25000));
    }

    @Test
    public void ndefRecordsAreReadByTheirTnfIdAndCommand() {
        // Of five records, the ones kept are Command=2 with an ID, read as WatchCurrentChannel,
        // and Command=5, read as DefaultBehavior. A record without ID, a well-known URI record and
        // an opaque "x:y" URI are all dropped, leaving two in input order.
        NdefRecord watch = record("x://y?Command=2&ID=b1");
        NdefRecord other = record("x://y?Command=5&ID=b2");
        NdefRecord noId = record("x://y?Command=2");
        NdefRecord uri = NdefRecord.createUri("x://y?Command=2&ID=b3");
        NdefRecord opaque = record("x:y?Command=2&ID=b4");
        List<MyNDEFRecord> records = MyNDEFMessage.getRecords(new NdefRecord[]{watch, other, noId, uri, opaque});
        assertEquals(2, records.size());
        assertEquals("WatchCurrentChannel", records.get(0).getType());
        assertEquals("b1", ((WatchCurrentChannel) records.get(0)).getBoxID());
        assertEquals("DefaultBehavior", records.get(1).getType());
        assertEquals("b2", ((DefaultBehavior) records.get(1)).getBoxID());
    }
}
