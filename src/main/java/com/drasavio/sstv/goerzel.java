package com.drasavio.sstv;

public final class goerzel
{
    //This class detects a single frequency and returns a value
    //audio sampling rate is 8000
    private double coeff;  //coefficient

    private int blocksize = 0;   //number of samples per block

    public goerzel(final float freq, final int blocksize)
    {
        newValue(freq, blocksize);
    }

    private void newValue(final double freq, final int blocksize)
    {
        this.blocksize = blocksize;
        // coeff = 2cos(2πf/8000). For example, 1200 Hz gives about 1.18.
        coeff = 2 * Math.cos(2 * Math.PI * freq / 8000);
    }

    public int goerzelcalc(final short[] sound)
    {
        double q0 = 0;
        double q1 = 0;
        double q2 = 0;

        // Reads only the first blocksize samples, so sound must hold at least that many.
        for (int i = 0; i < blocksize; i++)
        {
            q0 = coeff * q1 - q2 + sound[i];
            q2 = q1;
            q1 = q0;
        }
        return (int) (Math.sqrt(q1 * q1 + q2 * q2 - q1 * q2 * coeff) / 50); //scaled down
    }

}
