/*
 * Shows one picture as a live preview with brightness, contrast and saturation applied, and lets
 * the user drag or resize a 320:256 crop box over it. onMeasure sizes the view and allocates the
 * working bitmap and canvas, and onDraw needs both of them. On its first draw after setImage,
 * onDraw decodes a reduced copy scaled to fit. Touch moves go through calcRect to move or resize
 * mRect within the preview's bounds, mBWidth by mBHeight. saveImage decodes the file again, maps
 * the crop box from preview to source coordinates, applies saturation and then
 * contrast/brightness, and writes a full PNG and a thumbnail PNG named by the slot number.
 */
package com.drasavio.sstv;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Environment;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

public class ImageAdjust extends View {
    private static final String TAG = "MyActivity";
    private int mWidth = 320;
    private int mHeight = 256;
    /**
     * mBitmap1 holds the scaled preview, and mBitmap2 is the view-sized buffer that mCanvas draws
     * into.
     */
    private Bitmap mBitmap1;
    private Bitmap mBitmap2;
    private Canvas mCanvas;
    private Rect mRect;
    /**
     * Size of the scaled preview in view pixels. calcRect uses it to bound the crop box, and
     * saveImage divides by it to scale the box to the source image.
     */
    private float mBWidth;
    private float mBHeight;
    private final Paint mPaint = new Paint();
    private final Paint mPaintBack = new Paint();
    private final Paint mContrastPaint = new Paint();
    private final Paint mSaturationPaint = new Paint();
    /**
     * Stays true from the first move that grabs the resize corner until the finger lifts, so a
     * fast drag keeps resizing even after it leaves the corner zone.
     */
    private boolean mSizing = false;
    /**
     * Once set, onDraw never decodes again, so only the first path that reaches onDraw becomes the
     * preview.
     */
    private boolean mNewBitmap = false;

    private float mContrast = 1.0f;
    private float mBrightness = 1.0f;
    private float mSaturation = 1.0f;
    private String mFilePath;
    private int mId;

    private int mIconWidth = 0;
    private int mIconHeight = 0;

    public ImageAdjust(Context context) {
        super(context);
        init();

    }

    public ImageAdjust(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    @SuppressWarnings("deprecation")
    private void init() {

        mPaint.setColor(0xFFFF0000);
        mPaint.setStyle(Paint.Style.STROKE);

        mPaintBack.setColor(0xFF888888);
        mPaintBack.setStyle(Paint.Style.FILL);

        mContrastPaint.setColor(0xFFFF0000);
        mSaturationPaint.setColor(0xFFFF0000);

        // Starting crop box: 160 by 128, the same 320:256 shape that calcRect keeps while
        // resizing.
        mRect = new Rect(0, 0, 160, 128);
    }

    public void setIconWidth(int width) {
        mIconWidth = width;
    }

    public void setIconHeight(int height) {
        mIconHeight = height;
    }

    protected void onDraw(Canvas canvas) {
        final ColorMatrix cm = new ColorMatrix();
        // Contrast multiplies red, green, blue and alpha, and mBrightness is added to each colour
        // channel on the 0–255 scale. The default of 1.0 therefore adds 1 to every colour value.
        cm.set(new float[] {
                mContrast, 0, 0, 0, mBrightness,
                0, mContrast, 0, 0, mBrightness,
                0, 0, mContrast, 0, mBrightness,
                0, 0, 0, mContrast, 0 });

        final ColorMatrix cm1 = new ColorMatrix();
        cm1.setSaturation(mSaturation);
        mContrastPaint.setColorFilter(new ColorMatrixColorFilter(cm));
        mSaturationPaint.setColorFilter(new ColorMatrixColorFilter(cm1));

        if ((!mNewBitmap) && (mFilePath != null)) {
            final BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = 3;
            mNewBitmap = true;
            final Bitmap bitmap1 = BitmapFactory.decodeFile(mFilePath, options);
            if (bitmap1 != null) {

                // For a landscape picture the width is fitted to the view, for a portrait one the
                // height. For example, a decoded 640x480 with mWidth 320 becomes 320x240, and a
                // 300x400 with mHeight 230 becomes 172x230.
                if (bitmap1.getWidth() >= bitmap1.getHeight()) {
                    final Bitmap temp = BitmapFactory.decodeFile(mFilePath, options);
                    mBitmap1 = Bitmap.createScaledBitmap(temp, mWidth, (mWidth * bitmap1.getHeight()) / bitmap1.getWidth(), true);
                } else {
                    mBitmap1 = Bitmap.createScaledBitmap(BitmapFactory.decodeFile(mFilePath, options), (mHeight * bitmap1.getWidth()) / bitmap1.getHeight(), mHeight, true);
                }

                mBWidth = mBitmap1.getWidth();
                mBHeight = mBitmap1.getHeight();
                bitmap1.recycle();
            }
            System.gc();
        }

        // Two passes apply the filters: the saturation filter draws the preview into mBitmap2, and
        // then mBitmap2 is drawn to the screen through the contrast/brightness filter.
        if (mBitmap1 != null) {
            canvas.drawRect(0, 0, mBitmap1.getWidth(), mBitmap1.getHeight(), mPaintBack);
            mCanvas.drawBitmap(mBitmap1, 0, 0, mSaturationPaint);
            canvas.drawBitmap(mBitmap2, 0, 0, mContrastPaint);
        }
        canvas.drawRect(mRect, mPaint);
        // Corner hatching marks the resize handle. For example, mWidth 480 gives end 48 with a
        // step of 12, so four diagonal lines are drawn at offsets 0, 12, 24 and 36.
        final int end = mWidth / 10;
        for (int offset = 0; offset < end; offset += (end / 4)) {
            canvas.drawLine(mRect.right - offset, mRect.bottom, mRect.right, mRect.bottom - offset, mPaint);
        }
    }

    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        mWidth = MeasureSpec.getSize(widthMeasureSpec);
        mHeight = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(mWidth, mHeight);
        // The measured size is reported in full, but the image area and the saved output then use
        // only 90% of the height.
        mHeight = (mHeight * 90) / 100;
        mPaint.setStrokeWidth(mWidth / 200);

        mBitmap2 = Bitmap.createBitmap(mWidth, mHeight, Bitmap.Config.ARGB_8888);
        mCanvas = new Canvas(mBitmap2);
    }

    public void saveImage() {
        Bitmap bitmap = null;
        Bitmap icon;
        String id1;

        // The preview is released before the larger decode to free memory, and setting mNewBitmap
        // below keeps onDraw from loading it again.
        if (mBitmap1 != null) {
            mBitmap1.recycle();
            mBitmap1 = null;
            System.gc();
        }

        final ColorMatrix cm = new ColorMatrix();
        cm.set(new float[] {
                mContrast, 0, 0, 0, mBrightness,
                0, mContrast, 0, 0, mBrightness,
                0, 0, mContrast, 0, mBrightness,
                0, 0, 0, mContrast, 0 });
        final ColorMatrix cm1 = new ColorMatrix();
        cm1.setSaturation(mSaturation);
        mContrastPaint.setColorFilter(new ColorMatrixColorFilter(cm));
        mSaturationPaint.setColorFilter(new ColorMatrixColorFilter(cm1));

        // Pads the slot number to two digits, such as 7 to "07", to match the two characters that
        // ImageAdapter reads before ".png".
        if (mId < 10) {
            id1 = "0" + String.valueOf(mId);
        } else {
            id1 = String.valueOf(mId);
        }

        final File file = new File(Environment.getExternalStorageDirectory() + "/" + "sstv/tximages/" + id1 + ".png");
        final File fileicon = new File(Environment.getExternalStorageDirectory() + "/" + "sstv/tximages/thumbs/" + id1 + ".png");
        try {
            final BitmapFactory.Options options = new BitmapFactory.Options();

            options.inSampleSize = 1;
            mNewBitmap = true;
            bitmap = null;

            // counter is raised before each try, so the sample sizes tried are 3, 4, 5 and 6. The
            // loop stops at the first decode that does not run out of memory.
            int counter = 2;
            boolean memoryok = false;

            do {
                counter++;
                try {
                    options.inSampleSize = counter;
                    bitmap = BitmapFactory.decodeFile(mFilePath, options);
                    memoryok = true;
                } catch (final OutOfMemoryError e) {
                    Log.e(TAG, "Out of memory error");
                }
            } while ((counter < 6) && (memoryok == false));

            if (bitmap != null) {
                // Ratios from preview pixels to decoded pixels. For example, a 1000-wide decode
                // over a 320-wide preview gives wr 3.125, so a box left edge of 40 becomes 125.
                float wr = bitmap.getWidth() / mBWidth;
                float hr = bitmap.getHeight() / mBHeight;

                if (mBitmap2 != null) {
                    mBitmap2.recycle();
                    mBitmap2 = null;
                    System.gc();
                }
                if (mRect.left < 0) {
                    mRect.left = 0;
                }
                if (mRect.top < 0) {
                    mRect.top = 0;
                }
                Bitmap bitmap1;
                bitmap1 = Bitmap.createBitmap(bitmap, (int) (mRect.left * wr), (int) (mRect.top * hr), (int) (mRect.width() * wr), (int) (mRect.height() * hr));
                bitmap.recycle();
                System.gc();
                // Saturation first, then contrast and brightness, as the preview shows them.
                final Bitmap saturated = Bitmap.createBitmap(mWidth, mHeight, Bitmap.Config.ARGB_8888);
                new Canvas(saturated).drawBitmap(Bitmap.createScaledBitmap(bitmap1, mWidth, mHeight, true), 0, 0, mSaturationPaint);
                bitmap = Bitmap.createBitmap(mWidth, mHeight, Bitmap.Config.ARGB_8888);
                new Canvas(bitmap).drawBitmap(saturated, 0, 0, mContrastPaint);
                Log.v(TAG, "ImageAdjust " + mWidth + " " + mHeight + " " + mIconWidth + " " + mIconHeight);
                // Opened only now, so that a slot's own picture can be read before it is rewritten.
                final FileOutputStream out = new FileOutputStream(file);
                final FileOutputStream outicon = new FileOutputStream(fileicon);
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                // mIconWidth and mIconHeight must already be positive through their setters,
                // because createScaledBitmap rejects a zero size.
                icon = Bitmap.createScaledBitmap(bitmap, mIconWidth, mIconHeight, true);
                icon.compress(Bitmap.CompressFormat.PNG, 50, outicon);
                icon.recycle();
            }
            // After a save, the crop box and both bitmaps are gone, so the view is not meant to be
            // drawn or touched again.
            mRect = null;
            System.gc();

        } catch (final FileNotFoundException e) {
            e.printStackTrace();
        }

    }

    public void setBrightness(float brightness) {
        mBrightness = brightness;
        invalidate();
    }

    public void setContrast(float contrast) {
        mContrast = contrast;
        invalidate();
    }

    public void setSaturation(float saturation) {
        mSaturation = saturation;
        invalidate();
    }

    public void setImage(String file, int id) {
        mId = id;
        mFilePath = file;
        invalidate();
    }

    public boolean onTouchEvent(MotionEvent event) {
        int x;
        int y;

        switch (event.getAction()) {
        // Only release and move are handled. Returning true keeps the move events coming after the
        // first touch.
        case MotionEvent.ACTION_UP:
            mSizing = false;
            break;
        case MotionEvent.ACTION_MOVE:
            y = (int) event.getY();
            x = (int) event.getX();

            mRect = calcRect(mRect, x, y);

            invalidate();

            break;
        }
        return true;

    }

    /**
     * Picks between resizing and moving. A touch from 30 pixels inside to 60 pixels outside the
     * bottom-right corner, or any move while resizing has started, resizes the box. Any other
     * touch moves it.
     */
    private Rect calcRect(Rect rect, int x, int y) {
        final int w = rect.right - rect.left;
        final int h = rect.bottom - rect.top;

        int left;
        int top;
        int right;
        int bottom;

        if (((x < (rect.right + 60)) && (x > (rect.right - 30)) && ((y < (rect.bottom + 60)) && (y > (rect.bottom - 30)))) || (mSizing)) {
            mSizing = true;

            // The width is kept at least mWidth/7 and the right edge within the preview. The
            // height follows at 256/320 of the width, and x is pulled back if the bottom would
            // pass mBHeight. For example, a box at 0,0 dragged to x 200 becomes 0,0,200,160.
            if ((x - rect.left) < mWidth / 7) {
                x = rect.left + mWidth / 7;
            }
            if (x > mBWidth) {
                x = (int) mBWidth;
            }
            if ((rect.top + (((x - rect.left) * 256) / 320)) > mBHeight) {
                x = (int) ((mBHeight - rect.top) * 320.0f) / 256 + rect.left;
            }

            rect.set(rect.left, rect.top, x, rect.top + ((x - rect.left) * 256) / 320);
        } else {

            // The box is centred on the touch and clamped to stay inside the preview. For example,
            // a 160x128 box touched at (50,300) with mBHeight 240 centres at (80,176), which gives
            // 0,112,160,240.
            if ((x - (w / 2)) < 0) {
                x = w / 2;
            }
            if ((y - (h / 2)) < 0) {
                y = h / 2;
            }
            if (((x + (w / 2)) > mBWidth)) {
                x = (int) (mBWidth - (w / 2));
            }
            if (((y + (h / 2)) > mBHeight)) {
                y = (int) (mBHeight - (h / 2));
            }

            left = x - w / 2;
            top = y - h / 2;
            right = x + w / 2;
            bottom = y + h / 2;
            rect.set(left, top, right, bottom);
        }

        return rect;
    }
}
