package com.welvozo.remote.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import agent.TvBoxAgent;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;

/** What the tests do as the host does: run the main looper, bring Wi-Fi up, start agents, link, read dialogs. */
class Host {
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, failing after ms milliseconds. */
    static void waitFor(BooleanSupplier condition, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (true) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met within " + ms + " ms");
            }
            Thread.sleep(20);
        }
    }

    /** Wi-Fi connected, then the connectivity broadcast that the activity listens to. */
    static void connectWifi(Context ctx) {
        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        ctx.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
    }

    static String title(Dialog d) {
        return ((TextView) d.findViewById(R.id.title)).getText().toString();
    }

    /** Waits for the activity's error dialog and gives its title. */
    static String errorTitle(RemoteClientActivity a, long ms) throws InterruptedException {
        waitFor(() -> a.errorDialog != null && a.errorDialog.isShowing(), ms);
        return title(a.errorDialog);
    }

    /** The intent views url as video/mp4, as the app plays a channel. */
    static void assertPlays(Intent intent, String url) {
        assertNotNull(intent);
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(Uri.parse(url), intent.getData());
        assertEquals("video/mp4", intent.getType());
    }

    /** Starts an agent of the app's protocol version at ip, a loopback address of this machine. */
    static TvBoxAgent agent(String devId, String ip) throws Exception {
        return agent(Util.getProtocolVersion(RuntimeEnvironment.getApplication()), devId, ip);
    }

    static TvBoxAgent agent(String protVer, String devId, String ip) throws Exception {
        TvBoxAgent agent = new TvBoxAgent(protVer, devId, ip);
        agent.start();
        return agent;
    }

    /** Launches the app, lets it find the agent and taps it in the list, as a user does. */
    static ActivityController<RemoteClientActivity> linkedTo(TvBoxAgent agent, String ip) throws Exception {
        ActivityController<RemoteClientActivity> c = Robolectric.buildActivity(RemoteClientActivity.class).setup();
        RemoteClientActivity a = c.get();
        connectWifi(a);
        waitFor(() -> a.agentListAdapter.getPosition(ip) >= 0, 5000);
        tapAgent(a, ip);
        waitFor(() -> agent.linked() && a.sendMsgThread != null && !a.waitingDialog.isShowing(), 5000);
        return c;
    }

    /** A tap on the agent at ip in the search dialog's list. */
    static void tapAgent(RemoteClientActivity a, String ip) {
        ((ListView) a.agentListDialog.findViewById(R.id.lv)).performItemClick(null, a.agentListAdapter.getPosition(ip), 0);
    }

    /** The next command the agent receives that starts with cmd, skipping others; null after 5 s. */
    static String nextFrom(TvBoxAgent agent, String cmd) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        String msg;
        do {
            msg = agent.received.poll(Math.max(0, end - System.currentTimeMillis()), TimeUnit.MILLISECONDS);
        } while (msg != null && !msg.startsWith(cmd));
        return msg;
    }
}
