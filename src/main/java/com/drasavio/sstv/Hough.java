/*
 * Finds the strongest straight line through rising edges in a stream of samples laid out in rows
 * of width samples, using a Hough vote over angles 0 to 178 degrees. add is fed 256-sample blocks
 * in order; calculate turns the winning angle and distance into a corrected sample rate and an
 * offset.
 */
package com.drasavio.sstv;

public class Hough {
	private int[][] mBuffer;
	private int mWidthInt = 0;
	private double mWidth = 0;
	private int mLast = 0;
	private int mSampleRate = 0;

	private int mBufferSize = 0;
	private int mCounter = 0;

	Hough(int samplerate, double width) {
		reset(samplerate, width);
	}

	public void recycle() {
		mBuffer = null;
		System.gc();
	}

	private void reset(int samplerate, double width) {
		mSampleRate = samplerate;
		mWidth = width;
		mWidthInt = (int) Math.round(width);
		// Distances are shifted by mWidthInt so negative ones fit in a table of 1.2 × width rows.
		mBufferSize = (int) (mWidthInt * 1.2F);
		mBuffer = null;
		mBuffer = new int[mBufferSize + 1][180];
		mCounter = 0;
		for (int a = 0; a < mBufferSize; a++) {
			for (int b = 0; b < 179; b++) {
				mBuffer[a][b] = 0;
			}
		}
	}

	public void add(short[] buffer) {
		// A rising edge is a 255 right after a 0; mLast carries that state across blocks.
		for (int a = 0; a < 256; a++) {
			// rising edge: vote for every line angle through this point
			if (buffer[a] == 255 && mLast == 0) {
				// Row h and column w of the sample: width 100 and position 250 give h 2, w 50.
				int w = (int) Math.round((((mCounter + a) / mWidth) - (int) ((mCounter + a) / mWidth))
						* mWidth);
				int h = (int) ((mCounter + a) / mWidth);
				for (int t = 0; t < 179; t++) {
					int d = (int) Math.round(-1.0F * w * Math.sin(Math.toRadians(t))
							+ h * Math.cos(Math.toRadians(t))) + mWidthInt;
					if (d > 0 && d < mBufferSize) {
						mBuffer[d][t]++;
					}
				}

			}
			mLast = buffer[a];
		}
		mCounter += 256;
	}

	public double[] calculate() {
		int max = 0;
		int maxDistance = 0;
		int maxAngle = 0;
		double[] ret = new double[2];
		for (int b = 0; b < 179; b++) {
			for (int a = 0; a < mBufferSize; a++) {
				if (mBuffer[a][b] > max) {
					max = mBuffer[a][b];
					maxDistance = a;
					maxAngle = b;
				}
			}
		}
		int offset = 0;
		if (maxDistance < mWidthInt) {
			offset = (int) ((mWidth - maxDistance) / (Math.sin(Math.toRadians(maxAngle))));
		}
		if (offset > mWidthInt) {
			offset -= mWidthInt;
		}
		if (maxDistance > mWidthInt) {
			offset = (int) (mWidthInt - (maxDistance - mWidthInt) / (Math.sin(Math.toRadians(maxAngle))));
		}
		// A peak at 90 degrees gives slope 0 and leaves the sample rate unchanged; other angles
		// scale it by 1 + slope / width.
		double slope = Math.tan(Math.toRadians(90 - maxAngle));
		ret[0] = mSampleRate + mSampleRate * slope / mWidth;
		ret[1] = offset;
		return ret;
	}
}
