/*
 * Robolectric tests of the voice tab while linked to a test agent. The microphone is faked through
 * ShadowAudioRecord, and each test taps the voice surface, waits for the toast the app shows and
 * reads what the agent received. The later tests watch the recorder thread and the listening flag,
 * to check that a second tap or a pause stops listening even when the recorder never returns data.
 */
package com.welvozo.remote.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class VoiceTest extends LinkedTest {
    @Before
    public void showVoiceTab() {
        tab(R.id.tabVoiceControl);
        // Cleared after the tab is shown, so a wait for a toast sees only toasts this test causes.
        ShadowToast.reset();
    }

    /**
     * The microphone hears word at the start, then silence, at the real rate of 8000 samples a
     * second; each sample carries one character code, as the speech-engine stand-in reads them.
     */
    static void microphoneHears(String word) {
        // A one-element array lets the lambda count samples; the count carries over from one read
        // to the next.
        int[] heard = {0};
        ShadowAudioRecord.setSourceProvider(rec -> new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] audio, int offset, int n, boolean blocking) {
                try {
                    // Sleeps n/8 ms, the time n samples take at 8000 a second: 1600 samples take
                    // 200 ms.
                    Thread.sleep(n / 8);
                } catch (InterruptedException e) {
                    // An interrupted read returns no samples instead of throwing.
                    return 0;
                }
                for (int i = 0; i < n; i++, heard[0]++) {
                    // Samples past the end of the word are 0, the silence after it.
                    audio[offset + i] = heard[0] < word.length() ? (short) word.charAt(heard[0]) : 0;
                }
                return n;
            }
        });
    }

    void tapAndWaitForToast(String word) throws Exception {
        microphoneHears(word);
        a.findViewById(R.id.VoiceControlSurface).performClick();
        // Allows up to 15 s for recognition, or its timeout, to show a toast.
        Host.waitFor(() -> ShadowToast.getLatestToast() != null, 15000);
    }

    @Test
    public void aKnownWordIsSentAsAVoiceCommand() throws Exception {
        tapAndWaitForToast("home");
        assertEquals("HOME", ShadowToast.getTextOfLatestToast());
        assertEquals("CLIENT_SENDVOICECMD!HOME", Host.nextFrom(box, "CLIENT_SENDVOICECMD"));
    }

    @Test
    public void anUnknownWordIsToldAndNotSent() throws Exception {
        tapAndWaitForToast("hello");
        assertEquals(a.getString(R.string.error_unknown_command), ShadowToast.getTextOfLatestToast());
        // nextFrom gives null after 5 s without a voice command.
        assertNull(Host.nextFrom(box, "CLIENT_SENDVOICECMD"));
    }

    @Test
    public void silenceTimesOut() throws Exception {
        tapAndWaitForToast("");
        assertEquals(a.getString(R.string.error_recognition_timeout), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aSecondTapStopsListening() throws Exception {
        microphoneHears("");
        VoiceControlFragment voice = (VoiceControlFragment) a.getFragmentManager().findFragmentById(R.id.MainFrame);
        a.findViewById(R.id.VoiceControlSurface).performClick();
        // Half a second of listening before the second tap.
        Thread.sleep(500);
        a.findViewById(R.id.VoiceControlSurface).performClick();
        assertFalse(voice.listening);
        // Waits 5 s and runs the looper; the stopped listening must show no toast at all.
        Thread.sleep(5000);
        Host.idle();
        assertEquals(0, ShadowToast.shownToastCount());
    }

    @Test
    public void pausingEndsTheRecognizerEvenWithAMuteMicrophoneAndResumingListensAgain() throws Exception {
        VoiceControlFragment voice = (VoiceControlFragment) a.getFragmentManager().findFragmentById(R.id.MainFrame);
        List<Throwable> crashes = new CopyOnWriteArrayList<Throwable>();
        // The recorder thread exists before any tap. Its handler collects any exception thrown on
        // it.
        Thread idle = voice.rec_thread;
        idle.setUncaughtExceptionHandler((t, e) -> crashes.add(e));
        controller.pause();
        // The pause must end the thread within 3 s, with no uncaught exception.
        idle.join(3000);
        assertFalse(idle.isAlive());
        assertEquals(new ArrayList<Throwable>(), crashes);

        controller.resume();
        // A recorder that returns 0 samples on every read, so audio never arrives.
        ShadowAudioRecord.setSourceProvider(rec -> new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] audio, int offset, int n, boolean blocking) {
                return 0; // the recorder gives no data
            }
        });
        a.findViewById(R.id.VoiceControlSurface).performClick();
        Thread listening = voice.rec_thread;
        Thread.sleep(500);
        // The pause must end even this thread, which never gets data.
        controller.pause();
        listening.join(3000);
        assertFalse(listening.isAlive());

        controller.resume();
        // After resuming, a normal word must be heard again, so the pause left the tab able to
        // listen.
        tapAndWaitForToast("home");
        assertEquals("HOME", ShadowToast.getTextOfLatestToast());
    }
}
