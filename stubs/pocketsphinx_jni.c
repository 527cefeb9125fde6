/* Stand-in for the pocketsphinx speech engine native library: empty, so that loadLibrary succeeds; the Java classes in stubs/java/edu/cmu/pocketsphinx do the work. */
