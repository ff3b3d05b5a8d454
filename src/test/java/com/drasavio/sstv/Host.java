package com.drasavio.sstv;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

/**
 * Host-side helpers for the tests: what Android's looper, microphone and speaker do on a device.
 */
public class Host {
	/** Runs what is due on the main looper. */
	public static void settle() {
		shadowOf(Looper.getMainLooper()).idle();
	}
}
