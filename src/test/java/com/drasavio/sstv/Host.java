package com.drasavio.sstv;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.AudioTrack;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ListView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;

import java.time.Duration;
import java.util.ArrayDeque;
import java.util.function.BooleanSupplier;

/**
 * Host-side helpers for the tests: what Android's looper, microphone and speaker do on a device.
 */
public class Host {
	public static ActivityController<main> started;
	/** The microphone of the started activity. */
	public static Microphone microphone;

	/** Starts the launcher activity as the launcher does, with a microphone. Stop it with stopMain(). */
	public static main startMain() {
		microphone = new Microphone();
		ShadowAudioRecord.setSource(microphone);
		started = Robolectric.buildActivity(main.class).setup();
		return started.get();
	}

	/** Pauses and ends the started activity, which ends its receive thread. */
	public static void stopMain() {
		if (started != null) {
			settle();
			started.pause();
			sleep(100);
			settle();
			started.stop().destroy();
		}
		started = null;
		ShadowAudioRecord.clearSource();
	}

	/** Runs what is due on the main looper. */
	public static void settle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs what is due, then draws the window as the screen would, and returns the picture. */
	public static Bitmap frame(Activity activity) {
		return frame(activity.getWindow().getDecorView());
	}

	/** Runs what is due, then draws the window of this root view, e.g. a dialog's. */
	public static Bitmap frame(View root) {
		settle();
		Bitmap shot = drawn(root);
		settle();
		return shot;
	}

	/** What the view shows: the view drawn into a picture of its size. */
	public static Bitmap drawn(View view) {
		Bitmap shown = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(shown));
		return shown;
	}

	/**
	 * A finger presses and holds the middle of the view past the long-press timeout, then lets
	 * go. Returns the list of the menu that opens as a popup at the finger.
	 */
	public static ListView longPress(View view) {
		ImageTest.touch(view, MotionEvent.ACTION_DOWN, view.getWidth() / 2, view.getHeight() / 2);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100));
		ImageTest.touch(view, MotionEvent.ACTION_UP, view.getWidth() / 2, view.getHeight() / 2);
		settle();
		View menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		while (!(menu instanceof ListView)) menu = ((ViewGroup) menu).getChildAt(0);
		return (ListView) menu;
	}

	/** Draws frames until the condition holds, for at most the given seconds. */
	public static boolean frameUntil(Activity activity, int seconds, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + seconds * 1000L;
		while (System.currentTimeMillis() < end) {
			frame(activity);
			if (condition.getAsBoolean()) return true;
			Host.sleep(10);
		}
		return false;
	}

	/** Runs what is due, without drawing, until the condition holds, for at most the given seconds. */
	public static boolean settleUntil(int seconds, BooleanSupplier condition) {
		for (int i = 0; i < seconds * 100 && !condition.getAsBoolean(); i++) {
			settle();
			sleep(10);
		}
		return condition.getAsBoolean();
	}

	/** Waits in real time; Robolectric's SystemClock only moves its own clock. */
	public static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	/** A sine tone at 8000 samples a second. */
	public static short[] tone(double freq, int samples, double amplitude) {
		short[] out = new short[samples];
		for (int i = 0; i < samples; i++) out[i] = (short) (amplitude * Math.sin(2 * Math.PI * freq * i / 8000));
		return out;
	}

	/**
	 * The microphone: hands out the queued audio, then silence at 8000 samples a second, as a
	 * recording would.
	 */
	public static class Microphone implements ShadowAudioRecord.AudioRecordSource {
		private final ArrayDeque<Short> queue = new ArrayDeque<>();
		/** The threads that read queued audio. */
		public final java.util.Set<Thread> readers = java.util.concurrent.ConcurrentHashMap.newKeySet();

		public synchronized void feed(short[] samples) {
			for (short s : samples) queue.add(s);
		}

		public synchronized boolean drained() {
			return queue.isEmpty();
		}

		@Override
		public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
			synchronized (this) {
				if (!queue.isEmpty()) {
					readers.add(Thread.currentThread());
					int n = Math.min(size, queue.size());
					for (int i = 0; i < n; i++) data[offset + i] = queue.poll();
					return n;
				}
			}
			for (int i = 0; i < size; i++) data[offset + i] = 0;
			Host.sleep(size / 8);
			return size;
		}
	}

	/**
	 * The speaker: records the 16-bit samples written to any AudioTrack, and the stream of the
	 * last track that played. Robolectric's own shadow drops short writes.
	 */
	@Implements(AudioTrack.class)
	public static class Speaker extends ShadowAudioTrack {
		private static short[] samples = new short[0];
		private static int count;
		public static volatile int stream = -1;
		/** The track written last. */
		public static volatile AudioTrack last;
		@RealObject private AudioTrack track;

		public static synchronized void clear() {
			samples = new short[0];
			count = 0;
			stream = -1;
			last = null;
		}

		public static synchronized short[] recorded() {
			return java.util.Arrays.copyOf(samples, count);
		}

		@Implementation
		protected int native_write_short(short[] data, int offset, int size, int format, boolean blocking) {
			synchronized (Speaker.class) {
				if (count + size > samples.length) samples = java.util.Arrays.copyOf(samples, Math.max(2 * samples.length, count + size));
				System.arraycopy(data, offset, samples, count, size);
				count += size;
				stream = track.getAudioAttributes().getVolumeControlStream();
				last = track;
			}
			return size;
		}
	}
}
