/*
 * Runs speech recognition on its own thread as a small state machine. start(), stop() and
 * shutdown() post one event into a mailbox guarded by this object's monitor, and run() reads that
 * mailbox on each pass, sleeping while IDLE with nothing posted. START creates an AudioTask on a
 * second thread, which records 8 kHz mono blocks into audioq, and a fresh Decoder from the shared
 * Config. While LISTENING, run() feeds each block to the decoder and watches the partial
 * hypothesis to stop on its own. STOP drains the queue, reports the final hypothesis or an error
 * to the RecognitionListener and returns to IDLE.
 */
package com.welvozo.remote.client;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;

import edu.cmu.pocketsphinx.Config;
import edu.cmu.pocketsphinx.Decoder;
import edu.cmu.pocketsphinx.Hypothesis;
import edu.cmu.pocketsphinx.pocketsphinx;

import java.util.Date;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class RecognizerTask implements Runnable {
	/**
	 * Built once in the constructor and reused by every Decoder that a START creates.
	 */
	Config c;
	Decoder ps;
    AudioTask audio;
    Thread audio_thread;
    /**
     * Shared between the audio thread, which adds blocks, and run(), which removes them; it lives
     * across utterances, so STOP drains it fully before the next START.
     */
    LinkedBlockingQueue<short[]> audioq;
    /**
     * Set at START and reset whenever the partial hypothesis changes, so the timers measure time
     * since START or since the last change.
     */
    Date start_date;
    /**
     * Milliseconds after START, with no words decoded, before listening gives up with onError(-2).
     */
    static final int SPEECH_START_TIMEOUT=4000;
    /**
     * Milliseconds that an unchanged, non-null partial hypothesis may last before listening ends.
     */
    static final int SPEECH_OVER_TIMEOUT=600;
    RecognitionListener rl;
    
    public RecognitionListener getRecognitionListener() {
       return rl;
    }

    public void setRecognitionListener(RecognitionListener rl) {
       this.rl=rl;
    }
    
    public RecognizerTask() {
       String sd_path=Environment.getExternalStorageDirectory().getAbsolutePath();
       pocketsphinx.setLogfile(sd_path+"/Android/data/com.welvozo.remote.client/files/pocketsphinx.log");
       c=new Config();
       c.setString("-hmm", sd_path+"/Android/data/com.welvozo.remote.client/files/hmm/en_US/hub4wsj_sc_8k");
       c.setString("-dict", sd_path+"/Android/data/com.welvozo.remote.client/files/lm/en_US/hub4.5000.dic");
       c.setString("-lm", sd_path+"/Android/data/com.welvozo.remote.client/files/lm/en_US/hub4.5000.lm");
       c.setString("-rawlogdir", sd_path+"/Android/data/com.welvozo.remote.client/files/raw");
       // Must match the 8000 Hz rate that AudioTask records at, since the decoder is given raw
       // samples with no rate attached.
       c.setFloat("-samprate", 8000.0);
       c.setInt("-maxhmmpf", 2000);
       c.setInt("-maxwpf", 10);
       c.setInt("-pl_window", 2);
       c.setBoolean("-backtrace", true);
       c.setBoolean("-bestpath", false);
       audio=null;
       audioq=new LinkedBlockingQueue<short[]>();
       mailbox=Event.NONE;
    }

    enum State {
        IDLE, LISTENING
    };

    enum Event {
        NONE, START, STOP, SHUTDOWN
    };

    /**
     * Holds a single pending event, read and cleared under this object's monitor; a second event
     * posted before run() reads it replaces the first.
     */
    Event mailbox;

    public void run() {
        State state = State.IDLE;
        String partial_hyp = null;
        boolean done=false;

        while(done==false) {
            Event todo = Event.NONE;
            synchronized (this) {
                todo = this.mailbox;
                // Only an idle task blocks; while LISTENING the mailbox is checked without
                // waiting, so audio keeps being decoded.
                if (state == State.IDLE && todo == Event.NONE)
                    try {
                        Log.d(getClass().getName(),"waiting");
                        this.wait();
                        todo = this.mailbox;
                        Log.d(getClass().getName(),"got" + todo);
                    } catch (InterruptedException e) {
                        Log.e(getClass().getName(),"Interrupted waiting for mailbox, shutting down");
                        todo = Event.SHUTDOWN;

                    }
                // Clearing the slot makes each posted event handled once.
                this.mailbox = Event.NONE;
            }
            switch (todo) {
            // While LISTENING, NONE is the normal case on every pass; while IDLE it means wait()
            // returned with nothing posted.
            case NONE:
                if (state == State.IDLE) {
                    Log.e(getClass().getName(),"Received NONE in mailbox when IDLE, threading error?");
                }
                break;
            case START:
                if (state == State.IDLE) {
                    Log.d(getClass().getName(),"START");
                    // 1024 samples at 8000 Hz is 128 ms of audio per block.
                    audio=new AudioTask(audioq, 1024);
                    audio_thread = new Thread(audio);
                    // A new decoder per utterance, so nothing decoded earlier carries over, opened
                    // with startUtt before any block is processed.
                    ps=new Decoder(c);
                    ps.startUtt();
                    audio_thread.start();
                    state = State.LISTENING;
                    // The clock for SPEECH_START_TIMEOUT starts here.
                    start_date=new Date();
                } else {
                    Log.e(getClass().getName(),"Received START in mailbox when LISTENING");
                }
                break;
            case STOP:
                if (state == State.IDLE) {
                    Log.e(getClass().getName(),"Received STOP in mailbox when IDLE");
                } else {
                    Log.d(getClass().getName(),"STOP");
                    assert audio!=null;
                    // Sets the audio thread's flag; join then waits for its current read to return
                    // and the recorder to be released.
                    audio.stop();
                    try {
                        audio_thread.join();
                    } catch (InterruptedException e) {
                        Log.e(getClass().getName(),"Interrupted waiting for audio thread, shutting down");
                        // done ends the loop after this pass; the queued audio is still decoded
                        // and reported below.
                        done = true;
                    }
                    // Decodes every block left after the recorder stopped, so the final hypothesis
                    // covers all recorded audio and the next START begins with an empty queue.
                    while(true) {
                        short[] buf = audioq.poll();
                        if(buf==null) break;
                        Log.d(getClass().getName(),"Reading " + buf.length + " samples from queue");
                        ps.processRaw(buf,buf.length,false,false);
                    }
                    audio=null;
                    audio_thread=null;
                    // Read before endUtt, from all audio processed so far.
                    Hypothesis hyp=ps.getHyp();
                    if(rl!=null) {
                       // No hypothesis object reports onError(-1); a hypothesis whose text is null
                       // reports nothing.
                       if(hyp==null) {
                          Log.d(getClass().getName(),"Recognition failure");
                          rl.onError(-1);
                       } else {
                          if(hyp.getHypstr()!=null) {
                             Bundle b=new Bundle();
                             Log.d(getClass().getName(),"Final hypothesis: " + hyp.getHypstr());
                             b.putString("hyp",hyp.getHypstr());
                             rl.onResults(b);
                          }
                       }
                    }
                    ps.endUtt();
                    state = State.IDLE;
                }
                break;
            case SHUTDOWN:
                Log.d(getClass().getName(),"SHUTDOWN");
                if(audio!=null) {
                    audio.stop();
                    assert(audio_thread!=null);
                    try {
                    	audio_thread.join();
                    } catch (InterruptedException e) {
                    	// Ignored, shutting down anyway
                    }
                }
                // Only an utterance still being listened to is ended; before any START ps is null.
                if (state == State.LISTENING)
                    ps.endUtt();
                audio=null;
                audio_thread=null;
                state = State.IDLE;
                done = true;
                break;
            }
            // Also runs right after an event is handled, including the pass that handled START.
            if (state == State.LISTENING) {
                // Check the timers
                Date end_date = new Date();
                // Time since START, or since the partial hypothesis last changed.
                long speech_empty_dur = end_date.getTime() - start_date.getTime();
                // If speech hasn't started, then recognition failed
                assert audio!=null;
                try {
                    // Waits up to 1 s for the audio thread's next block. With none, for instance
                    // because the recorder gave no data and its thread ended, events are read again.
                    short[] buf = audioq.poll(1000, TimeUnit.MILLISECONDS);
                    if (buf == null)
                        continue;
                    Log.d(getClass().getName(),"Reading " + buf.length + " samples from queue");
                    ps.processRaw(buf,buf.length,false,false);
                    Hypothesis hyp=ps.getHyp();
                    if(hyp!=null) {
                        String hypstr=hyp.getHypstr();
                        Log.d(getClass().getName(),"Partial hypothesis: " + hypstr);
                        Log.d(getClass().getName(),"Previous partial hypothesis: " + partial_hyp);
                        // No words yet; stop() only posts STOP, which is handled on the next pass
                        // of the loop.
                        if (hypstr == null) {
                            if(speech_empty_dur>SPEECH_START_TIMEOUT) {
                                stop();
                                if (rl != null) {
                                    rl.onError(-2);
                                }
                            }
                        } else if (!hypstr.equals(partial_hyp)) {
                            start_date=end_date;
                        } else{
                            // Example: the text becomes TV at 2000 ms and start_date is reset; the
                            // first block read more than 600 ms later with TV still unchanged
                            // posts STOP.
                            if (speech_empty_dur>SPEECH_OVER_TIMEOUT) {
                                stop();
                            }
                        }
                        partial_hyp=hypstr;
                    } else {
                        // A block that yields no hypothesis object at all ends listening.
                        stop();
                    }
                } catch (InterruptedException e) {
                    Log.d(getClass().getName(),"Interrupted in audioq.poll");
                }
            }
        }
    }

    /**
     * notifyAll inside the lock lets the waiting run() proceed only once the lock is released,
     * after mailbox is set, so the order of the two steps here does not matter.
     */
    public void start() {
        Log.d(getClass().getName(),"signalling START");
        synchronized (this) {
            this.notifyAll();
            Log.d(getClass().getName(),"signalled START");
            this.mailbox = Event.START;
        }
    }
    /**
     * Also called from run() itself by the timers; the event is then handled on the next pass.
     */
    public void stop() {
        Log.d(getClass().getName(),"signalling STOP");
        synchronized (this) {
            this.notifyAll();
            Log.d(getClass().getName(),"signalled STOP");
            this.mailbox = Event.STOP;
        }
    }
    /**
     * run() ends its loop on this event, stopping and joining an active recorder first.
     */
    public void shutdown() {
        Log.d(getClass().getName(),"signalling SHUTDOWN");
        synchronized (this) {
            this.notifyAll();
            Log.d(getClass().getName(),"signalled SHUTDOWN");
            this.mailbox = Event.SHUTDOWN;
        }
    }

    /**
     * Records blocks from the default audio source on its own thread and adds each to the queue;
     * each instance records once, as run() releases its AudioRecord.
     */
    class AudioTask implements Runnable {
        LinkedBlockingQueue<short[]> q;
        AudioRecord rec;
        /**
         * Volatile because stop() is called from the recognizer thread while run() reads the flag
         * on the audio thread.
         */
        volatile boolean done;
        int block_size;
        static final int DEFAULT_BLOCK_SIZE = 512;
        
        AudioTask() {
            init(new LinkedBlockingQueue<short[]>(),DEFAULT_BLOCK_SIZE);
        }
        
        AudioTask(LinkedBlockingQueue<short[]> q) {
           init(q,DEFAULT_BLOCK_SIZE);
        }

        AudioTask(LinkedBlockingQueue<short[]> q, int block_size) {
        	init(q,block_size);
        }

        void init(LinkedBlockingQueue<short[]> q, int block_size) {
           done=false;
        	this.q=q;
           this.block_size=block_size;
           // 8192 bytes of buffer hold 4096 16-bit samples, 512 ms at 8000 Hz.
           rec=new AudioRecord(MediaRecorder.AudioSource.DEFAULT, 
                               8000, AudioFormat.CHANNEL_IN_MONO, 
                               AudioFormat.ENCODING_PCM_16BIT, 
                               8192);
        }

        public int getBlockSize() { return block_size; }
        public void setBlockSize(int nshort) { block_size=nshort; }
        public LinkedBlockingQueue<short[]> getQueue() { return q; }
        /**
         * Takes effect once the read in progress returns.
         */
        public void stop() { done=true; }

        public void run() {
            rec.startRecording();
            while(done==false) {
                int nshorts=readBlock();
                // A negative error code or an empty read also ends recording.
                if(nshorts<=0) break;
            }
            rec.stop();
            rec.release();
        }

        int readBlock() {
            // A new array on each call, so blocks already queued are never overwritten by later
            // reads.
            short buf[]=new short[block_size];
            int nshorts;
            nshorts=rec.read(buf,0,buf.length);
            if(nshorts>0) {
               Log.d(getClass().getName(),"Posting " + nshorts + " samples to queue");
               // The queues used here are created without a capacity, so add does not block the
               // recording thread.
               q.add(buf);
            }
            return nshorts;
        }
    }
}
