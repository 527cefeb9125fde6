/*
 * Callback pair delivering recognition results as a Bundle, or an integer error code.
 */
package com.welvozo.remote.client;

import android.os.Bundle;

public interface RecognitionListener
{
	public abstract void onResults(Bundle results);
	public abstract void onError(int error);
}
