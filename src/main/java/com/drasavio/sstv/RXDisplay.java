/*
 * Decodes received picture samples into a 320-pixel-wide image and shows it. setSamples appends
 * 256-sample blocks to a large buffer. Every 50 blocks it reads a sample rate and a start position
 * from the array given to setRet, then requests a redraw. onDraw moves a fractional read position
 * through the buffer, paints each pixel as a coloured square on an offscreen bitmap and copies
 * that bitmap to the screen. setMode picks the timing that both use and resets the state. When the
 * last row is drawn the listener is called and the bitmap may be saved as a PNG.
 */
package com.drasavio.sstv;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Environment;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Calendar;

public class RXDisplay extends View {
	/**
	 * Called once the last pixel of the last row has been drawn.
	 */
	public interface OnImageReadyListener {
		public void ImageReady();
	}

	private Bitmap mBitmap;
	private Canvas mcanvas;
	private final Paint mPaint = new Paint();
	private final Paint mPaint1 = new Paint();
	/**
	 * Sample store filled by setSamples; it is allocated on first use and dropped by recycle.
	 */
	private short[] mBuffer;
	private boolean mImageFinished = false;
	private boolean mHistorySave = true;
	/**
	 * Write position in mBuffer, counted from the last reset and capped at 2,900,000.
	 */
	private int mBufferCounter = 0;
	private int mRefreshCounter = 0;
	private int mMode = 0;
	private int mY = 0;
	private int mX = 0;
	/**
	 * Set through setRet: [0] is read as the sample rate and [1] as the sample position where
	 * drawing restarts.
	 */
	private double mReturnSet[] = new double[2];
	/**
	 * These three are durations in milliseconds; onDraw multiplies them by mSampleRate / 1000 to
	 * get sample counts.
	 */
	private double mPixelLength = 0;
	private double mColorSync = 0;
	private double mRowSync = 0;
	private double mSampleRate = 8000;
	private double mLastsampleRate = 8000;
	private double mLastCounter = 0;
	/**
	 * Fractional read position in mBuffer, advanced by pixel and sync lengths.
	 */
	private double mCounter = 0;
	/**
	 * Screen pixels per image pixel (width / 320), set in onMeasure.
	 */
	private float mStepX = 0;
	private OnImageReadyListener mIListener;

	public RXDisplay(Context context, AttributeSet attrs) {
		super(context, attrs);
		mPaint1.setColor(Color.RED);
		init();
	}

	public RXDisplay(Context context) {
		super(context);
		mPaint1.setColor(Color.RED);

		if (isInEditMode()) {

		}
		init();
	}

	private static String pad(int c) {
		if (c >= 10)
			return String.valueOf(c);
		else
			return "0" + String.valueOf(c);
	}

	public void setListener(OnImageReadyListener l) {
		mIListener = l;
	}

	/**
	 * Sets the timing for the mode, resets, and returns a Hough built from 8000 and 8 times the
	 * row time in ms, which is the row length in samples at 8000 Hz. For mode 0: 3 × (0.432 × 320
	 * + 1.5) + 9 = 428.22 ms, times 8 gives 3425.76. Any other mode value keeps the previous
	 * timing.
	 */
	public Hough setMode(int mode) {
		Hough h;
		mMode = mode;
		switch (mode) {
		case 0:
			mPixelLength = 0.43200000000000005;
			mColorSync = 1.5;
			mRowSync = 9;
			break;
		case 1:
			mPixelLength = 0.2752;
			mColorSync = 1.5;
			mRowSync = 9;
			break;
		case 2:
			mPixelLength = 1.08f;
			mColorSync = 1.5;
			mRowSync = 9;
			break;
		case 3:
			mPixelLength = 0.4576f;
			mColorSync = 0.572f;
			mRowSync = 4.862f;
			break;
		case 4:
			mPixelLength = 0.2288f;
			mColorSync = 0.572f;
			mRowSync = 4.862f;
			break;
		case 5:
			mPixelLength = 0.275f;
			mColorSync = 1.5;
			mRowSync = 9;
			break;
		case 6:
			mPixelLength = 0.431250f;
			mColorSync = 1.5;
			mRowSync = 9;
			break;
			
		default:
			break;
		}

		switch (mode) {
		case 0:
		case 1:
		case 2:
			h = new Hough(8000, (8 * ((3 * (mPixelLength * 320 + mColorSync) + mRowSync))));
			break;
		case 3:
		case 4:
			h = new Hough(8000, (8 * ((3 * (mPixelLength * 320 + mColorSync)+ mRowSync + mColorSync))));
			break;
		case 5:
			h = new Hough(8000, 1200.0);
			break;
		default:
			h = new Hough(8000, 2400.0);
			break;
		}
		reset();
		return h;
	}

	private void init() {
		reset();
	}

	@Override
	protected void onDraw(Canvas canvas) {

		if (mSampleRate < 7900 || mSampleRate > 44200) {
			mSampleRate = 8000;
		}

		// Modes 0–4 send each row as three colour planes in a row, each planeSamples long (colour
		// sync plus 320 pixels), so one pixel's three components sit planeSamples apart. At 8000
		// Hz in mode 0 a pixel is 3.456 samples and a plane is 12 + 1105.92 = 1117.92.
		if (mMode < 5) {
			double rowSyncSamples = (mSampleRate * mRowSync) / 1000.0;
			double colorSyncSamples = (mSampleRate * mColorSync) / 1000.0;
			double pixelLengthSamples = (mSampleRate * mPixelLength) / 1000.0;
			double planeSamples = colorSyncSamples + pixelLengthSamples * 320.0;
			// Stays at least 3000 samples behind the write position, and further when the colour
			// lookups read further ahead of mCounter: for mode 0 at 8000 Hz they reach 2 × 1117.92 ≈
			// 2236 samples, for mode 2 about 5554.
			while (!mImageFinished && mCounter < mBufferCounter - Math.max(3000, 2.0 * planeSamples)) {
				// Modes 0–2 hold the planes in red, green, blue order; modes 3 and 4 hold them
				// green, blue, red. Sample values are used directly as colour components.
				if (mMode >= 0 && mMode <= 2)
					mPaint.setColor(Color.rgb(mBuffer[(int) (mCounter)], mBuffer[(int) (mCounter
							+ planeSamples)], mBuffer[(int) (mCounter + 2.0 * planeSamples)]));
				else
					mPaint.setColor(Color.rgb((mBuffer[(int) (mCounter + 2.0 * planeSamples)]),
							(mBuffer[(int) (mCounter)]), (mBuffer[(int) (mCounter + planeSamples)])));
				// Each square is one screen pixel wider than mStepX, so neighbouring squares
				// overlap and leave no gaps when the step is fractional.
				mcanvas.drawRect((int) (mX * mStepX), (int) (mY * mStepX), (int) (mX * mStepX + mStepX + 1),
						(int) (mY * mStepX + mStepX + 1), mPaint);
				mCounter += pixelLengthSamples;
				mX++;
				// Fires after the last pixel of row 255; mIListener must have been set by then.
				if (mX == 320 && mY == 255) {
					mIListener.ImageReady();
				}
				// The first plane's pixels have already been stepped over, so this adds the two
				// other planes, the extra colour sync of modes 3 and 4, the row sync and one
				// colour sync. For mode 0 at 8000 Hz that is 1105.92 + 2235.84 + 72 + 12 = 3425.76
				// samples per row, the value setMode uses.
				if (mX >= 320) {
					mX = 0;
					mCounter += 2.0 * planeSamples;// skip
																// the other two
																// color
																// planes
					if (mMode == 3 || mMode == 4) // add color sync (only
													// modes 3 & 4)
					{
						mCounter += colorSyncSamples;
					}
					mY++;
					if (mY > 255) // switch off if whole pic is rendered
					{
						mImageFinished = true;
					}
					mCounter += rowSyncSamples;
					mCounter += colorSyncSamples;
					// check if image is finished: row 255, the last one, has been drawn
					if (mY == 256) {
						saveImage();
					}
				}
			}
		} else if (mMode == 5) {
			double rowSyncSamples = (mSampleRate * mRowSync) / 1000.0;
			double colorSyncSamples = (mSampleRate * mColorSync) / 1000.0;
			double pixelLengthSamples = (mSampleRate * mPixelLength) / 1000.0;
			double planeSamples = pixelLengthSamples * 320.0;
			while (!mImageFinished && mCounter < mBufferCounter - 3000) {
				int Y=mBuffer[(int) (mCounter)];
				int RY;
				int BY;
				if ((mY % 2) == 0) {
					// mCounter − mX × pixelLengthSamples is the start of this row. The integer
					// mX/2 makes one colour sample cover two pixels, so pixels 4 and 5 both read
					// colour sample 2.
					RY = mBuffer[(int) (mCounter - mX * pixelLengthSamples + planeSamples + 4 * colorSyncSamples +(mX/2)*pixelLengthSamples)];
					BY = mBuffer[(int) (mCounter - mX * pixelLengthSamples + planeSamples + 4 * colorSyncSamples+(planeSamples/2.0)  + rowSyncSamples + 6 * colorSyncSamples + planeSamples+(mX/2)*pixelLengthSamples)];
				} else {
					BY = mBuffer[(int) (mCounter - mX * pixelLengthSamples + planeSamples + 4 * colorSyncSamples +(mX/2)*pixelLengthSamples)];
					RY = mBuffer[(int) (mCounter - mX * pixelLengthSamples + planeSamples+ 4 * colorSyncSamples+(planeSamples/2.0)  + rowSyncSamples + 6 * colorSyncSamples + planeSamples+(mX/2)*pixelLengthSamples)];
				}

				// BT.601 studio-range YCbCr-to-RGB conversion with coefficients scaled by 256,
				// which 0.003906 ≈ 1/256 undoes; results are clamped to 0–255 below. Y 16 with
				// both differences at 128 gives black.
				int r = (int) (0.003906f * ((298.082f * (Y - 16.0f)) + (408.583f * (RY - 128.0f))));
				int g = (int) (0.003906f * ((298.082f * (Y - 16.0f)) + (-100.291f * (BY - 128.0f))+ (-208.120f * (RY - 128.0f))));
				int b = (int) (0.003906f * ((298.082f * (Y - 16.0f)) + (516.411f * (BY - 128.0f))));
				
				if(r>255)r=255;
				if(g>255)g=255;
				if(b>255)b=255;
				
				if(r<0)r=0;
				if(g<0)g=0;
				if(b<0)b=0;
				
				mPaint.setColor(Color.rgb(r ,g, b));
				
				mcanvas.drawRect((int) (mX * mStepX), (int) (mY * mStepX), (int) (mX * mStepX + mStepX + 1),
						(int) (mY * mStepX + mStepX + 1), mPaint);
				// count pixels
				mCounter += pixelLengthSamples;
				mX++;
				// Images in modes 5 and 6 have 241 rows (0 to 240), so the finish checks use 240
				// and 241.
				if (mX == 320 && mY == 240) {
					mIListener.ImageReady();
				}
				if (mX >= 320) {
					mX = 0;
					mY++;
					if (mY > 240) // switch off if whole pic is rendered
					{
						mImageFinished = true;
					}
					// After the 320 luminance pixels this skips the half-length colour line, the
					// row sync and six colour syncs. At 8000 Hz that is 704 + 352 + 72 + 72 = 1200
					// samples, the figure setMode passes for mode 5.
					mCounter += planeSamples / 2.0;
					mCounter += rowSyncSamples;
					mCounter += 6 * colorSyncSamples;
					// add color sync
					// check if image is finished
					if (mY == 241) {
						saveImage();
					}
				}
				
			}

		}
		else if (mMode==6) {
			double rowSyncSamples = (mSampleRate * mRowSync) / 1000.0;
			double colorSyncSamples = (mSampleRate * mColorSync) / 1000.0;
			double pixelLengthSamples = (mSampleRate * mPixelLength) / 1000.0;
			double planeSamples = pixelLengthSamples * 320.0;
			while (!mImageFinished && mCounter < mBufferCounter - 3000) {
				int Y=mBuffer[(int) (mCounter)];
				int RY = mBuffer[(int) (mCounter - mX * pixelLengthSamples + planeSamples + 4 * colorSyncSamples +(mX/2)*pixelLengthSamples)];
				int BY = mBuffer[(int) (mCounter - mX * pixelLengthSamples + planeSamples+(planeSamples/2.0)+8.0*colorSyncSamples +(mX/2)*pixelLengthSamples)];

				int r = (int) (0.003906f * ((298.082f * (Y - 16.0f)) + (408.583f * (RY - 128.0f))));
				int g = (int) (0.003906f * ((298.082f * (Y - 16.0f)) + (-100.291f * (BY - 128.0f))+ (-208.120f * (RY - 128.0f))));
				int b = (int) (0.003906f * ((298.082f * (Y - 16.0f)) + (516.411f * (BY - 128.0f))));
				
				
				if(r>255)r=255;
				if(g>255)g=255;
				if(b>255)b=255;
				
				if(r<0)r=0;
				if(g<0)g=0;
				if(b<0)b=0;
				
				mPaint.setColor(Color.rgb(r,g,b));
				
				mcanvas.drawRect((int) (mX * mStepX), (int) (mY * mStepX), (int) (mX * mStepX + mStepX + 1),
						(int) (mY * mStepX + mStepX + 1), mPaint);
				// count pixels
				mCounter += pixelLengthSamples;
				mX++;
				if (mX == 320 && mY == 240) // image is finished
				{
					mIListener.ImageReady();
				}
				if (mX >= 320) // next line
				{
					mX = 0;
					mY++;
					if (mY > 240) // switch off if whole pic is rendered
					{
						mImageFinished = true;
					}
					// At 8000 Hz the 1104 luminance samples plus 1104 + 72 + 120 come to 2400 per
					// row, matching setMode.
					mCounter += planeSamples;
					mCounter += rowSyncSamples;
					mCounter += 10 * colorSyncSamples;
					// add color sync
					// check if image is finished
					if (mY == 241) {
						saveImage();
					}
				}
				
			}

		}
		canvas.drawBitmap(mBitmap, 0, 0, mPaint);
	}

	/**
	 * Writes the bitmap as a PNG named month-day-year_hourminutesecond into the sstv folder on
	 * external storage, but only when history saving is on. Any exception, such as a missing
	 * folder, is only logged.
	 */
	private void saveImage() {
		try {
			Calendar c = Calendar.getInstance();
			String seconds = pad(c.get(Calendar.SECOND));
			String minutes = pad(c.get(Calendar.MINUTE));
			String hour = pad(c.get(Calendar.HOUR_OF_DAY));
			String day = pad(c.get(Calendar.DAY_OF_MONTH));
			// Calendar months count from 0, hence the + 1.
			String month = pad(c.get(Calendar.MONTH) + 1);
			String year = pad(c.get(Calendar.YEAR));
			String date = month + "-" + day + "-" + year + "_" + hour + minutes + seconds + ".png";
			if (mHistorySave) {
				File file = new File(Environment.getExternalStorageDirectory() + "/sstv/" + date);
				FileOutputStream out = new FileOutputStream(file);
				try {
					mBitmap.compress(Bitmap.CompressFormat.PNG, 90, out);
				} finally {
					out.close();
				}
			}
		} catch (Exception e) {
			Log.e("MyActivity", "error saving image");
		}
	}

	public void setHistorySave(boolean historysave) {
		mHistorySave = historysave;
	}

	/**
	 * Restarts drawing at the top left with an empty buffer; the gray fill happens only once
	 * onMeasure has created the canvas.
	 */
	public void reset() {
		mX = 0;
		mY = 0;
		mCounter = 0;
		mBufferCounter = 0;
		mImageFinished = false;
		if (mcanvas != null)
			mcanvas.drawColor(Color.GRAY);
	}

	@Override
	public void onWindowFocusChanged(boolean hasfocus) {
		// A rate of −1 does not match the stored rate, and 46 makes the check in setSamples run
		// after four more blocks, so regaining focus forces a restart from the current sync
		// result.
		mLastsampleRate = -1;
		mRefreshCounter = 46;
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int width = MeasureSpec.getSize(widthMeasureSpec);
		// Height keeps the 320 × 256 shape: width 640 gives height 512 and mStepX 2.0. The bitmap
		// is recreated on each measure, which discards the drawn image.
		int height = width * 256 / 320;
		setMeasuredDimension(width, height);
		if (height > 0 && width > 0) {
			mBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_4444);
			mcanvas = new Canvas(mBitmap);
			mcanvas.drawColor(Color.WHITE);
			mStepX = width / 320.0f;
		}
	}

	/**
	 * Keeps the reference, so values the caller later writes into the array are seen by
	 * setSamples.
	 */
	public void setRet(double ret[]) {
		mReturnSet = ret;
	}

	public void recycle() {
		mBuffer = null;
		System.gc();

	}

	/**
	 * Copies exactly the first 256 samples, so buffer must hold at least that many.
	 */
	public void setSamples(short[] buffer) {
		if (mBuffer == null) {
			mBuffer = new short[3000000];
		}
		System.arraycopy(buffer, 0, mBuffer, mBufferCounter, 256);
		mBufferCounter += 256;
		// The cap keeps every copy inside the 3,000,000-slot array; once it is reached, each later
		// block overwrites the same 256 slots.
		if (mBufferCounter > 2900000)
			mBufferCounter = 2900000;

		// Every 50 blocks (12,800 samples, 1.6 s at 8000 Hz) the sync result is checked. A changed
		// position or rate restarts drawing at the top, from that position plus 60, 30 or 70
		// samples depending on the mode.
		mRefreshCounter++;
		if (mRefreshCounter == 50) {
			mRefreshCounter = 0;
			if (mLastCounter != mReturnSet[1] || mLastsampleRate != mReturnSet[0]) {
				mSampleRate = mReturnSet[0];
				if (mMode >= 0 && mMode <= 2) {
					mCounter = (int) mReturnSet[1] + 60;
				} else if (mMode > 2 && mMode < 5) {
					mCounter = ((int) mReturnSet[1]) + 30;	
				} else {
					mCounter = (int) mReturnSet[1] + 70;
				}
				if (mCounter < 0)
					mCounter = 0;
				mX = 0;
				mY = 0;
			}
			mLastCounter = mReturnSet[1];
			mLastsampleRate = mReturnSet[0];
			invalidate();
		}
	}
}
