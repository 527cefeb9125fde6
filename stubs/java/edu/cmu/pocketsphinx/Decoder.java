/*
 * Stand-in for the pocketsphinx speech engine's Java bindings, a plain stand-in for a speech
 * engine. It hears words in one plain way: each non-zero 16-bit sample is the character code of
 * the next character spoken, and 0 is silence. The hypothesis of an utterance is every character
 * heard since startUtt(); its text is null while none has been heard.
 */
package edu.cmu.pocketsphinx;

public class Decoder {
	private final Config config;
	private final StringBuilder heard = new StringBuilder();

	public Decoder(Config config) {
		this.config = config;
	}

	public void startUtt() {
		heard.setLength(0);
	}

	public int processRaw(short[] data, long count, boolean noSearch, boolean fullUtt) {
		for (int i = 0; i < count && i < data.length; i++) {
			if (data[i] != 0) {
				heard.append((char) data[i]);
			}
		}
		return (int) count;
	}

	public Hypothesis getHyp() {
		return new Hypothesis(heard.length() == 0 ? null : heard.toString());
	}

	public void endUtt() {
	}
}
