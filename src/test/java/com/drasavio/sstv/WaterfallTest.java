package com.drasavio.sstv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The waterfall: the spectrum of the audio, the marker lines and the level LEDs. */
@RunWith(RobolectricTestRunner.class)
public class WaterfallTest {
	private static final int WIDTH = 864, HEIGHT = 200;

	private static Bitmap show(short[] sound) {
		Waterfall waterfall = new Waterfall(RuntimeEnvironment.getApplication());
		waterfall.resume();
		waterfall.surfaceChanged(waterfall.getHolder(), 0, WIDTH, HEIGHT);
		Bitmap picture = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(picture);
		waterfall.draw(canvas);
		waterfall.setSample(sound);
		waterfall.draw(canvas);
		return picture;
	}

	/** Mean x of the white spectrum where it crosses a row that the dashed line leaves out. */
	private static double spectrumCrossing(Bitmap picture) {
		int sum = 0, count = 0;
		for (int x = 0; x < WIDTH * 9 / 10; x++) {
			int c = picture.getPixel(x, 100);
			if (Color.red(c) > 200 && Color.green(c) > 200 && Color.blue(c) > 200) {
				sum += x;
				count++;
			}
		}
		assertTrue(count > 0);
		return (double) sum / count;
	}

	private static int litLeds(Bitmap picture) {
		int lit = 0;
		for (int y = 0; y < HEIGHT; y++) {
			int c = picture.getPixel(WIDTH - 20, y);
			if (c == Color.rgb(0, 255, 0) || c == Color.rgb(255, 0, 0)) lit++;
		}
		return lit;
	}

	@Test
	public void spectrumPeaksOnTheMarkerLinesAndLevelFollowsLoudness() {
		double step = WIDTH / 86.4;
		// the 1200 Hz marker line is yellow, the 1900 Hz one dashed
		Bitmap tone1200 = show(Host.tone(1200, 256, 3000));
		assertEquals(Color.YELLOW, tone1200.getPixel((int) Math.round(23.4 * step), 100));
		assertEquals(23.4 * step, spectrumCrossing(tone1200), step);
		assertEquals(45.8 * step, spectrumCrossing(show(Host.tone(1900, 256, 3000))), step);

		assertTrue(litLeds(show(Host.tone(1900, 256, 30000))) > litLeds(show(Host.tone(1900, 256, 300))));
	}
}
