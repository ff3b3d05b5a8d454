/*
 * Keeps a list of text items, lets the user select and drag them by touch, and restyles the
 * selected one through setter calls. It paints them into an offscreen bitmap whose shape is fixed
 * at 320:256. Items are vectorlist objects in result, and mSelected indexes into that list or is
 * -1 when nothing is selected. Each setter and each drag builds a new vectorlist for the selected
 * item and puts it at the same index, then calls invalidate so onDraw repaints everything. Touches
 * report to an OnTemplateChangedListener, which must be set before the first touch or remove.
 * saveImage writes the last rendered bitmap as a PNG.
 */
package com.drasavio.sstv;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.os.Environment;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class TemplateEdit extends View

{
	/**
	 * Target of all drawing, created in onMeasure together with mCanvas, so onDraw needs a
	 * completed measure pass first.
	 */
	private Bitmap mBitmap;
	private Canvas mCanvas;
	private OnTemplateChangedListener mListener;
	/**
	 * Draw order follows list order: index 0 is painted first, beneath the rest.
	 */
	private ArrayList<vectorlist> result = new ArrayList<vectorlist>();
	private final Paint mPaint = new Paint();
	private final Paint mSelectionPaint = new Paint();
	private final Paint mStrokePaint = new Paint();
	/**
	 * Replaced by the measured size in onMeasure; every new or rebuilt item is given these as the
	 * canvas size.
	 */
	private int mWidth = 320;
	private int mHeight = 256;
	/**
	 * With -1 every setter does nothing, while getColor and getStrokeColor need a value of 0 or
	 * more.
	 */
	private int mSelected = -1;
	/**
	 * Fill color for items made by add; setColor also stores here, so later items take the last
	 * fill chosen.
	 */
	private int mColor = 0xffff0000;
	private int mStrokeColor = 0xff000000;

	/**
	 * templateChanged carries the touched item's text, font size and stroke value;
	 * templateTextEdit passes true or false to show or hide the host's editing controls.
	 */
	public interface OnTemplateChangedListener
	{
		void templateChanged(String text, int fontSize, int stroke);

		void templateTextEdit(boolean status);
	}

	public TemplateEdit(Context context)
	{
		super(context);
		init();
	}

	public TemplateEdit(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init();
	}

	public void setListener(OnTemplateChangedListener l)
	{
		mListener = l;
	}

	/**
	 * Only starting values for the shared paints: onDraw overwrites color, text size and stroke
	 * width for each item. The dashed 3-pixel selection outline is the part that stays.
	 */
	private void init()
	{
		mPaint.setColor(0xffff0000);
		mPaint.setTextSize(200);
		mPaint.setStyle(Paint.Style.FILL);

		mStrokePaint.setARGB(0xff, 0, 0, 0);
		mStrokePaint.setStyle(Paint.Style.STROKE);

		mSelectionPaint.setColor(0xff000000);
		mSelectionPaint.setStyle(Paint.Style.STROKE);
		mSelectionPaint.setStrokeWidth(3);
		mSelectionPaint.setPathEffect(new DashPathEffect(new float[] { 3, 3 }, 0.0f));
		mSelected = -1;
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		// The bitmap is cleared to opaque white and every item is repainted, because changes swap
		// whole items instead of patching pixels.
		mCanvas.drawColor(0xffffffff);

		for (int i = 0; i < result.size(); i++)
		{
			String call = result.get(i).getname();
			float left = result.get(i).getLeft();
			float top = result.get(i).getTop();
			float right = result.get(i).getRight();
			float bottom = result.get(i).getBottom();

			int fontsize = result.get(i).getFontSize();

			mPaint.setTextSize(fontsize);
			mPaint.setColor(result.get(i).getColor());
			mStrokePaint.setColor(result.get(i).getStrokeColor());
			mStrokePaint.setTextSize(fontsize);

			float x = result.get(i).getX();
			float y = result.get(i).getY();
			// Stroke is stored relative to font size: width = stroke / 400 * fontsize, truncated.
			// Stroke 10 at size 100 gives 2 pixels. Stroke 1 at size 100 gives 0.25, which becomes
			// 0, so no outline is drawn.
			int stroke = (int) ((result.get(i).getStroke() / 400.0f) * fontsize);

			// The outline goes down first so the fill is painted over it and hides its inner half.
			if (stroke > 0)
			{
				mStrokePaint.setStrokeWidth(stroke);
				mCanvas.drawText(call, x, y, mStrokePaint);
			}
			mCanvas.drawText(call, x, y, mPaint);

			// The dashed box goes into the same bitmap, so a PNG saved while an item is selected
			// includes it.
			if ((i) == mSelected)
			{
				mCanvas.drawRect(left, top, right, bottom, mSelectionPaint);

			}
		}
		// The finished bitmap reaches the screen only here.
		canvas.drawBitmap(mBitmap, 0, 0, mPaint);
	}

	@Override
	protected void onMeasure(int width, int height)
	{
		super.onMeasure(width, height);

		// The height is derived from the width to keep the 320:256 shape: width 1080 gives 1080 *
		// 256 / 320 = 864. If either size is zero, the previous bitmap is kept.
		mWidth = MeasureSpec.getSize(width);
		mHeight = MeasureSpec.getSize(height);

		if ((mHeight > 0) && (mWidth > 0))
		{
			mHeight = (mWidth * 256) / 320;
			this.setMeasuredDimension(mWidth, mHeight);

			// A new bitmap on every measure loses the old pixels, which is harmless since onDraw
			// repaints all items.
			mBitmap = Bitmap.createBitmap(mWidth, mHeight,
					Bitmap.Config.ARGB_8888);
			mCanvas = new Canvas(mBitmap);
			invalidate();
		}
	}

	public void setText(String call)
	{
		// The guard shared by every setter: the call is ignored while nothing is selected.
		if ((result.size() > 0) && (mSelected > -1))

		{
			int strokecolor = result.get(mSelected).getStrokeColor();
			// The stored getX1/getY1 are passed back as the position, so the item stays in place
			// while its text changes.
			int x = result.get(mSelected).getX1();
			int y = result.get(mSelected).getY1();
			int color = result.get(mSelected).getColor();
			int fontsize = result.get(mSelected).getFontSize();
			int stroke = result.get(mSelected).getStroke();

			// Removing and then re-adding at the same index keeps the draw order, and keeps
			// mSelected on the edited item.
			result.remove(mSelected);

			result.add(mSelected, new vectorlist(call, fontsize, stroke, color,
					strokecolor, mStrokePaint, x, y, mWidth, mHeight));
			invalidate();
		}
	}

	public void setFontSize(int size)
	{
		if ((result.size() > 0) && (mSelected > -1))

		{
			String call = result.get(mSelected).getname();
			int strokecolor = result.get(mSelected).getStrokeColor();
			int x = result.get(mSelected).getX1();
			int y = result.get(mSelected).getY1();
			int color = result.get(mSelected).getColor();
			int stroke = result.get(mSelected).getStroke();

			result.remove(mSelected);

			result.add(mSelected, new vectorlist(call, size, stroke, color,
					strokecolor, mStrokePaint, x, y, mWidth, mHeight));
			invalidate();
		}
	}

	/**
	 * The raw value is kept; onDraw scales it by fontsize / 400 when painting.
	 */
	public void setStroke(int stroke)
	{
		if ((result.size() > 0) && (mSelected > -1))

		{
			String call = result.get(mSelected).getname();
			int strokecolor = result.get(mSelected).getStrokeColor();
			int x = result.get(mSelected).getX1();
			int y = result.get(mSelected).getY1();
			int color = result.get(mSelected).getColor();
			int size = result.get(mSelected).getFontSize();

			result.remove(mSelected);

			result.add(mSelected, new vectorlist(call, size, stroke, color,
					strokecolor, mStrokePaint, x, y, mWidth, mHeight));
			invalidate();
		}
	}

	/**
	 * Requires a selection. With mSelected at -1, List.get throws.
	 */
	public int getColor()
	{
		return result.get(mSelected).getColor();
	}

	public void setColor(int color)
	{
		if ((result.size() > 0) && (mSelected > -1))

		{
			// Remembered for add as well, so the next new item uses this fill.
			mColor = color;
			int fontsize = result.get(mSelected).getFontSize();
			String call = result.get(mSelected).getname();
			int strokecolor = result.get(mSelected).getStrokeColor();
			int x = result.get(mSelected).getX1();
			int y = result.get(mSelected).getY1();
			int stroke = result.get(mSelected).getStroke();

			result.remove(mSelected);

			result.add(mSelected, new vectorlist(call, fontsize, stroke, color,
					strokecolor, mStrokePaint, x, y, mWidth, mHeight));
			invalidate();
		}
	}

	public int getStrokeColor()
	{
		return result.get(mSelected).getStrokeColor();
	}

	public void setStrokeColor(int strokecolor)
	{
		if ((result.size() > 0) && (mSelected > -1))

		{
			mStrokeColor = 0xff000000;
			int fontsize = result.get(mSelected).getFontSize();
			String call = result.get(mSelected).getname();
			int color = result.get(mSelected).getColor();
			int x = result.get(mSelected).getX1();
			int y = result.get(mSelected).getY1();
			int stroke = result.get(mSelected).getStroke();

			result.remove(mSelected);

			result.add(mSelected, new vectorlist(call, fontsize, stroke, color,
					strokecolor, mStrokePaint, x, y, mWidth, mHeight));
			invalidate();
		}
	}

	public void add()
	{
		// New items start with the text notext, size 100 and stroke 1 (no visible outline),
		// centred on the canvas. They go in at index 0, so they are drawn under older items but
		// are the first tested on touch.
		result.add(0, new vectorlist("notext", 100, 1, mColor, mStrokeColor,
				mStrokePaint, mWidth / 2, mHeight / 2, mWidth, mHeight));
		invalidate();
	}

	public void remove()
	{
		{
			// With no selection nothing is removed. The selection is still cleared, and the last
			// listener call always passes false.
			if (mSelected >= 0)
				result.remove(mSelected);

			if (result.size() == 0)
			{
				mListener.templateTextEdit(false);
			} else
			{
				mListener.templateTextEdit(true);
			}

			mSelected = -1;

			mListener.templateTextEdit(false);
			invalidate();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		switch (event.getAction())
		{
		case MotionEvent.ACTION_DOWN:

			// Each press starts with no selection; only a press strictly inside an item's bounds
			// selects it.
			mSelected = -1;

			for (int i = 0; i < result.size(); i++)
			{
				if ((event.getX() > result.get(i).getLeft())
						&& (event.getX() < result.get(i).getRight())
						&& (event.getY() > result.get(i).getTop())
						&& (event.getY() < result.get(i).getBottom()))
				{
					mSelected = i;
					// Setting i to the size ends the loop, so the lowest index containing the
					// point wins.
					i = result.size();

					mListener.templateChanged(result.get(mSelected).getname(),
							result.get(mSelected).getFontSize(),
							result.get(mSelected).getStroke());
				}
			}

			if (mSelected < 0)
			{
				mListener.templateTextEdit(false);
			} else
			{
				mListener.templateTextEdit(true);
			}

			break;

		case MotionEvent.ACTION_MOVE:
			// Dragging rebuilds the selected item at the touch point; invalidate runs even with no
			// selection.
			if (mSelected > -1)
			{
				String temp = result.get(mSelected).getname();
				int fs = result.get(mSelected).getFontSize();
				int color = result.get(mSelected).getColor();
				int stroke = result.get(mSelected).getStroke();
				int strokecolor = result.get(mSelected).getStrokeColor();

				result.remove(mSelected);
				result.add(mSelected, new vectorlist(temp, fs, stroke, color,
						strokecolor, mStrokePaint, (int) event.getX(),

						(int) event.getY(), mWidth, mHeight));
			}
			invalidate();
			break;

		case MotionEvent.ACTION_UP:

			break;

		}

		// Returning true claims the gesture, so MOVE and UP events keep arriving.
		return true;
	}

	public void loadData(ArrayList<vectorlist> array)
	{
		// Copies the references into a new ArrayList, so later adds and removes here leave the
		// caller's list unchanged; the vectorlist objects themselves are shared.
		result = new ArrayList<vectorlist>(array);
	}

	public ArrayList<vectorlist> saveData()
	{

		// Returns the live list rather than a copy.
		return result;
	}

	public void saveImage(int id)
	{
		String id1;

		// Ids below 10 get a leading zero: 7 becomes 07.png and 12 stays 12.png, under
		// sstv/tximages/thumbs in external storage.
		if (id < 10)
		{
			id1 = "0" + String.valueOf(id);
		} else
		{
			id1 = String.valueOf(id);
		}

		File file = new File(Environment.getExternalStorageDirectory()
				+ "/sstv/tximages/thumbs/" + id1 + ".png");

		try
		{
			// The folder must already exist, or this throws FileNotFoundException, which the catch
			// below only prints.
			FileOutputStream out = new FileOutputStream(file);
			// The bitmap stays: the view may draw again, or save again, before it is measured.
			mBitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
		} catch (IOException e)
		{

			e.printStackTrace();
		}
	}

}
