/*
 * Builds the picture to transmit on an offscreen bitmap and shows it. Each draw fills the bitmap
 * white and lays the scaled background image over it. It then draws each template text item with
 * its placeholders filled from the contact data, and finally the optional header bar and position
 * line. getImage returns that bitmap. Width and Height come from onMeasure and keep a 320 × 256
 * shape.
 */
package com.drasavio.sstv;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.Iterator;

public class TXDisplay extends View {
	private static final String TAG = "MyActivity";
	private Bitmap bitmap1;
	private Bitmap bitmap2;
	private Canvas canvas1;
	private int Width = 320;
	private int Height = 256;
	private final Paint paint = new Paint();
	private final Paint paint1 = new Paint();
	private final Paint paint2 = new Paint();
	private final Paint strokePaint = new Paint();
	private final Paint p = new Paint();
	private int y = 0;
	private int lasty = 0;
	private String call = "";
	private String rstr = "";
	private String rsts = "";
	private String name = "";
	private String qth = "";
	private boolean line = false;
	private String mycall = "";
	private String version = "";
	private final Rect bounds = new Rect();
	private boolean header = false;
	private int headerBackground = 0;
	private int headerForeground = 0;
	/**
	 * Each item's position and font size are given in the item's own Width × Height space and are
	 * scaled to the view when drawn.
	 */
	private ArrayList<vectorlist> result = new ArrayList<vectorlist>();

	public TXDisplay(Context context, AttributeSet attrs) {
		super(context, attrs);
		p.setColor(Color.RED);
		init();
	}

	public TXDisplay(Context context) {
		super(context);
		p.setColor(Color.RED);
		init();
	}

	private void init() {
		paint.setColor(Color.RED);
		strokePaint.setARGB(255, 0, 0, 0);
		strokePaint.setStyle(Paint.Style.STROKE);
		paint1.setColor(Color.BLACK);
		paint1.setTextSize(40);
		paint1.setTypeface(Typeface.DEFAULT_BOLD);
		paint1.setAntiAlias(true);
		paint2.setColor(Color.LTGRAY);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// In the layout editor only a white fill is drawn.
		if (!isInEditMode()) {
			paint2.setColor(headerBackground);
			paint1.setColor(headerForeground);
			// Created once, at the size current on the first draw, and kept until recycle.
			if (bitmap1 == null)
				bitmap1 = Bitmap.createBitmap(Width, Height, Bitmap.Config.ARGB_8888);
			if (canvas1 == null)
				canvas1 = new Canvas(bitmap1);
			canvas1.drawColor(Color.WHITE);
			if (bitmap2 != null) {
				bitmap2 = Bitmap.createScaledBitmap(bitmap2, Width, Height, true);
				canvas1.drawBitmap(bitmap2, 0, 0, paint);
			}
			if (result.size() > 0) {
				vectorlist temp;
				String temptext;
				int color;
				int strokecolor;
				int iStroke;
				float x;
				float y;
				int fontsize;
				Iterator<vectorlist> myVeryOwnIterator = result.iterator();
				while (myVeryOwnIterator.hasNext()) {
					temp = myVeryOwnIterator.next();
					temptext = temp.getname();
					// Integer scaling: font 40 designed at width 320 and shown at width 640
					// becomes 80.
					fontsize = temp.getFontSize() * Width / temp.Width;
					paint.setTextSize(fontsize);
					strokePaint.setTextSize(fontsize);
					x = temp.getX() * Width / temp.Width;
					y = temp.getY() * Height / temp.Height;
					color = temp.getColor();
					strokecolor = temp.getStrokeColor();
					paint.setColor(color);
					strokePaint.setColor(strokecolor);
					float Stroke = 0;
					Stroke = temp.getStroke();
					// Outline width is stroke/400 of the font size, so stroke 20 at font 80 gives
					// 4; a result under 1 keeps the previous width.
					Stroke = Stroke / 400.0f;
					Stroke = fontsize * Stroke;
					iStroke = (int) Stroke;
					if (iStroke > 0)
						strokePaint.setStrokeWidth(iStroke);
					// %c, %n, %r, %s, %q and %m are replaced by call, name, rstr, rsts, qth and
					// mycall.
					temptext = temptext.replace("%c", call);
					temptext = temptext.replace("%n", name);
					temptext = temptext.replace("%r", rstr);
					temptext = temptext.replace("%s", rsts);
					temptext = temptext.replace("%q", qth);
					temptext = temptext.replace("%m", mycall);
					// The outline is drawn first so the fill sits on top of it.
					canvas1.drawText(temptext, x, y, strokePaint);
					canvas1.drawText(temptext, x, y, paint);
				}
			}
			// The bar is Height/15 tall (17 at Height 256). mycall sits 10 px from the left and
			// the version text 10 px from the right, and both baselines are centred using the text
			// bounds.
			if (header) {
				String version1 = "DroidSSTV " + version;
				paint1.setTextSize(Height / 15);
				paint1.getTextBounds(version1, 0, version1.length(), bounds);
				int versionmargin = Width - (bounds.right - bounds.left) - 10;
				int rectheight = (Height / 15);
				int textheight = bounds.bottom - bounds.top;
				canvas1.drawRect(0, 0, Width, rectheight, paint2);
				canvas1.drawText(mycall, 10, rectheight - (rectheight - textheight + 2) / 2, paint1);
				canvas1.drawText(version1, versionmargin, rectheight - (rectheight - textheight + 2) / 2, paint1);
			}
			// Uses the y field set by setLinePos; the local y above exists only inside the
			// template block.
			if (line) {
				canvas1.drawLine(0, y, Width, y, p);
			}
			if(bitmap1!=null)canvas.drawBitmap(bitmap1, 0, 0, paint);

		}
		else
		{
			canvas.drawColor(Color.WHITE);
		}
	}

	public void recycle() {
		bitmap1 = null;
		bitmap2 = null;
		canvas1 = null;

	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		Width = MeasureSpec.getSize(widthMeasureSpec);
		Height = MeasureSpec.getSize(heightMeasureSpec);
		// The requested height is ignored; height follows width at 256/320.
		Height = Width * 256 / 320;
		if (bitmap2 != null)
			bitmap2 = Bitmap.createScaledBitmap(bitmap2, Width, Height, true);
		setMeasuredDimension(Width, Height);
	}

	public void setHeader(String mycall, String version, boolean header) {
		this.mycall = mycall;
		this.version = version;
		this.header = header;
		Log.v(TAG,"txdisplay header "+header+" "+mycall+" "+version);
		invalidate();
	}

	/**
	 * Maps image row 0–256 to view pixels, so row 128 at Height 512 gives 256; it redraws only
	 * when the row changes.
	 */
	public void setLinePos(int y) {
		this.y = (int) (y / 256.0f * Height);
		if (lasty != y)
			invalidate();
		lasty = y;
	}

	public void setLine(boolean line) {
		this.line = line;
	}

	/**
	 * No redraw is requested; the values appear on the next draw.
	 */
	public void setqsodata(String call, String rstr, String rsts, String name, String qth) {
		this.call = call;
		this.rstr = rstr;
		this.rsts = rsts;
		this.name = name;
		this.qth = qth;
	}

	public void setImage(Bitmap Image) {
		// A null image is ignored and the previous background stays.
		if (Image != null) {
			bitmap2 = Image;
			invalidate();
		}
	}

	public void setTemplate(ArrayList<vectorlist> array) {
		// Copies the list, so later changes to the caller's list do not affect drawing.
		result = new ArrayList<vectorlist>(array);
		invalidate();
	}

	public Bitmap getImage() {
		return bitmap1;
	}

	public void setHeaderBackground(int color) {
		headerBackground = color;
	}

	public void setHeaderForeground(int color) {
		headerForeground = color;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {

		// View's own handling sees every touch as well, so a long press opens the context menu.
		super.onTouchEvent(event);
		// A drag only triggers a redraw; returning true keeps the rest of the gesture's events
		// coming.
		switch (event.getAction()) {

		case MotionEvent.ACTION_MOVE: {

			int touchX = (int) event.getX();
			int touchY = (int) event.getY();

			invalidate();

			break;
		}
		}
		return true;
	}
}
