/*
 * Robolectric tests of the main activity without any agent: tab switching, the no-network dialog,
 * the about text and the screen timeout. Each test sets up its own activity and drives it through
 * clicks, broadcasts and menu items. The timeout test writes the system setting before setup, so
 * the activity starts from a known value.
 */
package com.welvozo.remote.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void tabTapShowsItsFragmentAndOnlyItsUnderline() {
        RemoteClientActivity a = Robolectric.setupActivity(RemoteClientActivity.class);
        Class<?>[] shown = {GyroMouseFragment.class, TouchPadFragment.class, KeyboardFragment.class,
                VoiceControlFragment.class, ChannelListFragment.class};
        // Runs from the last tab back to the first, so the final tap returns to the gyro mouse
        // after another fragment was shown. tabBtn and tabUL are indexed in the same order as
        // shown.
        for (int i = shown.length - 1; i >= 0; i--) {
            a.findViewById(a.tabBtn[i]).performClick();
            Host.idle();
            Fragment f = a.getFragmentManager().findFragmentById(R.id.MainFrame);
            assertEquals(shown[i], f.getClass());
            for (int j = 0; j < shown.length; j++) {
                // Only the tapped tab's underline is VISIBLE. The rest are INVISIBLE, so they keep
                // their layout space.
                assertEquals(i == j ? View.VISIBLE : View.INVISIBLE, a.findViewById(a.tabUL[j]).getVisibility());
            }
        }
    }

    @Test
    public void noNetworkDialogClosesTheApp() {
        RemoteClientActivity a = Robolectric.setupActivity(RemoteClientActivity.class);
        // No Wi-Fi state was set, so this connectivity broadcast finds no network.
        a.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Host.idle();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(d.isShowing());
        assertEquals(a.getString(R.string.alert_dialog_title_no_network), Host.title(d));
        // The neutral button must finish the activity.
        d.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        Host.idle();
        assertTrue(a.isFinishing());
    }

    @Test
    public void aboutShowsVersionsAndThisDevicesAddress() {
        RemoteClientActivity a = Robolectric.setupActivity(RemoteClientActivity.class);
        shadowOf(a).clickMenuItem(RemoteClientActivity.MENU_ABOUT);
        String text = ((TextView) a.aboutDialog.findViewById(R.id.text)).getText().toString();
        // The version and protocol lines must appear in this order, each ending in a newline, and
        // the address line must appear somewhere in the text.
        assertTrue(text, text.contains("Version: 1.0.0\nProtocol version: 1.0\n"));
        assertTrue(text, text.contains("10.77.0.1\n"));
    }

    @Test
    public void screenTimeoutIsTenMinutesWhileShownAndRestoredOnPause() {
        ActivityController<RemoteClientActivity> c = Robolectric.buildActivity(RemoteClientActivity.class);
        // Written before setup, so 30000 is the setting in place when the activity starts.
        Settings.System.putInt(c.get().getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, 30000);
        c.setup();
        // 600000 ms is ten minutes while the activity is shown; pausing must put the earlier 30000
        // back.
        assertEquals(600000, Settings.System.getInt(c.get().getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, 0));
        c.pause();
        assertEquals(30000, Settings.System.getInt(c.get().getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, 0));
    }
}
