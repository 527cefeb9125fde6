/*
 * Stand-in for the pocketsphinx speech engine's Java bindings (no served package has them):
 * a decoder configuration that keeps what is set on it.
 */
package edu.cmu.pocketsphinx;

import java.util.HashMap;
import java.util.Map;

public class Config {
	private final Map<String, Object> values = new HashMap<String, Object>();

	public void setString(String key, String value) {
		values.put(key, value);
	}

	public void setFloat(String key, double value) {
		values.put(key, value);
	}

	public void setInt(String key, int value) {
		values.put(key, value);
	}

	public void setBoolean(String key, boolean value) {
		values.put(key, value);
	}
}
