/*
 * Turns the phone into an air mouse: gyroscope readings become mouse-move commands, touching the
 * surface presses and releases the mouse button, and three image buttons send key commands, all
 * through the parent activity's sendMsg. The sensor listener is registered in onResume and removed
 * in onPause, so moves are sent only while the fragment is resumed. The surface shows a pressed or
 * unpressed image, scaled to the surface in surfaceChanged, as touch feedback.
 */
package com.welvozo.remote.client;

import android.app.Fragment;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.Toast;

public class GyroMouseFragment extends Fragment implements View.OnClickListener, SurfaceHolder.Callback, View.OnTouchListener, SensorEventListener {
	
	protected static final int BACKGROUND_COLOR = Color.BLACK;
	protected RemoteClientActivity parentActivity = null;
	/**
	 * Multiplier on gyroscope readings; 1.0 until onResume reads the saved sensitivity.
	 */
	protected float mFactor = 1.0f;
	protected SurfaceView sfv = null;
	protected SurfaceHolder sfh = null;
	protected SensorManager mSensorManager = null;
	protected Sensor mSensorGY = null;
	protected Bitmap bmPressed = null;
	protected Bitmap bmUnpressed = null;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_gyromouse, container, false);

		ImageButton ibtn = (ImageButton)rootView.findViewById(R.id.btnBack);
		ibtn.setOnClickListener(this);
		ibtn = (ImageButton)rootView.findViewById(R.id.btnHome);
		ibtn.setOnClickListener(this);
		ibtn = (ImageButton)rootView.findViewById(R.id.btnMenu);
		ibtn.setOnClickListener(this);
		
		sfv = (SurfaceView)rootView.findViewById(R.id.GyroMouseSurface);
		sfh = sfv.getHolder();
		sfh.addCallback(this);
		sfv.setOnTouchListener(this);
		
		parentActivity = (RemoteClientActivity) getActivity();
		// Without a gyroscope the user is only warned; setup continues and getDefaultSensor then
		// yields null.
		if (!parentActivity.getPackageManager().
			hasSystemFeature(PackageManager.FEATURE_SENSOR_GYROSCOPE)) {
			Toast.makeText(parentActivity, R.string.error_gyromouse_cannot_work,
					Toast.LENGTH_LONG).show();
		}
		mSensorManager = (SensorManager)parentActivity.getSystemService(Context.SENSOR_SERVICE);
		mSensorGY = mSensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
		
		return rootView;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Get sensitivity
		int sensitivity = parentActivity.getSharedPreferences(Remote.SETTINGS, Context.MODE_PRIVATE).
									getInt(Remote.GYROMOUSE_SENSITIVITY, 50) + Remote.GYROMOUSE_SENSITIVITY_MIN;
		// Scale sensitivity value to factor
		mFactor = (float)sensitivity/Remote.GYROMOUSE_SENSITIVITY_NORMALFACTOR;
       
       // The saved sensitivity, 50 if none, is offset by the minimum and divided by the normal
       // factor just above, so a stored 0 gives the lowest factor.
       mSensorManager.registerListener(this, mSensorGY, SensorManager.SENSOR_DELAY_GAME);
	}

	@Override
	public void onPause() {
		super.onPause();
		mSensorManager.unregisterListener(this);
	}
	
	@Override
	public void onClick(View v) {
		Log.d("TTTTT", "TTTTT: GyroMouseFragment: CLIENT_SENDKEY:" + v.getTag() + ";");
		// Each button's layout tag is the key sent.
		parentActivity.sendMsg("CLIENT_SENDKEY!" + v.getTag() + "|");
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		// Draw background
		bmUnpressed = prepareBitmap(R.drawable.gyro_unpressed, width, height);
		// Both bitmaps are rebuilt whenever the surface size changes, so they match its width and
		// height; the idle image is drawn at once.
		drawUnpressed();
		bmPressed = prepareBitmap(R.drawable.gyro_pressed, width, height);
	}
	
	@Override
	public void surfaceCreated(SurfaceHolder holder) {}
	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {}
	
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Only down, up and cancel are handled, so moves send nothing; a cancelled touch is released
		// like an up. Returning true consumes the whole gesture.
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				parentActivity.sendMsg("CLIENT_SENDMOUSEPRESS!1,1|");
				drawPressed();
				break;
			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_UP:
                parentActivity.sendMsg("CLIENT_SENDMOUSEPRESS!1,0|");
                drawUnpressed();
				break;
		}
		return true;
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {}

	@Override
	public void onSensorChanged(SensorEvent event) {
        // Each rotation rate in rad/s is negated and multiplied by 50 and the factor, z axis
        // first, x axis second: values[2]=0.2, values[0]=-0.1 and mFactor 1.0 give about
        // "CLIENT_SENDMOUSEMOVE!-10.0,5.0|".
        parentActivity.sendMsg("CLIENT_SENDMOUSEMOVE!"+
        		event.values[2]*(-50.0f)*mFactor + "," +
        		event.values[0]*(-50.0f)*mFactor + "|");
	}
	
	protected Bitmap prepareBitmap(int resid, int width, int height) {
        return Bitmap.createScaledBitmap(BitmapFactory.decodeResource(this.getResources(), resid), width, height, true);
	}
	
	protected void drawPressed() {
		// Drawing is skipped when lockCanvas returns null, as before the surface is ready, or
		// before surfaceChanged has made the bitmap.
		Canvas canvas = sfh.lockCanvas(null);
		if ((null != canvas) && (null != bmPressed)) {
			canvas.drawColor(BACKGROUND_COLOR);
			canvas.drawBitmap(bmPressed, 0, 0, null);
			sfh.unlockCanvasAndPost(canvas);
		}
	}
	
	protected void drawUnpressed() {
		Canvas canvas = sfh.lockCanvas(null);
		if ((null != canvas) && (null != bmUnpressed)) {
			canvas.drawColor(BACKGROUND_COLOR);
			canvas.drawBitmap(bmUnpressed, 0, 0, null);
			sfh.unlockCanvasAndPost(canvas);
		}
	}
}
