/*
 * Produces cosine (I) or sine (Q) samples of a given frequency at a fixed 8000 Hz rate from one
 * phase angle that both methods share and advance, so frequency changes keep the phase continuous.
 * At 1200 Hz the step is 2π × 1200 / 8000 ≈ 0.942 rad, and the angle wraps by subtracting 2π.
 */
package com.drasavio.sstv;

class SignalGenerator 
{
 private final float amplify;
 private final float fs;
 private float lastfreq;
 private float theta;
 private float angle;
 
 SignalGenerator()
 {
	 amplify=1.0f;
	 fs=8000.0f;
	 lastfreq=0;
	 theta=0;
	 angle=0;
 }
 
public float generateSampleI(float freq)
 {
	if (freq != lastfreq) 
	{
		  theta = 2.0f * (float) Math.PI * freq / fs;
		  lastfreq = freq;
	}
	float value = (amplify * (float) Math.cos(angle));
	angle += theta;
	if (angle >= 2.0f * Math.PI) 
	{
		  angle = (float) (0.0f + (angle - Math.PI * 2.0f));
	}
	return value;
 }

 public float generateSampleQ(float freq)
 {
	if (freq != lastfreq) 
	{
		  theta = 2.0f * (float) Math.PI * freq / fs;
		  lastfreq = freq;
	}
	float value = (amplify * (float) Math.sin(angle));
	angle += theta;
	if (angle >= 2.0f * Math.PI) 
	{
		 angle = (float) (0.0f + (angle - Math.PI * 2.0f));
	 }
	return value;
 }
}
