package com.welvozo.remote.client;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.SeekBar;

/**
 * Settings screen: one slider per sensitivity, each showing its stored value and storing every
 * change under its key in the SETTINGS preferences, which the gyro mouse and the touch pad read on
 * resume.
 */
public class PreferenceActivity extends Activity {
	protected SharedPreferences prefs = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.preferences);
		prefs = getSharedPreferences(Remote.SETTINGS, Context.MODE_PRIVATE);
		bindSeekBar(R.id.gyromouse_seekbar, Remote.GYROMOUSE_SENSITIVITY);
		bindSeekBar(R.id.touchpad_seekbar, Remote.TOUCHPAD_SENSITIVITY);
	}

	protected void bindSeekBar(int id, final String key) {
		SeekBar sb = (SeekBar)findViewById(id);
		sb.setProgress(prefs.getInt(key, 50));
		sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				prefs.edit().putInt(key, progress).commit();
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {}
		});
	}
}
