/*
 * Stand-in for the pocketsphinx speech engine's Java bindings: the decoder's best guess so far.
 */
package edu.cmu.pocketsphinx;

public class Hypothesis {
	private final String hypstr;

	Hypothesis(String hypstr) {
		this.hypstr = hypstr;
	}

	/** The words heard, or null while nothing has been heard. */
	public String getHypstr() {
		return hypstr;
	}
}
