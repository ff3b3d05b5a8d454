/*
 * Tests receiving under Robolectric, both end to end and in parts. transmit runs the app's own
 * Transmit on a picture and returns what Host.Speaker recorded. After Host.startMain, that audio
 * is fed to Host.Microphone, and main is drawn until the mode label appears and, where history
 * saving is on, a PNG in sstv; the colours are then checked. Other tests drive VIS with a
 * synthesized header, RXDisplay with flat samples, syncFilter with repeated pulses, and main with
 * a microphone whose reads fail.
 */
package com.drasavio.sstv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.media.AudioRecord;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;

import java.io.File;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Receiving: microphone -> VIS and sync -> mode label -> RXDisplay -> saved PNG. */
@RunWith(RobolectricTestRunner.class)
public class ReceiveTest {
	/**
	 * Red covers rows 0 to 127 and blue rows 128 to 255. assertRedOverBlue samples at a quarter
	 * and three quarters of the height, rows 64 and 192 here, well away from the seam.
	 */
	static Bitmap redOverBlue() {
		Bitmap b = Bitmap.createBitmap(320, 256, Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(b);
		c.drawColor(Color.BLUE);
		c.clipRect(0, 0, 320, 128);
		c.drawColor(Color.RED);
		return b;
	}

	/** The app's own transmitter output for the picture in the given mode. */
	static short[] transmit(Bitmap picture, int mode) throws Exception {
		// Speaker is cleared first so that recorded returns this transmission alone. The latch
		// opens on ontransmitfinished, and the 300 ms real-time wait comes before recorded copies
		// what was written.
		final CountDownLatch done = new CountDownLatch(1);
		Transmit t = new Transmit();
		t.setOnTransmitListener(new Transmit.TransmitListener() {
			public void onLineChanged(Transmit t, int value) {}
			public void ontransmitfinished() { done.countDown(); }
		});
		Host.Speaker.clear();
		t.start(picture, mode, false);
		assertTrue(done.await(60, TimeUnit.SECONDS));
		Host.sleep(300);
		return Host.Speaker.recorded();
	}

	private static File[] received() {
		// Only PNGs directly in sstv count. listFiles gives null when the folder does not exist,
		// and that becomes an empty array.
		File[] pngs = new File(Environment.getExternalStorageDirectory(), "sstv").listFiles((d, n) -> n.endsWith(".png"));
		return pngs == null ? new File[0] : pngs;
	}

	private static String label(main activity) {
		return ((TextView) activity.findViewById(R.id.textView1)).getText().toString();
	}

	private static void assertRedOverBlue(Bitmap picture) {
		int top = picture.getPixel(picture.getWidth() / 2, picture.getHeight() / 4);
		int bottom = picture.getPixel(picture.getWidth() / 2, picture.getHeight() * 3 / 4);
		assertTrue(Integer.toHexString(top), Color.red(top) > 180 && Color.blue(top) < 80);
		assertTrue(Integer.toHexString(bottom), Color.blue(bottom) > 180 && Color.red(bottom) < 80);
	}

	@After
	public void stop() {
		Host.stopMain();
	}

	@Test
	public void receivesScottie1AndSavesIt() throws Exception {
		short[] audio = transmit(redOverBlue(), 0);
		final main activity = Host.startMain();
		// receive pressed again while receiving: still one receive thread
		activity.findViewById(R.id.receivebutton).performClick();
		final Host.Microphone mic = Host.microphone;
		// 4000 zero samples, half a second at 8000 a second, come before the picture's audio.
		mic.feed(new short[4000]);
		mic.feed(audio);

		// Mode 0 must show as Scottie 1 within 60 seconds of frames; the saved file then gets up
		// to 120 more.
		assertTrue(Host.frameUntil(activity, 60, () -> label(activity).equals("Mode: Scottie 1")));
		assertTrue(Host.frameUntil(activity, 120, () -> received().length > 0));
		assertRedOverBlue(Host.drawn(activity.findViewById(R.id.SSTVDisplay)));
		assertRedOverBlue(BitmapFactory.decodeFile(received()[0].getPath()));
		// readers holds each thread that got queued audio, so a single entry is what shows the
		// extra click started no second reader.
		assertEquals(1, mic.readers.size());
	}

	@Test
	public void martinColourOrderAndNoFileWithHistorySaveOff() throws Exception {
		// With HISTORYSAVE off, the picture must still be shown but no PNG written; mode 4 must
		// show as Martin 2.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("HISTORYSAVE", false).commit();
		short[] audio = transmit(redOverBlue(), 4);
		final main activity = Host.startMain();
		final Host.Microphone mic = Host.microphone;
		mic.feed(audio);

		assertTrue(Host.frameUntil(activity, 60, () -> label(activity).equals("Mode: Martin 2")));
		// when the picture is complete the receiver looks for the next one
		assertTrue(Host.frameUntil(activity, 120, () -> mic.drained() && label(activity).equals("detecting mode")));
		assertRedOverBlue(Host.drawn(activity.findViewById(R.id.SSTVDisplay)));
		assertEquals(0, received().length);
	}

	@Test
	public void noiseIsNoPicture() {
		// Two seconds of Gaussian noise with standard deviation 5000; seed 1 makes every run feed
		// the same samples.
		short[] noise = new short[16000];
		Random random = new Random(1);
		for (int i = 0; i < noise.length; i++) noise[i] = (short) (random.nextGaussian() * 5000);
		final main activity = Host.startMain();
		final Host.Microphone mic = Host.microphone;
		mic.feed(noise);

		assertTrue(Host.frameUntil(activity, 30, mic::drained));
		// One more second of frames after the queue drains gives the receiver time to act on the
		// last samples before the label is read.
		Host.frameUntil(activity, 1, () -> false);
		assertEquals("detecting mode", label(activity));
		assertEquals(0, received().length);
	}

	/** Phase-continuous tones given as frequency, milliseconds, frequency, milliseconds... */
	private static short[] tones(double... freqAndMs) {
		// Each segment lasts ms * 8 samples at 8000 a second, cut to an int; for example, 419.22
		// ms gives 3353. Both loops cut the same way, so k ends exactly at total.
		int total = 0;
		for (int i = 1; i < freqAndMs.length; i += 2) total += (int) (freqAndMs[i] * 8);
		short[] out = new short[total];
		// The phase carries over between segments, so the wave has no jump where the frequency
		// changes.
		double phase = 0;
		int k = 0;
		for (int i = 0; i < freqAndMs.length; i += 2) {
			for (int n = 0; n < (int) (freqAndMs[i + 1] * 8); n++) {
				phase += 2 * Math.PI * freqAndMs[i] / 8000;
				out[k++] = (short) (20000 * Math.sin(phase));
			}
		}
		return out;
	}

	/**
	 * The given tones, then the VIS header: leader, break, leader, start bit, seven bits (1100 Hz
	 * one, 1300 Hz zero), parity, stop bit.
	 */
	private static int decodeVis(int code, int parity, double... before) {
		// The header adds 14 frequency and duration pairs after the given tones. Four are leader,
		// break, leader and start bit, eight carry the bits, and the last two are the 1200 Hz stop
		// bit and 100 ms of 1500 Hz.
		int b = before.length;
		double[] header = java.util.Arrays.copyOf(before, b + 2 * 14);
		double[] start = { 1900, 300, 1200, 10, 1900, 300, 1200, 30 };
		System.arraycopy(start, 0, header, b, 8);
		for (int bit = 0; bit < 8; bit++) {
			// Bits go least significant first, and bit 7 is the given parity. For example, 0x3C
			// sends 0,0,1,1,1,1,0: four ones, so parity 0 keeps the count even.
			int value = bit < 7 ? (code >> bit) & 1 : parity;
			header[b + 8 + 2 * bit] = value == 1 ? 1100 : 1300;
			header[b + 9 + 2 * bit] = 30;
		}
		header[b + 24] = 1200;
		header[b + 25] = 30;
		header[b + 26] = 1500;
		header[b + 27] = 100;
		VIS vis = new VIS();
		int mode = -1;
		// mode keeps the last value other than -1 that process returned, so a decode anywhere in
		// the stream counts.
		for (short sample : tones(header)) {
			int m = vis.process(sample);
			if (m != -1) mode = m;
		}
		vis.close();
		return mode;
	}

	@Test
	public void visNeedsEvenParity() {
		// 0x2C has three ones and needs parity 1; each code with the wrong parity must give -1.
		assertEquals(0, decodeVis(0x3C, 0));
		assertEquals(3, decodeVis(0x2C, 1));
		assertEquals(-1, decodeVis(0x3C, 1));
		assertEquals(-1, decodeVis(0x2C, 0));
		// a header cut off after its first bit, a one, then a whole one
		assertEquals(0, decodeVis(0x3C, 0, 1200, 30, 1900, 300, 1200, 30, 1100, 30));
	}

	@Test
	public void scottieDxWaitsForAllThreeColourPlanes() {
		// The display is measured and laid out at 320x256 by hand, since it is in no window, and
		// set to mode 2.
		RXDisplay display = new RXDisplay(RuntimeEnvironment.getApplication());
		display.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(256, View.MeasureSpec.EXACTLY));
		display.layout(0, 0, 320, 256);
		display.setMode(2);
		short[] grey = new short[256];
		java.util.Arrays.fill(grey, (short) 200);
		// 4096 samples hold the red and green planes of a line, not yet its blue one
		for (int i = 0; i < 16; i++) display.setSamples(grey);
		// The first check only asks that red and blue agree after 4096 samples; the second needs
		// blue at the sample value 200 once 8192 are in.
		int first = Host.drawn(display).getPixel(0, 0);
		assertEquals(Integer.toHexString(first), Color.red(first), Color.blue(first));
		for (int i = 0; i < 16; i++) display.setSamples(grey);
		assertEquals(200, Color.blue(Host.drawn(display).getPixel(0, 0)));
	}

	@Test
	public void aMicrophoneThatFailsIsReadAtTheAudioPace() {
		Host.startMain();
		final int[] reads = { 0 };
		// The failing source replaces the one startMain set, and every read returns
		// ERROR_INVALID_OPERATION at once.
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
				reads[0]++;
				return AudioRecord.ERROR_INVALID_OPERATION;
			}
		});
		// At the pace of audio, one second allows about 31 reads of 256 samples. The limit of 60
		// leaves slack, while a loop that retried at once would read far more often.
		Host.sleep(1000);
		// 256 samples are 32 ms of audio
		assertTrue(String.valueOf(reads[0]), reads[0] < 60);
	}

	@Test
	public void syncFilterNeedsFiveMatchingSpacings() {
		// Each line is 9 ms of 1200 Hz then 419.22 ms of 1900 Hz, 3425 samples. The mode is read
		// after each of seven lines, and only the sixth read gives 0; the seventh gives -1 again.
		syncFilter sf = new syncFilter(0, 8000);
		short[] line = tones(1200, 9, 1900, 419.22);
		int[] modes = new int[7];
		for (int pulse = 0; pulse < 7; pulse++) {
			for (short sample : line) sf.filter(sample);
			modes[pulse] = sf.getMode();
		}
		// the spacing is measured when the next pulse starts: five spacings need six pulses
		assertEquals("[-1, -1, -1, -1, -1, 0, -1]", java.util.Arrays.toString(modes));
	}
}
