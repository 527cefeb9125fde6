/*
 * Robolectric tests of the gyro mouse, touch pad, on-screen keyboard and settings sliders while
 * linked to a test agent. Each input is faked through Robolectric shadows as a gyroscope sample,
 * touch events or clicks. The command the agent then receives is read with Host.nextFrom, which
 * skips heartbeats and other commands. The settings test lowers both sensitivities in the
 * preference screen, pauses and resumes the main activity, and expects the same gyro sample and
 * drag to give smaller moves.
 */
package com.welvozo.remote.client;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class InputTest extends LinkedTest {
    /**
     * Builds a one-pointer event at the current uptime with no meta state and dispatches it
     * straight to the view, so the view's touch handling runs as it would for a finger.
     */
    void touch(int id, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        a.findViewById(id).dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    /** Adds a gyroscope and shows the gyro mouse tab anew, so that it listens to it. */
    Sensor gyroscope() {
        SensorManager sm = (SensorManager) a.getSystemService(Context.SENSOR_SERVICE);
        // Robolectric's sensor manager has no gyroscope here, so one is created and registered,
        // and the package manager is told the device has the feature.
        Sensor g = ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE);
        shadowOf(sm).addSensor(g);
        shadowOf(a.getPackageManager()).setSystemFeature(PackageManager.FEATURE_SENSOR_GYROSCOPE, true);
        tab(R.id.tabTouchPad);
        tab(R.id.tabGyroMouse);
        return g;
    }

    void rotate(Sensor g) {
        SensorManager sm = (SensorManager) a.getSystemService(Context.SENSOR_SERVICE);
        // One sample with angular speeds x 0.25, y 0 and z 0.5. At the default sensitivity 50 the
        // test expects a move of -25.0,-12.5.
        shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(g)
                .setValues(new float[]{0.25f, 0f, 0.5f}).setTimestamp(1).build());
    }

    void drag() {
        // Down at (100,100), then a move to (110,104): a finger travel of 10,4.
        touch(R.id.TouchPadSurface, MotionEvent.ACTION_DOWN, 100, 100);
        touch(R.id.TouchPadSurface, MotionEvent.ACTION_MOVE, 110, 104);
    }

    @Test
    public void gyroMouseSendsScaledMovesPressesAndKeys() throws Exception {
        // Before a gyroscope is added, the app shows a toast saying the gyro mouse cannot work.
        assertEquals(a.getString(R.string.error_gyromouse_cannot_work), ShadowToast.getTextOfLatestToast());
        rotate(gyroscope());
        assertEquals("CLIENT_SENDMOUSEMOVE!-25.0,-12.5", Host.nextFrom(box, "CLIENT_SENDMOUSE"));
        touch(R.id.GyroMouseSurface, MotionEvent.ACTION_DOWN, 10, 10);
        // A touch down on the gyro surface is sent as a press of button 1, "1,1", and the touch up
        // as its release, "1,0".
        assertEquals("CLIENT_SENDMOUSEPRESS!1,1", Host.nextFrom(box, "CLIENT_SENDMOUSE"));
        touch(R.id.GyroMouseSurface, MotionEvent.ACTION_UP, 10, 10);
        assertEquals("CLIENT_SENDMOUSEPRESS!1,0", Host.nextFrom(box, "CLIENT_SENDMOUSE"));
        a.findViewById(R.id.btnBack).performClick();
        assertEquals("CLIENT_SENDKEY!BACK", Host.nextFrom(box, "CLIENT_SENDKEY"));
    }

    @Test
    public void touchPadSendsDoubledDragsReleasesAndLongPresses() throws Exception {
        tab(R.id.tabTouchPad);
        drag();
        // The 10,4 travel arrives doubled, as 20.0,8.0, at the default sensitivity 50.
        assertEquals("CLIENT_SENDMOUSEMOVE!20.0,8.0", Host.nextFrom(box, "CLIENT_SENDMOUSE"));
        touch(R.id.TouchPadSurface, MotionEvent.ACTION_UP, 110, 104);
        assertEquals("CLIENT_SENDMOUSEPRESS!1,0", Host.nextFrom(box, "CLIENT_SENDMOUSE"));
        touch(R.id.TouchPadSurface, MotionEvent.ACTION_DOWN, 50, 50);
        // Advances the paused main looper by 2 s, so delayed work runs without real waiting. A
        // touch held that long is sent as a press, "1,1".
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("CLIENT_SENDMOUSEPRESS!1,1", Host.nextFrom(box, "CLIENT_SENDMOUSE"));
        a.findViewById(R.id.btnMenu).performClick();
        assertEquals("CLIENT_SENDKEY!MENU", Host.nextFrom(box, "CLIENT_SENDKEY"));
    }

    void assertShown(int shownId) {
        // Exactly one of the four layouts is visible; the other three must be GONE, not INVISIBLE.
        for (int id : new int[]{R.id.keyboardLowercase, R.id.keyboardUppercase, R.id.keyboardSymbol, R.id.keyboardSymbolShift}) {
            assertEquals(id == shownId ? View.VISIBLE : View.GONE, a.findViewById(id).getVisibility());
        }
    }

    void key(int id, String tag) throws Exception {
        a.findViewById(id).performClick();
        // Layout keys are passed with a null tag and are checked only through which layout is
        // shown.
        if (tag != null) {
            assertEquals("CLIENT_SENDKEY!" + tag, Host.nextFrom(box, "CLIENT_SENDKEY"));
        }
    }

    @Test
    public void keyboardSendsKeyTagsAndSwitchesLayouts() throws Exception {
        tab(R.id.tabKeyboard);
        assertShown(R.id.keyboardLowercase);
        key(R.id.btnLowQ, "Q");
        key(R.id.btnPlay, "MEDIA_PLAY");
        // One shift tap lasts for one key: after SHIFT+A the lowercase layout is back.
        key(R.id.btnLowShift, null);
        assertShown(R.id.keyboardUppercase);
        key(R.id.btnUppA, "SHIFT+A");
        assertShown(R.id.keyboardLowercase);
        // Two shift taps lock uppercase, so both B and C are shifted until the uppercase shift is
        // tapped again.
        key(R.id.btnLowShift, null);
        key(R.id.btnUppShift, null);
        key(R.id.btnUppB, "SHIFT+B");
        key(R.id.btnUppC, "SHIFT+C");
        assertShown(R.id.keyboardUppercase);
        key(R.id.btnUppShift, null);
        assertShown(R.id.keyboardLowercase);
        key(R.id.btnLowSymbol, null);
        assertShown(R.id.keyboardSymbol);
        // Symbols are sent as the shifted key that types them: ! as SHIFT+1, and " as
        // SHIFT+APOSTROPHE.
        key(R.id.btnSymExclamationMark, "SHIFT+1");
        key(R.id.btnSymShift, null);
        assertShown(R.id.keyboardSymbolShift);
        key(R.id.btnSymShDoubleQuote, "SHIFT+APOSTROPHE");
        key(R.id.btnSymShShift, null);
        assertShown(R.id.keyboardSymbol);
        key(R.id.btnSymAlphabet, null);
        assertShown(R.id.keyboardLowercase);
    }

    @Test
    public void settingsSlidersChangeWhatTheGyroMouseAndTouchPadSend() throws Exception {
        shadowOf(a).clickMenuItem(RemoteClientActivity.MENU_SETTINGS);
        Intent started = shadowOf(a).getNextStartedActivity();
        assertEquals(PreferenceActivity.class.getName(), started.getComponent().getClassName());
        // Building the settings screen from the intent the menu item started runs it as the app
        // launched it.
        PreferenceActivity settings = Robolectric.buildActivity(PreferenceActivity.class, started).setup().get();
        SeekBar gyro = settings.findViewById(R.id.gyromouse_seekbar);
        SeekBar touchPad = settings.findViewById(R.id.touchpad_seekbar);
        // 50 is the value shown when nothing is stored yet.
        assertEquals(50, gyro.getProgress());
        gyro.setProgress(20);
        touchPad.setProgress(20);
        // The main activity picks up the new values on resume, so it is paused and resumed before
        // any input.
        controller.pause().resume();
        Sensor g = gyroscope();
        rotate(g);
        // With the sliders at 20, the same sample gives -12.5,-6.25, half the move at the default.
        assertEquals("CLIENT_SENDMOUSEMOVE!-12.5,-6.25", Host.nextFrom(box, "CLIENT_SENDMOUSE"));
        tab(R.id.tabTouchPad);
        drag();
        // The same drag now gives 10.0,4.0, the raw travel rather than twice it.
        assertEquals("CLIENT_SENDMOUSEMOVE!10.0,4.0", Host.nextFrom(box, "CLIENT_SENDMOUSE"));
        // A new settings screen shows 20, so the value was stored and not only kept in the slider.
        assertEquals(20, Robolectric.buildActivity(PreferenceActivity.class).setup().get()
                .<SeekBar>findViewById(R.id.touchpad_seekbar).getProgress());
    }
}
