/*
 * Turns a picture into audio tones and plays them at 8000 samples per second on an AudioTrack, one
 * image row after another. start() sets the per-mode timing with setMode, scales the picture to
 * 320 by 256 and launches a worker thread. That thread first plays a fixed header built by
 * sendVis. It then fills 256-sample blocks, advancing a millisecond counter by 0.125 per sample
 * and comparing it with the boundary fields to choose a sync, gap or pixel tone. Pixel values 0 to
 * 255 map linearly onto 1500 to 2296 Hz. stop() only clears a volatile flag, so the thread ends
 * after its current block and then stops and releases the track itself.
 */
package com.drasavio.sstv;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.util.Log;

/**
 * One instance drives one transmission at a time; setMode rewrites all timing fields on each
 * start, and the worker thread reads them.
 */
public class Transmit {
    /**
     * Segment ends in milliseconds from the start of a line for modes 5 and 6; mPixelstep2 is the
     * pixel advance per sample for the half-length colour-difference scans. Only setMode sets
     * them.
     */
    private double mSeperator, mSeperator1, mOddseperator, mEvenseperator, mPorch1, mPorch2, mPorch3, mPorch4,
            mRowsync2, mRow4, mPixelstep2;
    /**
     * Each worker thread creates its own track when it starts, then stops and releases it when its
     * loop ends.
     */
    private AudioTrack audioTrack;
    private static final String TAG = "MyActivity";
    /**
     * A fixed 320 by 256 copy that the worker reads pixels from; start replaces it only after
     * joining the previous worker.
     */
    private Bitmap bitmap;
    /**
     * When true, the next worker opens its track on the voice-call stream type instead of the
     * music stream.
     */
    private boolean mBluetooth = false;
    /**
     * Both callbacks run on the worker thread, not on the thread that called start.
     */
    private TransmitListener mOnTransmitListener;
    // Read by the transmit thread between blocks.
    private volatile boolean mTransmittingStarted = false;
    private Thread mThread;
    /**
     * Values 0 to 4 send three colour scans per line, 5 sends two rows per pass, and anything
     * above 5 takes the one-row luma and colour-difference path.
     */
    private int mMode = 0;
    /**
     * Segment ends in milliseconds for modes 0 to 4: the sync runs up to mRowsync, then each of
     * three scans has a short 1500 Hz gap followed by the scan up to mRow1, mRow2 and mRow3.
     */
    private double mColorSync1 = 0.0;
    private double mColorsync2 = 0.0;
    private double mColorsync3 = 0.0;
    private double mRowsync = 0.0;
    private double mRow1 = 0.0;
    private double mRow2 = 0.0;
    private double mRow3 = 0.0;
    /**
     * Pixels advanced per 0.125 ms sample, computed as 1 / (8 * pixel time in ms). Mode 0 gives 1
     * / 3.456, about 0.289, so each of the 320 pixels lasts about 3.5 samples.
     */
    private double mPixelstep = 0.0;

    public interface TransmitListener {
        /**
         * value is a row index: the row just finished in modes 0 to 4, the second row of the pair
         * in mode 5, and one past the row just sent above that.
         */
        void onLineChanged(Transmit t, int value);

        /**
         * Called once when the last row is passed, before the final block is written and the track
         * released; it is not called when stop() ends the run.
         */
        void ontransmitfinished();
    }

//Public start function

    public void start(Bitmap bmp, int mode, boolean mBluetooth) {
        // A thread that stop() ended may still be sending its last block. It ends first, so that
        // it does not see the flag set again below.
        try {
            if (mThread != null) mThread.join();
        } catch (InterruptedException e) {
            Log.e(TAG, "interrupted");
        }

        // The timing fields are rewritten after the join above, so the earlier worker is no longer
        // reading them, unless the join was interrupted.
        setMode(mode);
        this.mBluetooth=mBluetooth;
        // Every row and column limit in the worker assumes this fixed 320 by 256 size.
        bitmap = Bitmap.createScaledBitmap(bmp, 320, 256, false);
        // Set before the thread starts, so its loop runs unless stop() is called while the header
        // is still playing.
        mTransmittingStarted = true;
        startThread();
    }
    /**
     * Only clears the flag. The worker first finishes the header or its current 256-sample block
     * (32 ms), then stops and releases the track.
     */
    public void stop()
    {
        mTransmittingStarted = false;
    }
//Interface initiate

    public void setOnTransmitListener(TransmitListener l) {
        // Replaces any earlier listener; null turns both callbacks off.
        mOnTransmitListener = l;
    }


    //Notify the listener of the current line

    private void notifyLineChanged(int y) {
        // With no listener, line progress is simply dropped.
        if (mOnTransmitListener != null) {
            mOnTransmitListener.onLineChanged(this, y);
        }
    }

//Transmit audio thread

    private void startThread() {
        // Each start makes a new thread and a new AudioTrack; mThread is kept so that the next
        // start can join it.
        mThread = new Thread() {

            public void run() {
                int minSize;
                short[] buffer = new short[256];
                SignalGenerator sig = new SignalGenerator();
                // Ten times the platform minimum for 8000 Hz 16-bit mono, which leaves headroom so
                // the 256-sample writes keep the track fed.
                minSize = AudioTrack.getMinBufferSize(8000, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT) * 10;
                // Bluetooth output goes through the voice-call stream type; otherwise the music
                // stream is used.
                if (mBluetooth==true)
                {
                   audioTrack = new AudioTrack(AudioManager.STREAM_VOICE_CALL, 8000, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, minSize, AudioTrack.MODE_STREAM);

                }
                else {

                   audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, 8000, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, minSize, AudioTrack.MODE_STREAM);
                }
                // counter is the time in ms since the current line began, x the fractional column
                // and y the row; all three persist across blocks, because one line spans many
                // 256-sample buffers.
                double counter = 0.0;
                double x = 0.0;
                int y = 0;
                int tempcolor;
                int tempcolorred;

                int tempcolorgreen;

                int tempcolorblue;
                int color;
                // Tone for the current sample; a pixel value v becomes 1500 + (int)(SPREAD * v /
                // 256), so 0 gives 1500 Hz and 255 gives 2296 Hz.
                float baseFreq=1200;
                final float SPREAD=800;

                int i;
                // A failed play() is only logged; the thread still writes the header and the
                // image.
                try {
                    audioTrack.play();
                } catch (Throwable t) {
                    Log.e(TAG, "Audio Error");
                }
                // The whole header is written before the flag is first checked, so stop() cannot
                // cut it short.
                sendVis(mMode, audioTrack);
                // Each pass builds and writes one 256-sample block; on a streaming track the write
                // waits for buffer room, which paces the loop to playback speed.
                while (mTransmittingStarted) {

                    // Modes 0 to 4: each line is a 1200 Hz sync, then three full-width colour
                    // scans, each preceded by a 1500 Hz gap.
                    if (mMode < 5) {
                        for (i = 0; i < 256; i++) {
                            // The first branch whose upper bound counter has not yet passed
                            // decides the tone; the boundaries are not multiples of 0.125, so each
                            // segment ends at the first sample past its bound.
                            if (counter <= mRowsync) {
                                baseFreq = 1200;
                            } else if ((counter > mRowsync) & (counter <= mColorSync1)) {
                                baseFreq=1500;
                            } else if ((counter > mColorSync1) & (counter <= mRow1)) {
                                color = bitmap.getPixel((int) x, y);
                                // Modes 0 to 2 send red, green, blue in that order; modes 3 and 4
                                // send green, blue, red.
                                if (mMode < 3) {
                                    tempcolor = Color.red(color);
                                } else {
                                    tempcolor = Color.green(color);
                                }
                                baseFreq = (int) (SPREAD * tempcolor / 256F) + 1500;
                                // Mode 0 example: the scan covers counter 10.625 to 148.625, which
                                // is 1105 samples, so x climbs from 0 to about 319.4 and the last
                                // column read is 319.
                                x = x + mPixelstep;

                            } else if ((counter > mRow1) & (counter <= mColorsync2)) {
                                baseFreq=1500;
                                // The column resets during the gap, so the next colour scan starts
                                // again at the left edge.
                                x = 0.0;
                            } else if ((counter > mColorsync2) & (counter <= mRow2)) {
                                color = bitmap.getPixel((int) x, y);
                                if (mMode < 3) {
                                    tempcolor=Color.green(color);


                                } else {
                                    tempcolor=Color.blue(color);

                                }
                                baseFreq = (int) (SPREAD * tempcolor / 256F) + 1500;
                                x = x + mPixelstep;
                            } else if ((counter > mRow2) & (counter <= mColorsync3)) {
                                x = 0.0;
                                baseFreq=1500;
                            } else if ((counter > mColorsync3) & (counter <= mRow3)) {
                                color = bitmap.getPixel((int) x, y);
                                if (mMode < 3) {
                                    tempcolor=Color.blue(color);
                                } else {
                                    tempcolor=Color.red(color);
                                }
                                baseFreq = (int) (SPREAD * tempcolor / 256F) + 1500;
                                x += mPixelstep;
                            } else if ((counter > mRow3)) {
                                // This sample keeps the previous tone, and counter becomes 0.125
                                // after the increment below. In mode 0 a line ends at counter
                                // 428.25, that is 3426 samples.
                                counter = 0.0D;
                                notifyLineChanged(y);
                                x = 0.0;
                                // After row 255 the flag is cleared, but the rest of this block is
                                // still filled, beginning the sync of a repeated row 255, and
                                // written before the loop exits.
                                if (++y > 255) {
                                    y = 255;
                                    mTransmittingStarted = false;
                                    if (mOnTransmitListener != null) mOnTransmitListener.ontransmitfinished();

                                }
                            }
                            buffer[i] = (short) (sig.generateSampleQ(baseFreq) * 30000);
                            // 0.125 ms is one sample at 8000 Hz.
                            counter += 0.125;

                        }

                        // A failed write is logged and the block is lost; the loop carries on.
                        try {
                            audioTrack.write(buffer, 0, 256);
                        } catch (Throwable t) {
                            Log.e(TAG, "Audio Error1");
                        }
                    } else if (mMode == 5) {

                        // Mode 5 sends rows y and y + 1 in one 300 ms pass: sync, gap, luma of y,
                        // 1500 then 1900 Hz, a half-length colour difference, a second sync, gap,
                        // luma of y + 1, 2300 then 1900 Hz, then the other colour difference.
                        for (i = 0; i < 256; i++) {
                            if (counter <= mRowsync) {
                                baseFreq = 1200;
                            } else if ((counter > mRowsync) & (counter <= mPorch1)) {
                                baseFreq=1500;
                                x = 0.0;
                            } else if ((counter > mPorch1) & (counter <= mRow1)) {
                                color = bitmap.getPixel((int) x, y);

                                tempcolorred = Color.red(color);
                                tempcolorgreen = Color.green(color);
                                tempcolorblue = Color.blue(color);

                                // Studio-range BT.601 luma from 16 to 235, where 0.003906 is about
                                // 1/256. White gives 235, that is 1500 + 734 = 2234 Hz; black
                                // gives 16, that is 1550 Hz.
                                tempcolor = (int) (16 + (65.738F * tempcolorred + 129.057F * tempcolorgreen + 25.064F * tempcolorblue) * 0.003906f);
                                // The clamp keeps the tone inside the 1500 to 2296 Hz pixel range.
                                if (tempcolor < 0) tempcolor = 0;
                                else if (tempcolor > 255) tempcolor = 255;

                                baseFreq = (int) (SPREAD * tempcolor / 256F) + 1500;
                                x = x + mPixelstep;
                            } else if ((counter > mRow1) & (counter <= mEvenseperator)) {

                                x = 0.0;
                                baseFreq=1500;
                            } else if ((counter > mEvenseperator) & (counter <= mPorch2)) {
                                x = 0.0;
                                baseFreq=1900;
                            } else if ((counter > mPorch2) & (counter <= mRow2)) {
                                color = bitmap.getPixel((int) x, y);

                                tempcolorred = Color.red(color);
                                tempcolorgreen = Color.green(color);
                                tempcolorblue = Color.blue(color);

                                // Red colour difference centred on 128; a grey pixel gives 128,
                                // which maps to 1900 Hz.
                                tempcolor = (int) (128 + (112.439F * tempcolorred + -94.154 * tempcolorgreen + -18.285 * tempcolorblue) * 0.003906f);
                                if (tempcolor < 0) tempcolor = 0;
                                else if (tempcolor > 255) tempcolor = 255;

                                baseFreq = (int) (SPREAD * tempcolor / 256F) + 1500;
                                // The half-length scan uses mPixelstep2, twice mPixelstep, so all
                                // 320 columns fit into 44 ms.
                                x = x + mPixelstep2;
                            } else if ((counter > mRow2) & (counter <= mRowsync2)) {
                                x = 0.0;
                                baseFreq = 1200;
                            } else if ((counter > mRowsync2) & (counter <= mPorch3)) {
                                baseFreq= 1500;
                            } else if ((counter > mPorch3) & (counter <= mRow3)) {
                                // Second row of the pair; y stays even, so y + 1 is at most 241.
                                color = bitmap.getPixel((int) x, y + 1);

                                tempcolorred = Color.red(color);
                                tempcolorgreen = Color.green(color);
                                tempcolorblue = Color.blue(color);

                                tempcolor = (int) (16 + (65.738F * tempcolorred + 129.057F * tempcolorgreen + 25.064F * tempcolorblue) * 0.003906f);
                                if (tempcolor < 0) tempcolor = 0;
                                else if (tempcolor > 255) tempcolor = 255;

                                baseFreq = (int) (SPREAD * tempcolor / 256F) + 1500;
                                x = x + mPixelstep;
                            } else if ((counter > mRow3) & (counter <= mOddseperator)) {
                                x = 0.0;
                                baseFreq = 2300;
                            } else if ((counter > mOddseperator) & (counter <= mPorch4)) {
                                x = 0.0;
                                baseFreq= 1900;
                            } else if ((counter > mPorch4) & (counter <= mRow4)) {
                                color = bitmap.getPixel((int) x, y + 1);

                                tempcolorred = Color.red(color);
                                tempcolorgreen = Color.green(color);
                                tempcolorblue = Color.blue(color);

                                // Blue colour difference, also 128 for grey; like the luma above,
                                // it is read from row y + 1.
                                tempcolor = (int) (128 + (-37.945 * tempcolorred + -74.494 * tempcolorgreen + 112.439 * tempcolorblue) * 0.003906);
                                if (tempcolor < 0) tempcolor = 0;
                                else if (tempcolor > 255) tempcolor = 255;

                                baseFreq = (int) (SPREAD * tempcolor / 256F) + 1500;
                                x = x + mPixelstep2;
                            } else if ((counter > mRow4)) {
                                counter = 0.0D;
                                notifyLineChanged(y + 1);
                                x = 0.0;

                                // Pairs run y = 0, 2, ..., 240, so rows 0 to 241 are sent and
                                // bitmap rows 242 to 255 are not.
                                y += 2;
                                if (y > 240) {
                                    y = 240;
                                    mTransmittingStarted = false;
                                    if (mOnTransmitListener != null) mOnTransmitListener.ontransmitfinished();

                                }
                            }
                            buffer[i] = (short) (sig.generateSampleQ(baseFreq) * 30000);
                            counter += 0.125;

                        }
                        try {
                            audioTrack.write(buffer, 0, 256);
                        } catch (Throwable t) {
                            Log.e(TAG, "Audio Error2");
                        }
                    } else {

                        // Modes above 5: each 300 ms line in mode 6 is a sync, gap, full-length
                        // luma, 1500 then 1900 Hz, red difference, 2300 then 1900 Hz, then blue
                        // difference, all taken from the same row.
                        for (i = 0; i < 256; i++) {


                            if (counter <= mRowsync) {
                                baseFreq = 1200;
                            } else if ((counter > mRowsync) & (counter <= mPorch1)) {
                                baseFreq = 1500;
                                x = 0.0;
                            } else if ((counter > mPorch1) & (counter <= mRow1)) {
                                color = bitmap.getPixel((int) x, y);

                                tempcolorred = Color.red(color);
                                tempcolorgreen = Color.green(color);
                                tempcolorblue = Color.blue(color);

                                tempcolor = (int) (16 + (65.738F * tempcolorred + 129.057F * tempcolorgreen + 25.064F * tempcolorblue) * 0.003906f);
                                if (tempcolor < 0) tempcolor = 0;
                                else if (tempcolor > 255) tempcolor = 255;

                                baseFreq = (int) (SPREAD * tempcolor / 256F) + 1500;
                                x = x + mPixelstep;
                            } else if ((counter > mRow1) & (counter <= mSeperator)) {
                                x = 0.0;
                                baseFreq=1500;
                            } else if ((counter > mSeperator) & (counter <= mPorch2)) {
                                x = 0.0;
                                baseFreq=1900;
                            } else if ((counter > mPorch2) & (counter <= mRow2)) {
                                color = bitmap.getPixel((int) x, y);

                                tempcolorred = Color.red(color);
                                tempcolorgreen = Color.green(color);
                                tempcolorblue = Color.blue(color);

                                tempcolor = (int) (128 + (112.439F * tempcolorred + -94.154 * tempcolorgreen + -18.285 * tempcolorblue) * 0.003906f);
                                if (tempcolor < 0) tempcolor = 0;
                                else if (tempcolor > 255) tempcolor = 255;

                                baseFreq = (int) (SPREAD * tempcolor / 256F) + 1500;
                                x = x + mPixelstep2;
                            } else if ((counter > mRow2) & (counter <= mSeperator1)) {

                                x = 0.0;
                                baseFreq=2300;
                            } else if ((counter > mSeperator1) & (counter <= mPorch3)) {
                                x = 0.0;
                                baseFreq=1900;
                            } else if ((counter > mPorch3) & (counter <= mRow3)) {
                                color = bitmap.getPixel((int) x, y);

                                tempcolorred = Color.red(color);
                                tempcolorgreen = Color.green(color);
                                tempcolorblue = Color.blue(color);

                                tempcolor = (int) (128 + (-37.945 * tempcolorred + -74.494 * tempcolorgreen + 112.439 * tempcolorblue) * 0.003906);
                                if (tempcolor < 0) tempcolor = 0;
                                else if (tempcolor > 255) tempcolor = 255;

                                baseFreq = (int) (SPREAD * tempcolor / 256F) + 1500;
                                x = x + mPixelstep2;
                            } else if ((counter > mRow3)) {
                                counter = 0.0D;
                                notifyLineChanged(y + 1);
                                x = 0.0;

                                // Rows 0 to 240 are sent, 241 lines in all, before the run ends.
                                y += 1;
                                if (y > 240) {
                                    y = 240;
                                    mTransmittingStarted = false;
                                    if (mOnTransmitListener != null) mOnTransmitListener.ontransmitfinished();

                                }
                            }
                            buffer[i] = (short) (sig.generateSampleQ(baseFreq) * 30000);
                            counter += 0.125;

                        }

                        try {
                            audioTrack.write(buffer, 0, 256);
                        } catch (Throwable t) {
                            Log.e(TAG, "Audio Error3");
                        }
                    }

                }
                // Runs whether the loop ended through stop() or after the last row; the next start
                // always creates a new track.
                try {
                    if (audioTrack != null) {
                        audioTrack.stop();
                        audioTrack.release();

                    }
                } catch (Throwable t) {
                    Log.e(TAG, "Audio Error4");
                }
            }

        };
        mThread.start();
    }


//Function to send VIS

    private void sendVis(int mode, AudioTrack audioTrack) {
        // code is a 7-bit value sent least significant bit first, and parity is its even-parity
        // bit: 60 has four set bits, so 0; 56 has three, so 1. Modes outside 0 to 6 send code 0.
        int code = 0;
        int parity;
        switch (mode) {
            case 0:
                code = 60;
                parity = 0;
                break;
            case 1:
                code = 56;
                parity = 1;
                break;
            case 2:
                code = 76;
                parity = 1;
                break;
            case 3:
                code = 44;
                parity = 1;
                break;
            case 4:
                code = 40;
                parity = 0;
                break;
            case 5:
                code = 8;
                parity = 1;
                break;
            case 6:
                code = 12;
                parity = 0;
                break;
            default:
                parity = 0;
                break;

        }
        int i;
        int counter = 0;
        // Exactly 144 + 2400 + 80 + 2400 + 240 + 9 * 240 = 7424 samples, which is 29 blocks of
        // 256.
        short[] buffer = new short[7424];
        short[] buffer1 = new short[256];
        SignalGenerator sig = new SignalGenerator();
        // 18 ms at 0 Hz.
        for (i = 0; i < 144; i++) {
            buffer[counter] = (short) (sig.generateSampleQ(0) * 30000);
            counter++;
        }
        // 300 ms at 1900 Hz, a 10 ms break at 1200 Hz, then another 300 ms at 1900 Hz.
        for (i = 0; i < 2400; i++) {
            buffer[counter] = (short) (sig.generateSampleQ(1900) * 30000);
            counter++;
        }
        for (i = 0; i < 80; i++) {
            buffer[counter] = (short) (sig.generateSampleQ(1200) * 30000);
            counter++;
        }
        for (i = 0; i < 2400; i++) {
            buffer[counter] = (short) (sig.generateSampleQ(1900) * 30000);
            counter++;
        }
        // 30 ms start bit at 1200 Hz.
        for (i = 0; i < 240; i++) {
            buffer[counter] = (short) (sig.generateSampleQ(1200) * 30000);
            counter++;
        }
        // Each bit lasts 240 samples, or 30 ms: 1100 Hz for a 1 and 1300 Hz for a 0, starting with
        // bit 0.
        for (i = 0; i < 240; i++) {
            if ((code & 1) == 1) {
                buffer[counter] = (short) (sig.generateSampleQ(1100) * 30000);
            } else {
                buffer[counter] = (short) (sig.generateSampleQ(1300) * 30000);
            }
            counter++;
        }
        for (i = 0; i < 240; i++) {
            if ((code & 2) == 2) {
                buffer[counter] = (short) (sig.generateSampleQ(1100) * 30000);
            } else {
                buffer[counter] = (short) (sig.generateSampleQ(1300) * 30000);
            }
            counter++;
        }
        for (i = 0; i < 240; i++) {
            if ((code & 4) == 4) {
                buffer[counter] = (short) (sig.generateSampleQ(1100) * 30000);
            } else {
                buffer[counter] = (short) (sig.generateSampleQ(1300) * 30000);
            }
            counter++;
        }
        for (i = 0; i < 240; i++) {
            if ((code & 8) == 8) {
                buffer[counter] = (short) (sig.generateSampleQ(1100) * 30000);
            } else {
                buffer[counter] = (short) (sig.generateSampleQ(1300) * 30000);
            }
            counter++;
        }
        for (i = 0; i < 240; i++) {
            if ((code & 16) == 16) {
                buffer[counter] = (short) (sig.generateSampleQ(1100) * 30000);
            } else {
                buffer[counter] = (short) (sig.generateSampleQ(1300) * 30000);
            }
            counter++;
        }
        for (i = 0; i < 240; i++) {
            if ((code & 32) == 32) {
                buffer[counter] = (short) (sig.generateSampleQ(1100) * 30000);
            } else {
                buffer[counter] = (short) (sig.generateSampleQ(1300) * 30000);
            }
            counter++;
        }
        for (i = 0; i < 240; i++) {
            if ((code & 64) == 64) {
                buffer[counter] = (short) (sig.generateSampleQ(1100) * 30000);
            } else {
                buffer[counter] = (short) (sig.generateSampleQ(1300) * 30000);
            }
            counter++;
        }
        // The parity bit uses the same two tones.
        for (i = 0; i < 240; i++) {
            if (parity == 1) {
                buffer[counter] = (short) (sig.generateSampleQ(1100) * 30000);
            } else {
                buffer[counter] = (short) (sig.generateSampleQ(1300) * 30000);
            }
            counter++;
        }
        // 30 ms stop bit at 1200 Hz.
        for (i = 0; i < 240; i++) {
            buffer[counter] = (short) (sig.generateSampleQ(1200) * 30000);
            counter++;
        }
        // Written through a 256-sample buffer, in the same block size as the image loop.
        for (i = 0; i < 29; i++) {
            System.arraycopy(buffer, i * 256, buffer1, 0, 256);
            audioTrack.write(buffer1, 0, 256);
        }
    }

    //function to set mode
    private void setMode(int mode) {
        // Each case builds segment ends by adding durations in ms; rowlength is 320 times
        // pixellength1, for example 320 * 0.432 = 138.24 in mode 0. Other mode values only set
        // mMode and keep the earlier boundaries.
        mMode = mode;
        double rowlength;
        double pixellength1;
        double pixellength2;

        switch (mode) {

            case 0:
                // Mode 0 line: 9 ms sync, then three times a 1.5 ms gap and a 138.24 ms scan, so
                // mRow3 comes to about 428.22 ms.
                pixellength1 = 0.43200000000000005d;
                mPixelstep = 1 / (8 * pixellength1);
                rowlength = 138.24f;
                mRowsync = 9.0d;
                mColorSync1 = 1.5d + mRowsync;
                mRow1 = mColorSync1 + rowlength;
                mColorsync2 = 1.5d + mRow1;
                mRow2 = mColorsync2 + rowlength;
                mColorsync3 = 1.5d + mRow2;
                mRow3 = mColorsync3 + rowlength;

                break;
            case 1:
                pixellength1 = 0.2752d;
                mPixelstep = 1 / (8 * pixellength1);
                rowlength = 88.064d;
                mRowsync = 9.0d;
                mColorSync1 = 1.5d + mRowsync;
                mRow1 = mColorSync1 + rowlength;
                mColorsync2 = 1.5d + mRow1;
                mRow2 = mColorsync2 + rowlength;
                mColorsync3 = 1.5d + mRow2;
                mRow3 = mColorsync3 + rowlength;

                break;
            case 2:
                pixellength1 = 1.08f;
                mPixelstep = 1 / (8 * pixellength1);
                rowlength = 345.6f;
                mRowsync = 9.0d;
                mColorSync1 = 1.5d + mRowsync;
                mRow1 = mColorSync1 + rowlength;
                mColorsync2 = 1.5d + mRow1;
                mRow2 = mColorsync2 + rowlength;
                mColorsync3 = 1.5d + mRow2;
                mRow3 = mColorsync3 + rowlength;

                break;
            case 3:
                pixellength1 = 0.45760002732276917d;
                mPixelstep = 1 / (8 * pixellength1);
                rowlength = 146.432f;
                // Modes 3 and 4 use a 4.862 ms sync and 0.572 ms gaps, with the same three-scan
                // layout.
                mRowsync = 4.862f;
                mColorSync1 = 0.572f + mRowsync;
                mRow1 = mColorSync1 + rowlength;
                mColorsync2 = 0.572f + mRow1;
                mRow2 = mColorsync2 + rowlength;
                mColorsync3 = 0.572f + mRow2;
                mRow3 = mColorsync3 + rowlength;

                break;
            case 4:
                pixellength1 = 0.22880001366138458d;
                mPixelstep = 1 / (8 * pixellength1);
                rowlength = 73.216f;
                mRowsync = 4.862f;
                mColorSync1 = 0.572f + mRowsync;
                mRow1 = mColorSync1 + rowlength;
                mColorsync2 = 0.572f + mRow1;
                mRow2 = mColorsync2 + rowlength;
                mColorsync3 = 0.572f + mRow2;
                mRow3 = mColorsync3 + rowlength;
                break;
            case 5:
                pixellength1 = 0.275f;
                mPixelstep = 1 / (8 * pixellength1);
                pixellength2 = 0.1375f;
                mPixelstep2 = 1 / (8 * pixellength2);
                // Mode 5 pair: segments end at 9, 12, 100, 104.5, 106, 150, 159, 162, 250, 254.5,
                // 256 and 300 ms; 0.1375 ms pixels give the 44 ms half-length scans.
                rowlength = 88.000d;
                mRowsync = 9.0d;
                mPorch1 = 3.0d + mRowsync;
                mRow1 = mPorch1 + rowlength;
                mEvenseperator = 4.5d + mRow1;
                mPorch2 = 1.5d + mEvenseperator;
                mRow2 = mPorch2 + (rowlength / 2);
                mRowsync2 = 9.0d + mRow2;
                mPorch3 = 3.0d + mRowsync2;
                mRow3 = mPorch3 + rowlength;
                mOddseperator = 4.5d + mRow3;
                mPorch4 = 1.5d + mOddseperator;
                mRow4 = mPorch4 + (rowlength / 2);
                break;
            case 6:
                pixellength1 = 0.43125f;
                mPixelstep = 1 / (8 * pixellength1);
                pixellength2 = 0.215625f;
                mPixelstep2 = 1 / (8 * pixellength2);
                // Mode 6 line: segments end at 9, 12, 150, 154.5, 156, 225, 229.5, 231 and 300 ms,
                // with 69 ms colour-difference scans.
                rowlength = 138.000d;
                mRowsync = 9.0d;
                mPorch1 = 3.0d + mRowsync;
                mRow1 = mPorch1 + rowlength;
                mSeperator = 4.5d + mRow1;
                mPorch2 = 1.5d + mSeperator;
                mRow2 = mPorch2 + (rowlength / 2);
                mSeperator1 = 4.5d + mRow2;
                mPorch3 = 1.5d + mSeperator1;
                mRow3 = mPorch3 + (rowlength / 2);

                break;

        }
    }
}
