/*
 * Draws a colour chooser: a square whose horizontal axis is saturation and vertical axis is value
 * for the current hue, a hue bar beside it, and two swatches below for the last colour set and the
 * colour now picked. onMeasure records the size, touch moves store the finger position, and onDraw
 * turns that position, or a colour passed to setcolor, into marker positions. Each draw then
 * repaints everything, reports the picked colour to the listener and keeps it for getColor.
 */
package com.drasavio.sstv;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ComposeShader;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Shader;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

/**
 * Color picker with a saturation/value box and a hue bar.
 */
public class ColorDialogView extends View {
    /**
     * Debugging tag
     */
    static private final String TAG = "MyActivity";

    /**
     * Notified whenever the picked color changes.
     */
    public interface OnColorChangedListener {
        void colorChanged(int color);
    }


    /* our color pickers listener */
    private OnColorChangedListener mListener;


    /**
     * mSwatchPaint is reused for both preview swatches.
     */
    public ColorDialogView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mBox1PaintBlack.setColor(Color.BLACK);
        mBox1PaintBlack.setStyle(Paint.Style.STROKE);
        mBox1PaintWhite.setColor(Color.WHITE);
        mBox1PaintWhite.setStyle(Paint.Style.STROKE);
        mSwatchPaint = new Paint();
        Paint mPaintWhiteBorder = new Paint();
        mPaintWhiteBorder.setColor(Color.WHITE);
        mPaintWhiteBorder.setStyle(Paint.Style.STROKE);


        Log.v(TAG, "draw colordialog");
    }

    /**
     * Only one listener is kept; a later call replaces it, and null stops notifications.
     */
    public void setListener(OnColorChangedListener l) {
        mListener = l;
    }

    private int mX = 0;
    private int mY = 0;
    private int mY1 = 0;
    private int mX2 = 0;
    private int mY2 = 0;
    /**
     * Colour requested through setcolor; white means no pending request, so setcolor with white
     * leaves the markers where the last touch put them.
     */
    private int mColor = Color.WHITE;
    private int mColorold = Color.WHITE;
    /**
     * Size from the last onMeasure; nothing is drawn while either is 0.
     */
    private int mwidth = 0;
    private int mheight = 0;
    private int mReturnColor = 0;
    private int mHue;


    /**
     * Hue bar stops from top to bottom: red, magenta, blue, cyan, green, yellow, red, matching
     * pos2RGB, where hue falls from 360 at the top to 0 at the bottom.
     */
    private final int[] mGradient = new int[]{Color.rgb(255, 0, 0),
            Color.rgb(255, 0, 255),
            Color.rgb(0, 0, 255),
            Color.rgb(0, 255, 255),
            Color.rgb(0, 255, 0),
            Color.rgb(255, 255, 0),
            Color.rgb(255, 0, 0)};
    private final float[] mGradientstep = new float[]{0.0F, 0.1666667F,
            0.3333333F, 0.5F, 0.666667F, 0.8333333F, 1.0F};

    private final Paint mPaint = new Paint();
    private final Paint mPaintBar = new Paint();

    private final Paint mBox1PaintBlack = new Paint();
    private final Paint mBox1PaintWhite = new Paint();
    private final Paint mSwatchPaint;


    @Override
    protected void onDraw(Canvas canvas) {

        if (mwidth > 0 && mheight > 0) {
            int width = mwidth;
            // The square takes 82% of the width and the bar runs from 85% to 99%; the swatches
            // reach 1.2 × 0.82 = 0.984 of the width, so all fit in the square view.
            int boxheight = (int) (0.82F * width);

            Rect box = new Rect(0, 0, boxheight, boxheight);
            Rect box1 = new Rect((int) (0.85F * width), 0,
                    (int) (0.99F * width), boxheight);


            // A pending setcolor request wins over the touch position and moves both markers to
            // that colour.
            if (mColor != Color.WHITE) {
                mY1 = (int) rgb2Pos(mColor, box1.bottom - box1.top);
                int[] pos = rgb2Pos1(mColor, box.right - box.left, box.bottom
                        - box.top);
                mX2 = pos[0];
                mY2 = pos[1];
                mHue = pos[2];
                mColorold = mColor;
            } else {
                // Otherwise the touch is tested against the hue bar first, then the square; a
                // touch outside both changes nothing.
                if (mX >= box1.left && mY >= box1.top && mX <= box1.right
                        && mY <= box1.bottom) {
                    mHue = pos2RGB(mY, (box1.bottom - box1.top));
                    mY1 = mY;
                } else {
                    if (mX >= box.left && mY >= box.top && mX <= box.right
                            && mY <= box.bottom) {
                        mX2 = mX;
                        mY2 = mY;
                    }
                }
            }
            // Clears the request so later draws follow touches again.
            mColor = Color.WHITE;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            }

            // White-to-black vertically times white-to-hue horizontally: top-left white, top-right
            // the pure hue, bottom black.
            Shader shader = new LinearGradient(0.0F, 0.0F, 0.0F, boxheight,
                    Color.WHITE, Color.BLACK, Shader.TileMode.CLAMP);
            Shader shader1 = new LinearGradient(0.0F, 0.0F, boxheight, 0.0F,
                    Color.WHITE, mHue, Shader.TileMode.CLAMP);
            ComposeShader boxShader = new ComposeShader(shader, shader1, PorterDuff.Mode.MULTIPLY);
            mPaint.setShader(boxShader);
            Shader shader2 = new LinearGradient(0.0F, 0.0F, 0.0F, boxheight, mGradient, mGradientstep, Shader.TileMode.CLAMP);
            mPaintBar.setShader(shader2);


            canvas.drawRect(box, mPaint);

            canvas.drawRect(box1, mPaintBar);

            canvas.drawLine(box1.left, mY1 - 2, box1.right, mY1 - 2,
                    mBox1PaintBlack);
            canvas.drawLine(box1.left, mY1 + 2, box1.right, mY1 + 2,
                    mBox1PaintBlack);

            canvas.drawLine(box1.left, mY1 - 3, box1.right, mY1 - 3,
                    mBox1PaintWhite);
            canvas.drawLine(box1.left, mY1 + 3, box1.right, mY1 + 3,
                    mBox1PaintWhite);

            // Alternating black and white rings of radius 5 to 8, visible on light and dark areas.
            canvas.drawCircle(mX2, mY2, 5.0F, mBox1PaintBlack);

            canvas.drawCircle(mX2, mY2, 7.0F, mBox1PaintWhite);

            canvas.drawCircle(mX2, mY2, 6.0F, mBox1PaintBlack);

            canvas.drawCircle(mX2, mY2, 8.0F, mBox1PaintWhite);


            // Marker position as fractions of the square gives saturation (x) and value (1 − y)
            // for the selected hue.
            int picked = pos2RGB1(mX2 / (float) (box.right - box.left), mY2
                    / (float) (box.bottom - box.top), mHue);
            mSwatchPaint.setColor(picked);
            canvas.drawRect(boxheight * 0.6F, 1.02F * boxheight, 0.99F
                    * boxheight, 1.2F * boxheight, mSwatchPaint);


            mSwatchPaint.setColor(mColorold);
            canvas.drawRect(boxheight * 0.1F, 1.02F * boxheight,
                    0.5F * boxheight, 1.2F * boxheight, mSwatchPaint);

            // The listener is called on every draw, whether or not the colour changed.
            if (mListener != null) {
                mListener.colorChanged(picked);
            }

            mReturnColor = picked;
        }// mwidth, mheight

    }

    private int pos2RGB1(float xpos, float ypos, int rgb) {
        float[] hsv = new float[3];
        hsv[0] = 0.0F;
        hsv[1] = 0.0F;
        hsv[2] = 0.0F;
        Color.colorToHSV(rgb, hsv);
        hsv[1] = xpos;
        hsv[2] = (1.0F - ypos);
        rgb = Color.HSVToColor(hsv);
        return rgb;
    }

    /**
     * Returns marker x, marker y and the pure hue colour; saturation 0.5 and value 0.25 in a 200
     * px square give (100, 150).
     */
    private int[] rgb2Pos1(int rgb, int rightx, int boxbottom) {
        float[] hsv = new float[3];
        hsv[0] = 0.0F;
        hsv[1] = 0.0F;
        hsv[2] = 0.0F;
        int[] pos = new int[3];
        Color.colorToHSV(rgb, hsv);
        pos[0] = (int) (rightx * hsv[1]);
        pos[1] = (int) (boxbottom - boxbottom * hsv[2]);
        hsv[1] = 1.0F;
        hsv[2] = 1.0F;
        pos[2] = Color.HSVToColor(hsv);
        return pos;
    }

    /**
     * Bar position for rgb's hue: blue (240) on a 300 px bar gives 300 − 200 = 100; pos2RGB(100,
     * 300) gives 360 − 120 = 240 back.
     */
    private float rgb2Pos(int rgb, int h) {
        float[] hsv = new float[3];
        hsv[0] = 1.0F;
        hsv[1] = 1.0F;
        hsv[2] = 1.0F;
        Color.colorToHSV(rgb, hsv);
        float p = h - hsv[0] * h / 360.0F;
        return p;
    }

    private int pos2RGB(float y, int h) {
        float[] hsv = new float[3];
        hsv[0] = (360.0F - y / h * 360.0F);
        hsv[1] = 1.0F;
        hsv[2] = 1.0F;
        return Color.HSVToColor(hsv);
    }




    /*
     * set the color shown by the picker
     *
     * @param color
     *            the color to select
     */
    public void setcolor(int color) {
        mColor = color;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The view is made square from the width; the height is kept only to gate drawing.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        mwidth = MeasureSpec.getSize(widthMeasureSpec);
        mheight = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(mwidth, mwidth);
    }


    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only moves are handled, so a tap without dragging moves no marker; returning true keeps
        // the gesture's later events coming after ACTION_DOWN.
        switch (event.getAction()) {

            case MotionEvent.ACTION_MOVE:
                mY = (int) event.getY();
                mX = (int) event.getX();
                invalidate();
                break;
        }
        return true;

    }

    public int getColor() {
        return mReturnColor;
    }

}
