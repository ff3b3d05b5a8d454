package com.drasavio.sstv;

/**
 * Radix-2 FFT of a block of samples. calc writes the magnitude of bin k, at k * samplerate / size
 * Hz, into out[2k]; the odd slots stay 0. size must be a power of two.
 */
public class FFT {
	private final int size;
	private final double[] re;
	private final double[] im;

	FFT(int size) {
		this.size = size;
		re = new double[size];
		im = new double[size];
	}

	public void calc(short[] sound, double[] out) {
		// bit-reversed copy of the input
		int bits = Integer.numberOfTrailingZeros(size);
		for (int i = 0; i < size; i++) {
			int j = Integer.reverse(i) >>> (32 - bits);
			re[j] = sound[i];
			im[j] = 0;
		}
		for (int len = 2; len <= size; len <<= 1) {
			double angle = -2 * Math.PI / len;
			for (int start = 0; start < size; start += len) {
				for (int k = 0; k < len / 2; k++) {
					double wr = Math.cos(angle * k);
					double wi = Math.sin(angle * k);
					int a = start + k;
					int b = a + len / 2;
					double tr = re[b] * wr - im[b] * wi;
					double ti = re[b] * wi + im[b] * wr;
					re[b] = re[a] - tr;
					im[b] = im[a] - ti;
					re[a] += tr;
					im[a] += ti;
				}
			}
		}
		for (int k = 0; k < size; k++) {
			out[2 * k] = Math.hypot(re[k], im[k]);
			out[2 * k + 1] = 0;
		}
	}
}
