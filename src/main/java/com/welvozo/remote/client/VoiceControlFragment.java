/*
 * Drives a microphone screen that turns spoken words into remote voice commands using a native
 * pocketsphinx recognizer. On view creation it copies the acoustic and language model files from
 * assets into the app's external files directory. onResume starts a RecognizerTask on its own
 * thread with this fragment as listener, and taps on the surface toggle listening while swapping a
 * standby and a speaking bitmap. Results and errors are posted to the surface's thread, where the
 * hypothesis is matched case-insensitively against Remote.VOICECMDLIST and sent. onPause shuts the
 * recognizer down and deletes the raw recordings and the recognizer log.
 */
package com.welvozo.remote.client;

import android.app.Fragment;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class VoiceControlFragment extends Fragment implements SurfaceHolder.Callback, View.OnClickListener, RecognitionListener {
	static {
        // Runs once when the class is first used; if the native library cannot be loaded, an
        // UnsatisfiedLinkError is thrown.
        System.loadLibrary("pocketsphinx_jni");
    }
	
	protected final static int BACKGROUND_COLOR = Color.BLACK;
	
	protected RemoteClientActivity parentActivity = null;
	protected SurfaceHolder sfh = null;
	protected SurfaceView sfv;
	/**
	 * True between rec.start() and the matching stop, result or error; onClick and onPause use it
	 * to decide whether to stop.
	 */
	protected boolean listening = false;
	protected Bitmap bmSpeaking = null;
	protected Bitmap bmStandBy = null;
	protected RecognizerTask rec;
	protected Thread rec_thread;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_voicecontrol, container, false);

		parentActivity = (RemoteClientActivity)getActivity();
		
		sfv = (SurfaceView)rootView.findViewById(R.id.VoiceControlSurface);
		sfh = sfv.getHolder();
		sfh.addCallback(this);
		sfv.setOnClickListener(this);
		
		listening = false;
		// Runs on every view creation; unpackAssetFile skips files already present with the same
		// size.
		acousticModelInit();
		
		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
		//initialize the voice recognition thread
		rec = new RecognizerTask();
        rec_thread = new Thread(rec);
        // The listener is attached before the thread starts, so the recognizer has a listener from
        // its first run.
        rec.setRecognitionListener(this);
        rec_thread.start();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Listening is stopped, then the recognizer thread started in onResume is shut down; a
		// result still pending is dropped, and onResume starts a fresh recognizer.
		if (listening)
			rec.stop();
		rec.shutdown();
		listening = false;

		File rawDir = new File(parentActivity.getExternalFilesDir(null), "raw");
		// list() returns null if the raw directory is missing or unreadable; nothing is deleted then.
		String rawFiles[] = rawDir .list();
		for (int i = 0; rawFiles != null && i < rawFiles.length; i++) { 
			    File file = new File(rawDir, rawFiles[i]);
			    file.delete();
		}
		
		// The recognizer log is removed along with the recordings on every pause.
		File logFile = new File(parentActivity.getExternalFilesDir(null), "pocketsphinx.log");
		logFile.delete();
		
	}
	
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		// Both sizes derive from the width, so the images are square and half as wide as the
		// surface; surfaceChanged recreates them on each size change.
		int w = width/2;
		int h = width/2;
		// Standby is drawn as soon as its bitmap exists, before the speaking bitmap is made.
		bmStandBy = prepareBitmap(R.drawable.mic_standby, w, h); 
		drawStandBy();
		bmSpeaking = prepareBitmap(R.drawable.mic_speaking, w, h); 
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
	}

	@Override
	public void onClick(View v) {
		if (listening == false) {
			drawSpeaking();
			listening = true;
			rec.start();
		} else {
			drawStandBy();
			listening = false;
			rec.stop();
		}
	}
	
	/**
     * Handles a recognition result on the UI thread.
     * @param b a Bundle containing the hypothesis.
     */
	public void onResults(Bundle b) {
		// The hypothesis is read here and captured by the posted Runnable.
		String hyp = b.getString("hyp");
		sfv.post(new Runnable() {
	         public void run() { 
	        	drawStandBy();
				listening = false;
	        	// An index of -1 shows the unknown-command toast; otherwise the matched list entry
	        	// is shown and sent as "CLIENT_SENDVOICECMD!<command>|".
	        	int cmdIndex = getVoiceCmdIndex(hyp);
	    		if (cmdIndex < 0) {
	    			Toast.makeText(parentActivity, R.string.error_unknown_command, Toast.LENGTH_LONG).show();
	    		} else {
	    			Toast.makeText(parentActivity, Remote.VOICECMDLIST[cmdIndex], Toast.LENGTH_LONG).show();
	    			parentActivity.sendMsg("CLIENT_SENDVOICECMD!" + Remote.VOICECMDLIST[cmdIndex] + "|");
	    		}
	         } 
	     }); 
	}
	
    public void onError(int err) {
    	sfv.post(new Runnable() {
	         public void run() { 
	        	 drawStandBy();
	        	 listening = false;
	        	 // Only -1 and -2 show a message; any other code just resets the image and the
	        	 // listening flag.
	        	 switch (err) {
		          	case -1:
		          		Toast.makeText(parentActivity, R.string.error_recognition_failure, Toast.LENGTH_LONG).show();
		          		break;
		          	case -2:
		          		Toast.makeText(parentActivity, R.string.error_recognition_timeout, Toast.LENGTH_LONG).show();
		          		break;
	        	 }
	         } 
	     }); 
	}
	
	protected Bitmap prepareBitmap(int resid, int width, int height) {
		// The resource is decoded at full size, then scaled with filtering to the requested size.
		return Bitmap.createScaledBitmap(BitmapFactory.decodeResource(this.getResources(), resid), width, height, true);
	}
	
	protected void acousticModelInit () {
    	// The directories are created first because FileOutputStream does not create missing
    	// parent folders.
    	new File(parentActivity.getExternalFilesDir(null), "hmm/en_US/hub4wsj_sc_8k").mkdirs();
    	new File(parentActivity.getExternalFilesDir(null), "lm/en_US").mkdirs();
    	new File(parentActivity.getExternalFilesDir(null), "raw").mkdirs();
        unpackAssetFile("hmm/en_US/hub4wsj_sc_8k/feat.params");
        unpackAssetFile("hmm/en_US/hub4wsj_sc_8k/mdef");
        unpackAssetFile("hmm/en_US/hub4wsj_sc_8k/means");
        unpackAssetFile("hmm/en_US/hub4wsj_sc_8k/noisedict");
        unpackAssetFile("hmm/en_US/hub4wsj_sc_8k/sendump");
        unpackAssetFile("hmm/en_US/hub4wsj_sc_8k/transition_matrices");
        unpackAssetFile("hmm/en_US/hub4wsj_sc_8k/variances");
        unpackAssetFile("lm/en_US/hub4.5000.dic");
        unpackAssetFile("lm/en_US/hub4.5000.lm");
	}
    
    /**
     * Copies an asset into the external files directory unless a file
     * of the same size is already there.
     * 
     * @param filename the path to the asset, relative to assets/.
     */
    protected void unpackAssetFile(String filename) {
        OutputStream out;
        InputStream in;
        byte[] buf;
        File outFile;
        
        try {
            in = parentActivity.getAssets().open(filename);
            // available() is taken as the asset's size; if a file of that length already exists it
            // is not rewritten.
            long filesize = in.available();
            outFile = new File(parentActivity.getExternalFilesDir(null), filename);
            if (!outFile.exists() || outFile.length() != filesize) {
        		out = new FileOutputStream(outFile);
                buf = new byte[1024*1024]; // 1MB read buffer
        		int len;
    	        while ((len = in.read(buf)) > 0)
    	            out.write(buf, 0, len);
    
    	        out.flush();
    	        out.close();
            }
            in.close();
        } catch(IOException e) {
        	 e.printStackTrace();
        }
    }
	
	/**
	 * Returns the first entry equal to the hypothesis ignoring case, or -1 when none matches.
	 */
	protected int getVoiceCmdIndex(String voiceCmd) {
		int i;

		for (i = 0; i < Remote.VOICECMDLIST.length; i++) {
			if (voiceCmd.toLowerCase().equals(Remote.VOICECMDLIST[i].toLowerCase()))
				return i;
		}
		
		return -1;
	}
	
	protected void drawSpeaking() {
		Canvas canvas = sfh.lockCanvas(null);
		if (canvas == null || bmSpeaking == null) //check if canvas and bitmap is valid
			return;
		
		// Centres the bitmap: a 1080-wide surface with a 540-wide bitmap gives x = 270.
		int x = (sfv.getMeasuredWidth() - bmSpeaking.getWidth())/2;
		int y = (sfv.getMeasuredHeight() - bmSpeaking.getHeight())/2;
		
		canvas.drawColor(BACKGROUND_COLOR);
		canvas.drawBitmap(bmSpeaking, x, y, null);
        sfh.unlockCanvasAndPost(canvas);
	}
	
	protected void drawStandBy() {
		Canvas canvas = sfh.lockCanvas(null);
		if (canvas == null || bmStandBy == null) //check if canvas and bitmap is valid
			return;
		
		// Same centring as drawSpeaking, applied to the standby bitmap.
		int x = (sfv.getMeasuredWidth() - bmStandBy.getWidth())/2;
		int y = (sfv.getMeasuredHeight() - bmStandBy.getHeight())/2;
		
		canvas.drawColor(BACKGROUND_COLOR);
		canvas.drawBitmap(bmStandBy, x, y, null);
        sfh.unlockCanvasAndPost(canvas);
	}
}
