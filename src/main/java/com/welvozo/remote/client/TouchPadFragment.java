/*
 * Turns touches on a surface into remote mouse messages and draws fading circles where the finger
 * went. onTouch sends relative move deltas scaled by a sensitivity factor and a release on lift,
 * while a GestureDetector sends a press on long press or double tap. Every handled touch is
 * appended as a TouchRecord to touchList, which is shared with a TouchPadThread and always
 * accessed under its own lock. The thread is started on touch-down, redraws the surface about
 * every 10 ms while pruning expired records, ends once the list is empty, and is stopped in
 * onPause.
 */
package com.welvozo.remote.client;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.os.Bundle;
import android.os.SystemClock;
import android.os.Vibrator;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import java.util.Iterator;
import java.util.LinkedList;

public class TouchPadFragment extends Fragment implements View.OnClickListener, View.OnTouchListener {
	
	/**
	 * How long, in milliseconds, a record of each type stays drawn; TouchRecord copies the
	 * matching value into keptTime.
	 */
	protected final static int CLICK_KEPT_TIME = 1000;			//msec
	protected final static int DRAG_KEPT_TIME = 2500;			//msec
	
	protected final static int DRAG_TYPE = 0;
	protected final static int CLICK_TYPE = 1;

	/**
	 * The drag dot keeps a fixed radius, while the click ring starts at this size and grows to
	 * twice it as it fades.
	 */
	protected final static int DRAG_CIRCLE_RADIUS = 15;	
	protected final static int CLICK_CIRCLE_RADIUS = 80;
	
    /**
     * Both colours share the same RGB; the edge colour has alpha 0, so the drag gradient fades to
     * fully transparent at its rim.
     */
    protected final static int CIRCLE_MAIN_COLOR = 0xFFA00056;
	protected final static int CIRCLE_EDGE_COLOR = 0x00A00056;
	
	protected final static int VIBRATOR_TIME = 25;
	protected final static int BACKGROUND_COLOR = Color.BLACK;
	
	protected RemoteClientActivity parentActivity = null;
	protected GestureDetector gestureDetector;
    protected Vibrator mVibrator = null;
    protected SurfaceHolder sfh;
    protected SurfaceView sfv;
	/**
	 * Multiplier applied to move deltas, recomputed from the stored sensitivity in every onResume.
	 */
	protected float mFactor = 1;
	/**
	 * Last reported touch position; each ACTION_MOVE sends the difference from it and then
	 * overwrites it.
	 */
	protected float xPrev = 0 ;
	protected float yPrev = 0 ;
	
	/**
	 * Written on the UI thread and read by TouchPadThread, so every access synchronizes on the
	 * list itself. Stays null until onCreateView runs, which addTouchRecord checks for.
	 */
	protected LinkedList<TouchRecord> touchList = null;
	/**
	 * Null before the first touch and after onPause; startTouchRecordThread replaces it once the
	 * previous thread has ended.
	 */
	protected TouchPadThread tpt = null;
	
	public TouchPadFragment() {
		
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_touchpad, container, false);
		
		((ImageButton)rootView.findViewById(R.id.btnBack)).setOnClickListener(this);
		((ImageButton)rootView.findViewById(R.id.btnHome)).setOnClickListener(this);
		((ImageButton)rootView.findViewById(R.id.btnMenu)).setOnClickListener(this);
		parentActivity = (RemoteClientActivity)getActivity();
		mVibrator = (Vibrator)parentActivity.getSystemService(Context.VIBRATOR_SERVICE);

		sfv = (SurfaceView)rootView.findViewById(R.id.TouchPadSurface);
		sfh = sfv.getHolder();
		sfv.setOnTouchListener(this);
		// Long press and double tap both vibrate, send a press message and leave an expanding
		// ring; the matching release is sent from ACTION_UP in onTouch.
		gestureDetector = new GestureDetector(parentActivity, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public void onLongPress(MotionEvent e) {
                mVibrator.vibrate(VIBRATOR_TIME);
                parentActivity.sendMsg("CLIENT_SENDMOUSEPRESS!1,1|");
                addTouchRecord(e.getX(), e.getY(), CLICK_TYPE);
            }
			public boolean onDoubleTap(MotionEvent e) {
				mVibrator.vibrate(VIBRATOR_TIME);
				parentActivity.sendMsg("CLIENT_SENDMOUSEPRESS!1,1|");
				addTouchRecord(e.getX(), e.getY(), CLICK_TYPE);
				return true;
            }
		});
		
		touchList = new LinkedList<TouchRecord>();
		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
		// The factor is (stored value + TOUCHPAD_SENSITIVITY_MIN) /
		// TOUCHPAD_SENSITIVITY_NORMALFACTOR, with 50 used as the stored value when no preference
		// has been saved.
		SharedPreferences prefs =  parentActivity.getSharedPreferences(Remote.SETTINGS, Activity.MODE_PRIVATE);
        int sensitivity = prefs.getInt(Remote.TOUCHPAD_SENSITIVITY, 50);
        sensitivity += Remote.TOUCHPAD_SENSITIVITY_MIN;
        mFactor = (float) sensitivity / Remote.TOUCHPAD_SENSITIVITY_NORMALFACTOR;
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Stopping here keeps the thread from drawing into a paused surface; the next ACTION_DOWN
		// starts a new one.
		if (tpt != null) {
			tpt.stopLoop();
			tpt = null;
		}
	}
	
	@Override
	public void onClick(View v) {
		// The tapped button's tag is sent as the key name.
		Log.d("TTTTT", "TTTTT: TouchPadFragment: CLIENT_SENDKEY:" + v.getTag() + ";");
		parentActivity.sendMsg("CLIENT_SENDKEY!" + v.getTag() + "|");
	}
	
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				xPrev=event.getX();
				yPrev=event.getY();
				startTouchRecordThread();
				addTouchRecord(event.getX(), event.getY(), DRAG_TYPE);
				break;
			case MotionEvent.ACTION_UP:
				parentActivity.sendMsg("CLIENT_SENDMOUSEPRESS!1,0|");
				break;
			case MotionEvent.ACTION_MOVE:
				// Example: with mFactor 1, a move of 10 px right and none vertically sends
				// "CLIENT_SENDMOUSEMOVE!20.0,0.0|", because the float deltas are doubled and
				// printed with a decimal part.
				parentActivity.sendMsg("CLIENT_SENDMOUSEMOVE!" + (event.getX()-xPrev)*2*mFactor + "," + (event.getY()-yPrev)*2*mFactor + "|");
				xPrev=event.getX();
				yPrev=event.getY();
				addTouchRecord(event.getX(), event.getY(), DRAG_TYPE);
				break;
		}
		// The detector sees every event after the switch has handled it; returning true keeps the
		// whole gesture stream coming to this listener.
		gestureDetector.onTouchEvent(event);
		return true;
	}
	
	/**
	 * A thread ends by itself once the list empties, so a dead one is replaced here and a live one
	 * is reused.
	 */
	protected void startTouchRecordThread() {
		if (tpt == null) {
			tpt = new TouchPadThread();
			tpt.start();
		} else {
			if (!tpt.isAlive()) {
				tpt = new TouchPadThread();
				tpt.start();
			} else {
				//is running. don't have to do anything
			}
		}
	}
	
	protected void addTouchRecord(float x, float y, int type) {
		if (touchList != null) {
			synchronized (touchList) {
				// Timestamps come from uptimeMillis, the same clock TouchPadThread uses to judge
				// expiry.
				touchList.addLast(new TouchRecord(SystemClock.uptimeMillis(), x, y, type));
			}
		}
	}
	
	protected void drawTouchRecord(Canvas canvas, TouchRecord node, long currentTime) {
		if (canvas == null)
			return;
		// The factor is 1 when the record is new and falls linearly to 0 at its kept time; records
		// at 0 are skipped.
		float timeFactor = node.getTimeFactor(currentTime);
		
		if (timeFactor <= 0) {
			//do nothing
			return;
		} else {
			switch(node.type) {
			case DRAG_TYPE:
				float x = node.x;
				float y = node.y;
				float radius = DRAG_CIRCLE_RADIUS;
				
				// Example: at timeFactor 0.5 the centre alpha is (int)(255 * 0.5) = 127 and the
				// ring alpha is (int)(255 * 0.75 * 0.5) = 95. Each alpha is shifted into the top
				// byte and joined with the main RGB.
				int ac = (int)(Color.alpha(CIRCLE_MAIN_COLOR) * timeFactor);
				int af = (int)(Color.alpha(CIRCLE_MAIN_COLOR) * 0.75 * timeFactor);
				int circle_center_color = (ac << 24) + (CIRCLE_MAIN_COLOR & 0x00FFFFFF);
				int circle_half_color = (af << 24) + (CIRCLE_MAIN_COLOR & 0x00FFFFFF);
				
				Paint paint = new Paint();
				paint.setAntiAlias(true);
				
				// Solid centre colour out to half the radius, then a step down to 75% of that
				// alpha, fading to transparent at the edge.
				int[] colors = new int[]{circle_center_color, circle_center_color, circle_half_color, CIRCLE_EDGE_COLOR};
				float[] positions = new float[]{0, 0.5f, 0.5f, 1};
				paint.setShader(new RadialGradient(x, y, radius, colors, positions, Shader.TileMode.CLAMP));
				canvas.drawCircle(x, y, radius, paint);
				break;
			case CLICK_TYPE:
				x = node.x;
				y = node.y;
				// Example: timeFactor 1 gives radius 80, timeFactor 0.5 gives 120, and the ring
				// nears 160 just before it expires.
				radius = CLICK_CIRCLE_RADIUS * (2 - timeFactor);
				
				int a = (int)(Color.alpha(CIRCLE_MAIN_COLOR) * timeFactor);
				int circle_color = (a << 24) + (CIRCLE_MAIN_COLOR & 0x00FFFFFF);
				
				paint = new Paint();
				paint.setAntiAlias(true);
				
				paint.setStyle(Paint.Style.STROKE);
				paint.setStrokeWidth(5);
				paint.setColor(circle_color);
				canvas.drawCircle(x, y, radius, paint);
				break;
			}
		}
	}
	
	/**
	 * One drawn touch: position, creation time and type, with its lifetime chosen from the type in
	 * the constructor. Only DRAG_TYPE and CLICK_TYPE set keptTime.
	 */
	public class TouchRecord {
		protected long touchTime = 0;
		protected float x = 0;
		protected float y = 0;
		protected int type = DRAG_TYPE;
		protected int keptTime = 0;
		
		public TouchRecord(long t, float f_x, float f_y, int f_type) {
			touchTime = t;
			x = f_x;
			y = f_y;
			type = f_type;
			switch (type) {
			case DRAG_TYPE:
				keptTime = DRAG_KEPT_TIME;
				break;
			case CLICK_TYPE:
				keptTime = CLICK_KEPT_TIME;
				break;
			}
		}
		
		public float getTimeFactor(long currentTime) {
			// Example: keptTime 1000 and 250 ms elapsed give elapsed 0.25 and a factor of 0.75;
			// past keptTime the result is clamped to 0.
			float elapsed = (float)(currentTime - touchTime) / keptTime;
			return Math.max(1 - elapsed, 0);
		}
		
		public boolean isExpired(long currentTime) {
			// Matches getTimeFactor reaching 0, so an expired record would draw nothing anyway.
			if (currentTime - touchTime >= keptTime)
				return true;
			return false;
		}
		
	}
	
	public class TouchPadThread extends LoopThread {
		public void run() {
	    	// Runs until stopLoop is called from onPause or the list is found empty.
	    	while(this.isLoop()) {
	    		// The lock is held through pruning and drawing, so addTouchRecord on the UI thread
	    		// waits for a frame to finish; it is released before the sleep.
	    		synchronized(touchList) {
	    			long currentTime;
	    			if (touchList.size() > 0 ) {
	    				Log.d("TTTTT", "TTTTT: touchList.size(): " + touchList.size());
	    				currentTime = SystemClock.uptimeMillis();
	    				TouchRecord node;
	    				// Pruning stops at the first live record. A click record (1 s) added after
	    				// a drag record (2.5 s) can expire first and stay in the list until the
	    				// records ahead of it go, but drawTouchRecord skips it.
	    				while((node = touchList.peekFirst()) != null) {
	    					if (node.isExpired(currentTime)) {
	    						touchList.removeFirst();
	    					} else {
	    						break;
	    					}
	    				}
	    			} else {
	    				//touchList is empty
	    				break;
	    			}
	    		
	    			// When the last records have just been pruned, this frame draws only the
	    			// background and clears the pad; the next pass then exits. A null canvas, for
	    			// example when the surface is not ready, skips the frame.
	    			Canvas canvas = sfh.lockCanvas(null);
	    			if (canvas != null) {
	    				canvas.drawColor(BACKGROUND_COLOR);
	    				for (TouchRecord t : touchList) {
		    				drawTouchRecord(canvas, t, currentTime);
		    			}
	    				sfh.unlockCanvasAndPost(canvas);
	    			}
	    		}
				try {
					// About 10 ms between frames, taken outside the lock so touches can be added
					// meanwhile.
					Thread.sleep(10);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
	    	}
	    	Log.d("TTTTT", "TTTTT: Thread is over!!");
		}
	}
}
