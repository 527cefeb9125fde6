/*
 * Stand-in for the pocketsphinx speech engine's Java bindings: its module-level functions.
 */
package edu.cmu.pocketsphinx;

public class pocketsphinx {
	private static String logfile;

	public static void setLogfile(String path) {
		logfile = path;
	}
}
