package com.drasavio.sstv;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/**
 * Spectrum display drawn on its own thread. setSample stores the data and sets candraw. The thread
 * paints one frame per request and then sleeps 150 ms.
 */
public class Waterfall extends SurfaceView implements SurfaceHolder.Callback {

	class MySurfaceViewThread extends Thread {
		private volatile boolean done;
		public MySurfaceViewThread() {
			done = false;
		}

		@Override
		public void run() {
			SurfaceHolder surfaceHolder = holder;

			while (!done) {

				if (candraw)
				{
					// Cleared before drawing, so a setSample arriving during this frame schedules
					// another frame instead of being lost.
					candraw = false;
					Canvas canvas = surfaceHolder.lockCanvas();
					draw(canvas);
					try {
						surfaceHolder.unlockCanvasAndPost(canvas);
					}catch (IllegalArgumentException e) {
						//ignored, the canvas could not be posted
					}
					long speed = 150;    //paint interval
					try {
						Thread.sleep(speed);
					} catch (InterruptedException e) {
						//
					}
				}
			}
		}

		/**
		 * Blocks the caller until run() returns. A finished thread cannot be started again, so
		 * pause() drops it and resume() builds a new one.
		 */
		public void requestExitAndWait() {
			// Make this thread stop running
			done = true;
			try {
				join();
			} catch (InterruptedException ex) {
				//
			}
		}
	}

	// *************  data for the spectrum display, the spectrum is painted to the canvas  ********************
	private final int binsize = 256;     //number of frequency bins
	private final double[] out = new double[binsize];
	private final double[] buffer1 = new double[binsize*2];
	private SurfaceHolder holder;
	private MySurfaceViewThread mySurfaceViewThread;
	private boolean hasSurface;

	
	private Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint gridPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Paint spectrumPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint dashedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint levelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private volatile boolean candraw = false;
	//width and height of the canvas
	private short cwidth = 1;
	private int cheight = 30;
    private float line800 = 0;
    private float line1200 = 0;
    private float line1500 = 0;
    private float line1900 = 0;
    private float line2300 = 0;
    private float line2700 = 0;
	private double level = 0;
	private int height = 0;
    private int delay = 2;
	private FFT rsfft;

	/** Constructor, Called by android */
    public Waterfall(Context context, AttributeSet attrs) {
		super(context, attrs);  // dont remove otherwise this view will not work in the layout xml
        this.isInEditMode();
        init();
        } 

	/** Constructor*/
    public Waterfall(Context context) {
		super(context);
        this.isInEditMode();
        init();
	}
	
	private void init() {
		holder = getHolder();
		holder.addCallback(this);
		hasSurface = false;

		Paint redPaint = new Paint();
		redPaint.setStyle(Style.FILL);
		redPaint.setColor(Color.RED);
		redPaint.setStrokeWidth(2.0f);
		redPaint.setAntiAlias(false);
		redPaint.setTextSize(20);
		redPaint.setTypeface(Typeface.MONOSPACE);

		textPaint = new Paint();
		textPaint.setStyle(Style.FILL_AND_STROKE);
		textPaint.setColor(Color.BLACK);
		textPaint.setStrokeWidth(1.0f);
		textPaint.setAntiAlias(true);
		textPaint.setTextSize(25);
		textPaint.setTypeface(Typeface.SERIF);

		gridPaint = new Paint();
		gridPaint.setStyle(Style.FILL_AND_STROKE);
		gridPaint.setColor(Color.YELLOW);
		gridPaint.setStrokeWidth(2.0f);
		gridPaint.setAntiAlias(true);

		spectrumPaint = new Paint();
		spectrumPaint.setStyle(Style.FILL_AND_STROKE);
		spectrumPaint.setColor(Color.WHITE);
		spectrumPaint.setStrokeWidth(2.0f);
		spectrumPaint.setAntiAlias(true);

        dashedPaint = new Paint();
        dashedPaint.setStyle(Style.FILL_AND_STROKE);
        dashedPaint.setColor(Color.WHITE);
        dashedPaint.setStrokeWidth(2.0f);
        dashedPaint.setAntiAlias(true);
        dashedPaint.setPathEffect(new DashPathEffect(new float[] {3, 3}, 0));

        levelPaint = new Paint();
        levelPaint.setStyle(Style.FILL);
        levelPaint.setColor(Color.GREEN);
        levelPaint.setStrokeWidth(2.0f);
        levelPaint.setAntiAlias(false);
        levelPaint.setTextSize(20);
        levelPaint.setTypeface(Typeface.MONOSPACE);

		rsfft = new FFT(binsize);

		//FFT bin positions of the displayed range and the marker lines
		line800 = 16;
		// The visible span is line2700 - line800 = 86.4 bins, spread by draw() over the canvas
		// width.
		line1200 = 38.4f;
		line1500 = 48;
		line1900 = 60.8f;
		line2300 = 73.6f;
		line2700 = 102.4f;
	}

	public void resume() {
		//app on resume()
		if (mySurfaceViewThread == null) {
			mySurfaceViewThread = new MySurfaceViewThread();
			if (hasSurface == true) mySurfaceViewThread.start(); //this is a dirty trick because surfaceCreated is only called once (see surfaceView), so if the app is onpaused and resumed, we need to start again start and not execute the code in surfacecreated()
		}
	}


	public void pause() {
		//app on pause()
		if (mySurfaceViewThread != null) {
			mySurfaceViewThread.requestExitAndWait();
			mySurfaceViewThread = null;
		}
	}

	/** This is the main method, it is responsible for painting everything to the Canvas */
	@Override
	public void draw(Canvas canvas) {
		// the Canvas is locked in the MySurfaceViewThread.run method and passed here as function parameter, and afterwards pushed to the surface

		if (canvas != null) {

			canvas.drawColor(Color.rgb(100, 40, 0));
			
			//Spectrum
			//the screen (0,0) is top left
			
			
			float step = ((float)canvas.getWidth()) / (line2700 - line800);
			// Offset by one step because spectrum segment i starts at (i+1)*step. With width 864,
			// step is 10, so the 1200 Hz line is at (38.4-16)*10+10 = 234 px.
			canvas.drawLine((line1200 - line800)*step + step, 0, (line1200 - line800)*step + step, canvas.getHeight(), gridPaint);
			canvas.drawLine((line1500 - line800)*step + step, 0, (line1500 - line800)*step + step, canvas.getHeight(), gridPaint);
			canvas.drawLine((line2300 - line800)*step + step, 0, (line2300 - line800)*step + step, canvas.getHeight(), gridPaint);
            canvas.drawLine((line1900 - line800)*step + step, 0, (line1900 - line800)*step + step, canvas.getHeight(), dashedPaint);

			height = canvas.getHeight();
			int i;
			// i runs 0 to 86, reading out[16] to out[103]. All of these lie below 128, the range
			// setSample writes.
			for(i = 0; i < line2700 - line800; i++)
			{
				canvas.drawLine((i+1) * step, (float)(height - (int)out[(int)(i+line800)]), (i+1) * step + step  , (float)(height - (int)out[(int)(i + line800 + 1)]), spectrumPaint);
			}
			//draw the audio levels
			int barwidth = cwidth/20;
			int barheight = cheight /11; //divide by number of leds
			int border = cwidth/100;

			//black rectangle
			canvas.drawRect(cwidth-barwidth-border, 0, cwidth, cheight ,textPaint);

			//level leds
			for (i=0; i<11; i++)
			{
				if (i>2) //allows a few leds to appear red
				{
					// An LED is bright when its index exceeds level. level falls as amplitude
					// rises, so louder input lights more LEDs, and the red ones at indices 0 to 2
					// light last.
					if (i>level) {
						levelPaint.setColor(Color.rgb(0, 255, 0));
					} else {
						levelPaint.setColor(Color.rgb(0, 100, 0));
					}
				} else {
					if (i>level)
					{
						levelPaint.setColor(Color.rgb(255, 0, 0));
					} else
					{
						levelPaint.setColor(Color.rgb(100, 0, 0));
					}
				}
				canvas.drawRect( cwidth - barwidth, i*barheight+4,  cwidth-border , i*barheight+barheight - 2, levelPaint);
			}
		}
	}

	/** The pipeline for the display, called with the sample data */
    public void setSample(short[] sound) {
    	//this function performs the FFT, scales the FFT to the display resolution and calculates the max audio amplitude
		int max1 = 0;
		int i;

		// sound must hold at least 256 samples. Only positive samples count toward the peak.
		for(i = 0; i < binsize; i++) {
		if (sound[i] > max1) max1 = sound[i];
		}
		// A peak of 1000 gives level 4.6, lighting LEDs 5 to 10. A peak of 32767 gives about -0.6,
		// lighting all of them. With no positive sample, log(0) is -Infinity, level is +Infinity,
		// and every LED stays dim.
		level = 15 - (1.5 * Math.log(max1));
	
		//calculate the FFT
		double max = 0;
		rsfft.calc(sound, buffer1);
		// Keeps every second value of the 512-value FFT output, packed into the first 256 slots.
		for(i = 0; i < binsize; i++) buffer1[i] = buffer1[i*2];
		// Squaring and the maximum cover only the displayed range, bins 16 to 103 that draw()
		// reads. That maximum becomes the full display height.
		for(i = (int)line800; i < line2700 + 1; i++) {
			buffer1[i] = buffer1[i] * buffer1[i];
			if (buffer1[i] > max) max = buffer1[i];
		}
		
		for(i = 0; i < binsize / 2; i++) { //normalize the FFT to the display resolution
			// height comes from the last draw(). Before the first frame it is 0, so every bin
			// scales to 0.
			buffer1[i] = buffer1[i]*height/max; //height of canvas
			// Peak hold: every call lowers each bin by delay, and only a larger new value raises
			// it again.
			out[i] = out[i] - delay; // create decay effect
			if (out[i] < buffer1[i]) out[i] = buffer1[i];
			}
			candraw=true; //indicates for MySurfaceViewThread to redraw the canvas
	}

    public void setDelay(int i)
    {
        switch (i) {
            case 1:
                delay = 1;  //slow
                break;
                case 2:
                delay = 3; //normal
                break;
            case 3:
                delay =  6; //fast
                break;
            default:
                delay = i;
        }
    }
			
	public void setSpeed(int i)
	{
		switch (delay) {
			case 1:
				break;
			case 2:
				break;
			case 3:
				break;
		}

	}

	//SurfaceView functions:
	/**
     * Because we implement the Callback class of Surfaceview, these 3 functions must be declared
     */
    @Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    	// The size is recorded only while a drawing thread exists.
    	if (mySurfaceViewThread != null) {
			cheight = height;
			cwidth = (short) width;
		}
	}

    /** this is called when the surface becomes visible */
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		hasSurface = true;
		if (mySurfaceViewThread != null) mySurfaceViewThread.start();
	}

	/** this is called when the surface is destroyed */
	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		hasSurface = false;
		// Stops the drawing thread before the surface goes away.
		pause();
	}

}
