/*
 * Designs a recursive low-pass or high-pass filter as a cascade of two-pole sections and runs it
 * one sample at a time. newValue retries filter with lower orders while any checked coefficient
 * grows too large. filter fills the shared coefficient arrays and clears both histories, so
 * calcSingleFilter restarts from silence after every redesign.
 */
package com.drasavio.sstv;

import java.util.Arrays;

public class ChebFilter {
	/**
	 * Order accepted by the last design; it must stay at most 39 so the history shifts fit the
	 * 40-entry stacks.
	 */
	private int mOrder;
	private final double[] mSampleStack = new double[40];
	private final double[] mBufferStack = new double[40];
	private final double[] mACoef = new double[43];
	private final double[] mBCoef = new double[43];
	
	/**
	 * Type of pass filter: 0 lowpass, 1 highpass
	 * 
	 */
	public ChebFilter(double frequency, int type, int steep, float samplefrequency) {
		newValue(frequency, type, steep, samplefrequency);
	}

	public void newValue(double frequency, int type, int steep, float samplefrequency) {
		int counter = steep;
		boolean ok = false;
		// Coefficient limit, tightened to 40 at 22050 Hz for cut-offs below 100 Hz or above 10
		// kHz.
		int value = 240;

		if (samplefrequency == 22050 && frequency < 100)
			value = 40;
		if (samplefrequency == 22050 && frequency > 10000)
			value = 40;
		// lower the order until the coefficients stay within bounds
		do {
			filter(frequency, type, counter, samplefrequency);
			ok = true;
			for (int a = 0; a < 22; a++) {
				if (Math.abs(mACoef[a]) > value)
					ok = false;
				if (Math.abs(mBCoef[a]) > value)
					ok = false;
			}
			// Steps down by two, keeping whole two-pole sections; steep 8 tries 8, 6, 4, 2 and
			// keeps the order-2 design even if it still exceeds the limit.
			counter -= 2;
		} while (ok == false && counter > 0);
	}

	private void filter( double frequency, int type, int steep, float samplefrequency) {
		mOrder = steep;

		int i, j, p;

		double[] a = new double[24];
		double[] b = new double[24];
		double[] ta = new double[24];
		double[] tb = new double[24];

		double a0;
		double a1;
		double a2;
		double b1;
		double b2;
		double d;
		double k;
		double fc;
		double t;
		double y1;
		double y2;
		double x1;
		double x2;
		double x0;
		double w;
		double m;
		double rp;
		double ip;
		double sa;
		double sb;

		for (i = 0; i <= 22; i++) {
			a[i] = 0.0;
			b[i] = 0.0;
		}
		// The polynomials are offset by two so the i-1 and i-2 taps below stay in range; index 2
		// starts as the constant 1.
		a[2] = 1.0;
		b[2] = 1.0;

		fc = frequency / samplefrequency;

		/* loop over the two-pole sections */
		for (p = 1; p <= steep / 2; p++) {
			// These poles lie on the unit circle, so m below is 1; an odd steep is rounded down to
			// steep/2 sections.
			rp = -Math.cos(Math.PI / (steep * 2.0F) + (p - 1) * Math.PI / steep);
			ip = Math.sin(Math.PI / (steep * 2.0F) + (p - 1) * Math.PI / steep);

			/* calculate analog LP pole */
			t = 2.0 * Math.tan(0.5);
			w = 2.0 * Math.PI * fc;
			m = Math.pow(rp, 2.0) + Math.pow(ip, 2.0);
			d = 4 - 4 * rp * t + m * Math.pow(t, 2.0);

			x0 = Math.pow(t, 2.0) / d;
			x1 = 2.0 * Math.pow(t, 2.0) / d;
			x2 = Math.pow(t, 2.0) / d;
			y1 = (8.0 - 2.0 * m * Math.pow(t, 2.0)) / d;
			y2 = (-4 - 4 * rp * t - m * Math.pow(t, 2.0)) / d;

			/* LP prototype to LP or HP */
			k = 0.0;
			if (type == 0) {
				k = Math.sin(0.5 - w / 2.0) / Math.sin(0.5 + w / 2.0);
			} else if (type == 1) {
				k = -Math.cos(w / 2.0 + 0.5) / Math.cos(w / 2.0 - 0.5);
			}

			d = 1 + y1 * k - y2 * Math.pow(k, 2.0);
			a0 = (x0 - x1 * k + x2 * Math.pow(k, 2.0)) / d;
			a1 = (-2.0 * x0 * k + x1 + x1 * Math.pow(k, 2.0) - 2.0 * x2 * k) / d;
			a2 = (x0 * Math.pow(k, 2.0) - x1 * k + x2) / d;
			b1 = (2.0 * k + y1 + y1 * Math.pow(k, 2.0) - 2.0 * y2 * k) / d;
			b2 = (-Math.pow(k, 2.0) - y1 * k + y2) / d;

			if (type == 1) {
				a1 = -a1;
			}
			if (type == 1) {
				b1 = -b1;
			}

			for (i = 0; i <= 22; i++) {
				ta[i] = a[i];
				tb[i] = b[i];
			}
			for (i = 2; i <= 22; i++) {
				a[i] = a0 * ta[i] + a1 * ta[i - 1] + a2 * ta[i - 2];
				b[i] = tb[i] - b1 * tb[i - 1] - b2 * tb[i - 2];
			}
		}
		/* finish combining coefficients */
		b[2] = 0.0;
		for (i = 0; i <= 20; i++) {
			a[i] = a[i + 2];
			b[i] = -b[i + 2];
		}

		/* normalize the gain */
		sa = 0.0;
		sb = 0.0;
		// Evaluates the response at DC for low-pass and at Nyquist (alternating signs) for
		// high-pass; dividing a by it gives unity passband gain.
		for (i = 0; i <= 20; i++) {
			if (type == 0) {
				sa += a[i];
			}
			if (type == 0) {
				sb += b[i];
			}
			if (type == 1) {
				sa += a[i] * Math.pow(-1.0, i);
			}
			if (type == 1) {
				sb += b[i] * Math.pow(-1.0, i);
			}
		}
		double gain = sa / (1 - sb);
		for (i = 0; i <= 20; i++)
			a[i] /= gain;

		for (j = 0; j <= 22; j++)
			mACoef[j] = a[j];
		for (j = 0; j <= 22; j++)
			mBCoef[j] = b[j];

		Arrays.fill(mSampleStack, 0.0);
		Arrays.fill(mBufferStack, 0.0);
	}

	/**
	 * Shifts res into the input history, sums the weighted inputs and past outputs up to mOrder,
	 * then shifts the output history; the short cast truncates and wraps out-of-range values.
	 */
	public short calcSingleFilter(int res) {
		int n;
		System.arraycopy(mSampleStack, 0, mSampleStack, 1, mOrder);
		mSampleStack[0] = res;

		mBufferStack[0] = mACoef[0] * mSampleStack[0];
		for (n = 1; n <= mOrder; n++) {
			mBufferStack[0] += mACoef[n] * mSampleStack[n] + mBCoef[n]
					* mBufferStack[n];
		}

		System.arraycopy(mBufferStack, 0, mBufferStack, 1, mOrder);
		return (short) mBufferStack[0];
	}

}
