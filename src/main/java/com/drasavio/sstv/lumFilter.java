package com.drasavio.sstv;

public class lumFilter {

    private final ChebFilter mLowpassI;
    private final ChebFilter mLowpassQ;

    private final  SignalGenerator mSignalI;
    private final SignalGenerator mSignalQ;

    private float mLastBufferIF = 0;
    private float mLastBufferQF = 0;

    lumFilter(final int samplerate)
    {
        mSignalI = new SignalGenerator();
        mSignalQ = new SignalGenerator();
        mLowpassI = new ChebFilter( 600, 0, 7, samplerate );
        mLowpassQ = new ChebFilter( 600, 0, 7, samplerate );
    }

    public short process(final short b)
    {
        short temp;
        float tempf;

        short i = (short) (b * mSignalI.generateSampleI(2000));  //demodulate
        short q = (short) (b * mSignalQ.generateSampleQ(2000));

        i = mLowpassI.calcSingleFilter(i);  //lowpass
        q = mLowpassQ.calcSingleFilter(q);

        final float iff = i;
        final float qf = q;
        //quadrature method
        tempf = (mLastBufferIF * qf - mLastBufferQF * iff) / (iff * iff + qf * qf) * 418f + 100;

        // If i and q are both 0, tempf is 0/0 = NaN, which casts to 0 and becomes 255 after the
        // inversion and clamp below.
        temp = (short)tempf;

        mLastBufferIF = iff;
        mLastBufferQF = qf;

        temp = (short)(256 - temp);

        if (temp < 0) temp = 0;
        else if (temp > 255) temp = 255;
        return( temp ); //brightness

    }
}
