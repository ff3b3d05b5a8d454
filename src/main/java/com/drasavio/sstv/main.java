/*
 * An Android activity that switches between receiving and sending slow-scan TV images. In receive
 * mode a background thread reads mono 16-bit audio in 256-sample blocks. It runs each sample
 * through a VIS decoder, a luminance filter and a sync filter, then posts the results by message
 * code to a UI-thread Handler that drives RXDisplay, Waterfall and the mode text. In transmit
 * mode, gallery taps compose a bitmap in TXDisplay, and Transmit sends it in the spinner's mode,
 * reporting progress back through the same Handler. onResume loads preferences, picks the window
 * and creates the recorder; onPause stops the thread, releases the recorder and saves state.
 */
package com.drasavio.sstv;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.util.Log;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.drasavio.sstv.Transmit.TransmitListener;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/**
 * Implements OnImageReadyListener so RXDisplay can call ImageReady when a received picture is
 * complete; the receive thread then drops back to mode search.
 */
public class main extends Activity implements RXDisplay.OnImageReadyListener{
	// Request code for picking an image from the gallery
	private static final int RESULT_LOAD_IMAGE = 1;
	/**
	 * Shows the decoded mode while receiving (message 2) and the line being sent while
	 * transmitting (message 5).
	 */
	private TextView tv;
	private TextView warningtv;
	private RXDisplay mRXimage;
	private Waterfall mWaterfall;
	private TXDisplay mTXImage;
	private Transmit mTransmit;
	private ImageAdapter mImageAdapter;
	/**
	 * Replaced by every mRXimage.setMode call in the receive thread, which adds sync samples to
	 * it; message 6 recycles it and clears the field.
	 */
	private Hough hough;
	private BluetoothAdapter mBluetoothAdapter;
	/**
	 * Created and started in onResume, stopped and released in onPause and onDestroy, and read
	 * only by the receive thread.
	 */
	private AudioRecord audioRecord;
	private txGallery mGallery;
	/**
	 * Drawn into the transmit header and shown in the about box.
	 */
	private final String version = "V1.36";
	private final static String TAG = "MyActivity";
	/**
	 * Request code for the image and template editors; onActivityResult acts only on
	 * RESULT_LOAD_IMAGE, so these results are not handled there.
	 */
	private final int RETURN_TX = 101;
	private final int RETURN_HISTORY = 102;
	private Button transmitbutton;
	private Button historybutton;
	private Button receivebutton;
	private Button txbutton;
	private LinearLayout modelayout;
	private LinearLayout linrx;
	private LinearLayout lintx;
	private LinearLayout gallerylayout;
	private Button qsodatabutton;
	private PowerManager pm;
	private PowerManager.WakeLock wl;
	/**
	 * Header toggle; its listener redraws the header and refreshes txBitmap.
	 */
	private ToggleButton tb;
	// true while the receive window is shown
	private boolean rxtx = true;
	
	private Spinner spinner1;
	/**
	 * Set by ImageReady and cleared by the receive thread once it has reset the sync filter.
	 */
	private boolean imagefinished = false;
	private LinearLayout warning;
	/**
	 * True while no transmission runs; the TX button reads it to choose between starttx and
	 * stoptx.
	 */
	private boolean txrx = true;
	// Read by the receive thread on every pass.
	private volatile boolean receivingstarted = false;
	private Thread receiver;
	/**
	 * From HISTORYSAVE; handed to RXDisplay.setHistorySave each time the receive window opens.
	 */
	private boolean historyimages =true;
	/**
	 * From BLUETOOTH, but onResume clears it when no enabled adapter is found; passed to
	 * Transmit.start.
	 */
	private boolean bluetooth = false;
	private AudioManager mAudioManager;
	/**
	 * Spinner position 0 to 4, in the order of the spinner's textarray, which is also the
	 * numbering the handler uses to print receive modes.
	 */
	private int txmode = 1;
	/**
	 * Gallery position selected when the transmit window opens, read from IMAGEID.
	 */
	private int imageid = 0;
	/**
	 * Gallery positions of the last template and image used; both are saved by updatePreferences
	 * and restored by updateFromPreferences.
	 */
	private int mLastTemplate = 0;
	private int mLastImage = 0;
	/**
	 * ARGB colours for the header, with defaults set in updateFromPreferences.
	 */
	private int mHeaderBackground = 0;
	private int mHeaderForeground = 0;
	/**
	 * A Boolean that is null until updateFromPreferences runs; it is unboxed in txwindow and
	 * updatePreferences, so onResume must load it first.
	 */
	private Boolean header;
	/**
	 * QSO fields kept between dialogs so each dialog opens prefilled with the last entries.
	 */
	private String mCall = "";
	private String mRSTsend = "";
	private String mRSTreceive = "";
	private String mName = "";
	private String mQth = "";
	/**
	 * From SCREEN; when true, onResume takes the wake lock for the whole session and stoptx leaves
	 * it held.
	 */
	private boolean screen;

	/**
	 * From CALLSIGN, with "nocall" as the default; drawn into the header.
	 */
	private String mCallsign;
	/**
	 * Null until an image slot is loaded; starttx refuses to send while it is null.
	 */
	private Bitmap txBitmap;
	
	/** Called when the activity is first created. */  
	@Override  
	public void onCreate(Bundle savedInstanceState) {  
		super.onCreate(savedInstanceState);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences (this);	
		prefs.getBoolean("NOTIFICATION",true);
		
		checkPermissions();
		// Fullscreen is set before setContentView so the layout is laid out without the status
		// bar.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,  WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// ORIENTATION false locks portrait and true locks landscape.
		boolean orientation = prefs.getBoolean("ORIENTATION",false);
		if(!orientation){
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);	
		}else{
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}
		setContentView(R.layout.main);  
		mRXimage =  (RXDisplay) findViewById(R.id.SSTVDisplay);
		mWaterfall = (Waterfall) findViewById(R.id.waterfalldisplay);
		// Registers this activity for ImageReady callbacks.
		mRXimage.setListener(this);
		mGallery = (txGallery) findViewById(R.id.Gallery01);  
		tv = (TextView)findViewById(R.id.textView1);
		warningtv = (TextView)findViewById(R.id.textView3);
		transmitbutton = (Button)findViewById(R.id.transmitbutton);
		historybutton = (Button)findViewById(R.id.historybutton);
		receivebutton = (Button)findViewById(R.id.receivebutton);
		qsodatabutton = (Button)findViewById(R.id.button1);
		modelayout = (LinearLayout)findViewById(R.id.linearLayout6);
		linrx = (LinearLayout)findViewById(R.id.rx);
		lintx = (LinearLayout)findViewById(R.id.tx);
		gallerylayout = (LinearLayout)findViewById(R.id.linearLayout7); 
		warning = (LinearLayout)findViewById(R.id.linearLayout10); 
		mTransmit = new Transmit();
		mTXImage = (TXDisplay) findViewById(R.id.txdisplay);
		// Long press on the transmit preview opens the menu built in onCreateContextMenu.
		registerForContextMenu(mTXImage);
		pm = (PowerManager) getSystemService (POWER_SERVICE);
		
		tb = (ToggleButton)findViewById(R.id.toggleButton1);
		// Toggling the header redraws TXDisplay, then rereads its image so the next transmission
		// includes or omits the header.
		tb.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(isChecked){
					header = true;
					mTXImage.setHeaderBackground(mHeaderBackground);
					mTXImage.setHeaderForeground(mHeaderForeground);
					mTXImage.setHeader(mCallsign,version,true);
				}else{
					header = false;
					mTXImage.setHeader(mCallsign,version,false);
				}
				txBitmap = mTXImage.getImage();
			}
		} );

		mGallery.setOnItemClickListener(new OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
			
				// Positions 0 to 9 are image slots and 10 to 19 template slots; other positions
				// only refresh txBitmap.
				if(position < 10){
					setImage(position);
				}else if(position >= 10 && position < 20){
					setTemplate(position);
				}
				txBitmap = mTXImage.getImage();
			}
			
		});
				
			// Long press recycles the preview bitmap before leaving. An image slot is remembered,
			// then the media picker opens, and onActivityResult forwards its result to the image
			// editor. Any other position opens the template editor for that slot.
			mGallery.setOnItemLongClickListener(new OnItemLongClickListener(){

				@Override
				public boolean onItemLongClick(AdapterView<?> parent, View view,int position, long id) {
					mTXImage.recycle();
					if(position < 10){	
						mLastImage = position;
						Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
			    		startActivityForResult(intent,RESULT_LOAD_IMAGE);
					}else{
						mLastTemplate = position;
						Intent intent = new Intent().setClass(main.this, TemplateEditor.class);
						intent.putExtra("item",position);
						startActivityForResult(intent,RETURN_TX);
					}
		        	return false;
				}
		});
			

		// Transmit progress is posted to the handler as message 5 (line number) and message 8
		// (finished), so the views change only on the UI thread.
		mTransmit.setOnTransmitListener(new TransmitListener(){

			@Override
			public void onLineChanged(Transmit transmit, int y) {
				postInt(5,y);
			}

			@Override
			public void ontransmitfinished() {
				handler.sendEmptyMessage(8);
			}
			
		});
		
		
		receivebutton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				rxwindow();
			}
		});
		
		transmitbutton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				txwindow();
			}
		}); 	
		
		historybutton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Any transmission is stopped before the history screen opens.
				stoptx();
				Intent intent = new Intent().setClass(main.this, History.class);
				startActivityForResult(intent,RETURN_HISTORY);
			}
		});
		
		qsodatabutton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				dialog();
			}
		});
		
		
		txbutton = (Button)findViewById(R.id.txbutton);
		txbutton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if(!txrx){
					stoptx();
				}else{
					starttx();
				}
			}
		});

		// The array order fixes txmode: Scottie 1 is 0 and Martin 2 is 4.
		String textarray[] = {"Scottie 1","Scottie 2","Scottie DX", "Martin 1","Martin 2" };
		ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(this,
		                android.R.layout.simple_dropdown_item_1line,textarray);
		spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner1 = (Spinner)findViewById(R.id.spinner1);
		spinner1.setAdapter(spinnerArrayAdapter);
		spinner1.setOnItemSelectedListener(new OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view, int position,long id) {
				txmode = spinner1.getSelectedItemPosition();
				// Only the visible selected view is recoloured, and only once it exists.
				if (parent.getChildAt(0) != null) {
	           		((TextView) parent.getChildAt(0)).setTextColor(0xFFFFFFFF);
	            }
			}
			public void onNothingSelected(AdapterView<?> parent) {}
		});	
	}
	
	/**
	 * Returns true only if all three permissions are already granted; otherwise it requests the
	 * missing ones with request code 100 and returns false.
	 */
	private boolean checkPermissions(){
		String[] permissions = new String[] {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO};
		List<String> listPermissionsNeeded = new ArrayList<>();
		for(String p:permissions){
			int result = ContextCompat.checkSelfPermission(this,p);
		    if (result != PackageManager.PERMISSION_GRANTED){
		        listPermissionsNeeded.add(p);
		    }
		}
		if (!listPermissionsNeeded.isEmpty()) {
		    ActivityCompat.requestPermissions(this, listPermissionsNeeded.toArray(new String[listPermissionsNeeded.size()]),100);
		}else{
			return true;
		}
		return false;
	}
	
	
	@Override
	public void onRequestPermissionsResult(int requestCode,  String[] permissions, int[] grantResults) {
	    if (requestCode == 100 &&  grantResults.length > 0 &&  grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
	    }

	}
	
	
	/**
	 * Reapplies the last image first so the template is drawn over it. The template is a JSON
	 * ArrayList of vectorlist stored under "MyObject" plus the slot, e.g. slot 12 reads key
	 * MyObject12. A missing key gives the empty default and leaves TXDisplay's template as it was.
	 */
	private void setTemplate(int id){
		setImage(mLastImage);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences (this);
		Gson gson = new Gson();
		Type listType = new TypeToken<ArrayList<vectorlist>>(){}.getType();
		String json = prefs.getString("MyObject"+String.valueOf(id), "");
		if(json != null){
			if(!json.equals("")){
				ArrayList<vectorlist> temp  =  gson.fromJson(json, listType);
				mTXImage.setTemplate(temp);
			}
		}
		mLastTemplate = id;
	}
	
	/**
	 * Needs mImageAdapter, which only txwindow builds and rxwindow clears. An empty slot leaves
	 * txBitmap and mLastImage unchanged.
	 */
	private void setImage(int id){
		mImageAdapter.getList();
		if(mImageAdapter.getImage(id) != null){
			txBitmap = mImageAdapter.getImage(id);
			mTXImage.setImage(txBitmap);
			mLastImage = id;
		}
	}
	
	/**
	 * The dialog opens with the last QSO values; its button copies all five fields back and hands
	 * them to TXDisplay.
	 */
	private void dialog(){
		final Dialog dialog = new Dialog(this);
		dialog.setContentView(R.layout.qsodata);
		dialog.setTitle("Enter QSO Data");
		// The dialog's window attributes are copied and widened to fill the parent; they are
		// applied after show, at the end of this method.
		final WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
		lp.copyFrom(dialog.getWindow().getAttributes());
		lp.width = LayoutParams.FILL_PARENT;
		lp.height = LayoutParams.FILL_PARENT;
		final EditText call1 = (EditText)dialog.findViewById(R.id.editText1);
		final EditText rsts1 = (EditText)dialog.findViewById(R.id.editText2);
		final EditText rstr1 = (EditText)dialog.findViewById(R.id.editText3);
		final EditText name1 = (EditText)dialog.findViewById(R.id.editText4);
		final EditText qth1 = (EditText)dialog.findViewById(R.id.editText5);
		
		call1.setText(mCall);
		rstr1.setText(mRSTreceive);
		rsts1.setText(mRSTsend);
		name1.setText(mName);
		qth1.setText(mQth);

    	Button nobutton = (Button) dialog.findViewById(R.id.button1);
    	nobutton.setOnClickListener(new OnClickListener() {
    		public void onClick(View v) {
    			mCall = call1.getText().toString();
    			mRSTsend = rsts1.getText().toString();
    			mRSTreceive = rstr1.getText().toString();
    			mName = name1.getText().toString();
    			mQth = qth1.getText().toString();
				mTXImage.setqsodata(mCall, mRSTsend, mRSTreceive, mName, mQth);
				dialog.dismiss();
			}
		});

    	dialog.show();
	    dialog.getWindow().setAttributes(lp);
	}
	
	/**
	 * Opens the receive view. It drops the image adapter and reads the waterfall delay and speed,
	 * which are stored as strings with default "2" (Integer.valueOf throws on non-numeric text).
	 * It hides the transmit controls, stops Transmit and starts the receive thread.
	 */
	private void rxwindow(){
		mImageAdapter = null;
		System.gc();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences (this);
		mWaterfall = (Waterfall) findViewById(R.id.waterfalldisplay);
		// mWaterfall is looked up again because txwindow sets it to null.
		mWaterfall.setDelay(Integer.valueOf(prefs.getString("DELAY","2")));
		mWaterfall.setSpeed(Integer.valueOf(prefs.getString("SPEED","2")));
		rxtx = true;
		tb.setVisibility(View.GONE);
		modelayout.setVisibility(View.GONE);
		txbutton.setVisibility(View.GONE);
		mWaterfall.resume();
		mGallery.setVisibility(View.GONE);
		tv.setText("");
		mWaterfall.setVisibility(View.VISIBLE);
		mRXimage.setVisibility(View.VISIBLE);
		lintx.setVisibility(View.GONE);
		linrx.setVisibility(View.VISIBLE);
		receivebutton.setBackgroundColor(Color.GREEN);
		receivebutton.setTextColor(Color.BLACK);
		transmitbutton.setBackgroundColor(Color.GRAY);
		transmitbutton.setTextColor(Color.WHITE);
		historybutton.setBackgroundColor(Color.GRAY);
		historybutton.setTextColor(Color.WHITE);
		txbutton.setText("start TX");
		txbutton.setBackgroundResource(R.drawable.buttonred);
		mTransmit.stop();
		tv.setVisibility(View.VISIBLE);
		// Must be set before startReceiving, or the new thread would leave its loop at once.
		receivingstarted = true;
		mRXimage.reset();
		mRXimage.setHistorySave(historyimages);
		spinner1.setVisibility(View.GONE);
		gallerylayout.setVisibility(View.GONE);
		startReceiving();
	}
	
	/** Starts the receive thread unless it is running already: one thread reads the recorder. */
	private void startReceiving(){
		if(receiver != null && receiver.isAlive()) return;
		receiver = new Thread(){
			public void run(){
				this.setPriority(Thread.MAX_PRIORITY);
				// 256 samples per read; a fresh 1024-sample copy of bufferFFT is posted to the
				// waterfall as message 9.
				short[] buffer = new short[256]; 
				short[] bufferFFT = new short[1024]; 
				short[] bufferFFT1; 
				VIS vis = new VIS();                                     
				lumFilter lumfilter = new lumFilter(8000);		 
				syncFilter sf = new syncFilter(0,8000);                              
				int fftblocks = 0; 
				int lines = 0;
				short[] syncbuffer = new short[256];
				// Receiving starts in mode 0 with the matching Hough object, until VIS or the sync
				// filter reports a mode.
				int mode = 0;
				hough = mRXimage.setMode(mode);
	            while(receivingstarted){
	            	// Allocated anew on every pass because the previous block was posted as
	            	// message 0 and may still be read on the UI thread.
	            	short[] fmbuffer = new short[256];
					try{
						// A failed read is logged and read again after one pass of audio time. This
						// also happens before onResume has created audioRecord, and while nothing
						// records (no audio permission).
						if(audioRecord.read(buffer, 0, 256) <= 0) throw new IllegalStateException("no audio");
					}catch(Throwable t ){               
						Log.e(TAG,"audio error 1");
						try{
							Thread.sleep(32);
						}catch(InterruptedException e){
							Log.e(TAG,"interrupted");
						}
						continue;
					}
					 System.arraycopy(buffer, 0, bufferFFT,fftblocks*256,256);
					 fftblocks++;
					 // fftblocks is reset after every block, so each pass posts one copy.
					 if(fftblocks == 1){
						 // A new array each time, as fmbuffer, because it is posted to the UI thread.
						 bufferFFT1 = new short[1024];
						 System.arraycopy(bufferFFT, 0, bufferFFT1,0,1024);
						 postSamples(9,bufferFFT1);
						 fftblocks = 0;
					 }
					  
					// After a complete image, mode becomes -1 and the sync filter is reset, so the
					// next picture has to be found again.
					if(imagefinished){
						mode = -1;
						sf.reset();
						imagefinished = false;
					}
					for(int a = 0;a<256;a++){               
						// The VIS decoder returns -1 until it decodes a mode. It then switches the
						// display, posts the mode (message 2), tells the sync filter the mode and
						// that VIS was seen, and resets the display (message 7).
						int vismode = vis.process(buffer[a]);
						if(vismode != -1){	
							mode = vismode;
							hough = mRXimage.setMode(mode);
							postInt(2,mode);
							sf.setmode(mode);	
							sf.setVISOK();
							postInt(7,-1);
						}
						// Both filters run on every sample and fill the two 256-entry blocks used
						// below.
						fmbuffer[a] = lumfilter.process(buffer[a]);
						syncbuffer[a] = (short)sf.filter(buffer[a]);
					}
					int syncok = sf.syncOK();
					// A syncOK result below 400 takes the in-sync branch: the sync block feeds
					// hough and the luminance block goes to the display.
					if(syncok < 400 ){
						hough.add(syncbuffer);
						// True when lines is 5, 105, 205 and so on, so the Hough result is first
						// posted after six in-sync blocks and then after every hundredth one.
						if((lines+95) % 100 == 0){
							postDoubles(1,hough.calculate());
						}
						lines++;
						postSamples(0,fmbuffer);
						int sfmode = sf.getMode();
						// A different mode from the sync filter replaces the current one; -1 from
						// it is ignored.
						if(sfmode != mode && sfmode != -1){
							hough = mRXimage.setMode(sfmode);
							postInt(2,sfmode);
							mode = sfmode;
							postInt(7,-1);
						}	
					}else{
						// Mode is tested before it is set, so "detecting mode" is posted from the
						// second consecutive out-of-sync block on, not on the first.
						if(mode ==-1) postInt(2,-1);
						mode = -1;
					}
	        	}
				vis.close();
			}
		};
		receiver.start();
	}

	/** Clears receivingstarted and waits until the receive thread has finished its pass. */
	private void stopReceiving(){
		// The join blocks the caller until the thread finishes its current pass, at most one read
		// or one 32 ms sleep plus processing.
		receivingstarted = false;
		try{
			if(receiver != null) receiver.join();
		}catch(InterruptedException e){
			Log.e(TAG,"interrupted");
		}
	}

	
	/**
	 * Opens the transmit view. It stops the receive thread, pauses the waterfall and drops it
	 * (message 9 checks for null), builds a new ImageAdapter and shows the gallery only if USBOk
	 * reports the storage readable. It then restores header, template, image and gallery
	 * selection.
	 */
	private void txwindow(){
		rxtx = false;
		stopReceiving();
		tv.setText("");
		if(mWaterfall != null){
			mWaterfall.pause();
			mWaterfall.setVisibility(View.GONE);
			mWaterfall = null;
		}
		mRXimage.setVisibility(View.GONE);
		linrx.setVisibility(View.GONE);
		modelayout.setVisibility(View.VISIBLE);
		txbutton.setVisibility(View.VISIBLE);
		lintx.setVisibility(View.VISIBLE);
		receivebutton.setBackgroundColor(Color.GRAY);
		receivebutton.setTextColor(Color.WHITE);
		transmitbutton.setBackgroundColor(Color.GREEN);
		transmitbutton.setTextColor(Color.BLACK);
		historybutton.setBackgroundColor(Color.GRAY);
		historybutton.setTextColor(Color.WHITE);
		mGallery.setVisibility(View.VISIBLE);
		tv.setVisibility(View.INVISIBLE);
		mImageAdapter = new ImageAdapter(this);
		mImageAdapter.getList();
		if(mImageAdapter.USBOk()){
			mGallery.setVisibility(View.VISIBLE);
			warning.setVisibility(View.GONE);
		}else{
			mGallery.setVisibility(View.GONE);
			warning.setVisibility(View.VISIBLE);
			warningtv.setText("Error reading from SD Card. Do you have a USB cable connected? If yes please unplug it.");
		}
		tb.setVisibility(View.VISIBLE);
		// header must already be loaded by updateFromPreferences; a null value would fail when
		// unboxed here.
		tb.setChecked(header);
		Log.v(TAG, " header " + header);
		if(header != null && header){
			tb.setChecked(true);
    		mTXImage.setHeaderBackground(mHeaderBackground);
			mTXImage.setHeaderForeground(mHeaderForeground);
			mTXImage.setHeader(mCallsign,version,true);
		}else{
			tb.setChecked(false);
			mTXImage.setHeader(mCallsign,version,false);
		}
		gallerylayout.setVisibility(View.VISIBLE);
		// setTemplate also reloads mLastImage, so the preview shows the last image with its
		// template.
		setTemplate(mLastTemplate);
		mGallery.setAdapter(mImageAdapter);
		mGallery.setSelection(imageid);
		mImageAdapter.notifyDataSetChanged();
		spinner1.setVisibility(View.VISIBLE);
	}
	
	private void stoptx(){
		// With SCREEN on, onResume holds the lock for the whole session, so only the lock taken by
		// starttx is released here.
		if(!screen){
			screenlock(false);
		}
		modelayout.setVisibility(View.VISIBLE); 
		mGallery.setVisibility(View.VISIBLE);
		txbutton.setText("start TX");
		txbutton.setBackgroundResource(R.drawable.buttonred);
		tv.setVisibility(View.INVISIBLE);
		txrx = true; 
		tv.setText("");
		mTXImage.setLine(false);
		tb.setVisibility(View.VISIBLE);
		// Stopping Transmit also comes through message 8 when a transmission ends by itself.
		mTransmit.stop();
	}
	
	/**
	 * Releasing also clears wl, so a second release call does nothing. A lock already held is kept,
	 * so a second take does not leave the first one held.
	 */
	private void screenlock(boolean onoff){
		if(onoff){
			if(wl != null) return;
			// A bright-screen lock keeps the display on while sending.
			wl = pm.newWakeLock (PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "My Tag");
			wl.acquire();
		}else{
			if(wl != null){
				wl.release();
				wl = null;
			}
		}
	}
	
	/**
	 * Rereads TXDisplay's composed image so header, template and QSO data go out, then starts
	 * Transmit with the spinner mode and the Bluetooth flag. Without a loaded image it only shows
	 * a toast.
	 */
	private void starttx(){
		screenlock(true);
		if(txBitmap != null){
			modelayout.setVisibility(View.GONE); 
			mGallery.setVisibility(View.GONE);
			tv.setVisibility(View.VISIBLE);
			mTXImage.setLine(true);
			txbutton.setText("stop TX");
			txbutton.setBackgroundResource(R.drawable.buttongreen);
			txrx = false;
			tv.setText("");
			tb.setVisibility(View.GONE);
			txBitmap = mTXImage.getImage();
			mTransmit.start(txBitmap,txmode,bluetooth);
		}else{
			Toast msg = Toast.makeText(this, "Please select a picture", Toast.LENGTH_LONG);
			msg.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL, msg.getXOffset()/2, msg.getYOffset()/4);
			msg.show();
		}
	}
	
	/**
	 * Created on the UI thread, so every message runs there. Codes: 0 luminance block, 1 Hough
	 * result, 2 mode number, 5 transmitted line, 6 clear Hough, 7 reset receive image, 8
	 * transmission finished, 9 waterfall samples.
	 */
	private volatile Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch(msg.what){
                    case 0:
                        mRXimage.setSamples((short[]) msg.obj);
                        break;
                        
                    case 1:
                    	mRXimage.setRet((double[]) msg.obj);
                        break;
                    case 2:
                    	// The bare number stays shown for any mode outside -1 to 4.
                    	tv.setText(String.valueOf(msg.arg1));
                    	switch(msg.arg1){
	                    	case -1:
	                    		tv.setText("detecting mode");
	    	                    break;
                    		case 0: 
                    			tv.setText("Mode: Scottie 1");
        	                    break;
                    		case 1: 
                    			tv.setText("Mode: Scottie 2");
        	                    break;
                    		case 2: 
                    			tv.setText("Mode: Scottie DX");
        	                    break;
                    	
                    		case 3: 
                    			tv.setText("Mode: Martin 1");
        	                    break;         
                    		case 4: 
                    			tv.setText("Mode: Martin 2");
        	                    break; 	      
                    	}              	
                    	break;	
                    case 5:
						mTXImage.setLine(true);
						mTXImage.setLinePos(msg.arg1);
						tv.setText("Tx line: " + (msg.arg1 + 1));
						break;
						
                    case 6:
                    	// Sent from onPause once the receive thread has stopped, so no thread is
                    	// still adding to hough.
                    	if(hough != null){
                    		hough.recycle();
                    	}
                    	hough = null;
						tv.setText("");
                        break;
                    case 7:
                    	mRXimage.reset();
                        break;	
                    case 8:
                    	stoptx();      	
                        break;
                    case 9:
                    	// mWaterfall is null while the transmit window is open, and samples then
                    	// are dropped.
                    	if(mWaterfall != null){
                    		mWaterfall.setSample((short[]) msg.obj);
                    	}
                        break;
            }
        }      
	};

	
	/**
	 * Each post builds its own Message; after onDestroy clears handler, posts are dropped.
	 */
	private void postInt(int what,int arg1){
        Message lmsg = new Message();                                                                     
        lmsg.what = what;                
        lmsg.arg1 = arg1;                                                                                 
        if(handler != null)handler.sendMessage(lmsg);
	}
	
	private void postDoubles(int what,double[] obj){
        Message lmsg = new Message();                                                                     
        lmsg.what = what;                
        lmsg.obj = obj;                                                                                 
        if(handler != null)handler.sendMessage(lmsg);  
	}
	
	private void postSamples(int what,short[] obj){
        Message lmsg = new Message();                                                                     
        lmsg.what = what;                
        lmsg.obj = obj;                                                                                 
        if(handler != null)handler.sendMessage(lmsg);
	}
	
	
	@TargetApi(Build.VERSION_CODES.FROYO)
	@Override
	protected void onResume()
	{
		// The recorder uses 8000 Hz mono 16-bit PCM.
		int samplerate = 8000;
		int channelConfiguration = AudioFormat.CHANNEL_IN_MONO; 
		int audioEncoding = AudioFormat.ENCODING_PCM_16BIT; 
		super.onResume();
		// Preferences are loaded before the window is chosen, because RXTX decides which one opens
		// and header must be set for txwindow.
		updateFromPreferences();	
		if(rxtx){
			rxwindow();				
		}else{
			txwindow();
		}  

		try{
			int bufferSize = AudioRecord.getMinBufferSize(samplerate, channelConfiguration, audioEncoding);
			// The buffer is twenty times the minimum size. The receive thread may already be
			// running, and it retries reads until this recorder exists.
			audioRecord = new AudioRecord(MediaRecorder.AudioSource.VOICE_RECOGNITION,samplerate,channelConfiguration, audioEncoding,bufferSize*20);  
				   	audioRecord.startRecording();
			}catch(Throwable t ){               
				Log.e(TAG,"audio error 2");
		} 	
		// Takes the wake lock for the whole session when SCREEN is on, and releases any held lock
		// otherwise.
		screenlock(screen);
		mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		if (mBluetoothAdapter != null) {
			// SCO audio is routed only when an adapter is enabled and the preference asks for it;
			// otherwise the flag is cleared and normal audio mode is set.
			if(mBluetoothAdapter.isEnabled() && bluetooth){
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO)mAudioManager.startBluetoothSco();
				mAudioManager.setSpeakerphoneOn(true);
				mAudioManager.setMode(AudioManager.MODE_CURRENT);
				mAudioManager.setBluetoothScoOn(true);
			}else{
				bluetooth = false;
				mAudioManager.setMode(AudioManager.MODE_NORMAL);
				mAudioManager.setBluetoothScoOn(false);
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO)mAudioManager.stopBluetoothSco();
			}
		}
	}
	
	
	
	/**
	 * Reads every setting this activity uses and redraws the transmit header to match HEADER.
	 */
	private void updateFromPreferences(){
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences (this);
		bluetooth = prefs.getBoolean("BLUETOOTH", false);
		rxtx = prefs.getBoolean("RXTX",true);
		historyimages = prefs.getBoolean("HISTORYSAVE", true);
		imageid= prefs.getInt("IMAGEID", 0);
		mLastImage = prefs.getInt("LASTIMAGE", 0);
		mLastTemplate = prefs.getInt("LASTTEMPLATE", 0);
		// Defaults are opaque ARGB: light grey background and black text.
		mHeaderBackground = prefs.getInt("HEADERBACKGROUND",0xffcccccc);
		mHeaderForeground = prefs.getInt("HEADERFOREGROUND",0xff000000);
		header = prefs.getBoolean("HEADER",true);
		if(header){
			tb.setChecked(true);
    		mTXImage.setHeaderBackground(mHeaderBackground );
			mTXImage.setHeaderForeground(mHeaderForeground);
			mTXImage.setHeader(mCallsign,version,true);
		}else{
			tb.setChecked(false);
			mTXImage.setHeader(mCallsign,version,false);
		}
		screen = prefs.getBoolean("SCREEN", false);
		mCallsign = prefs.getString("CALLSIGN","nocall");
	}
	
	@TargetApi(Build.VERSION_CODES.FROYO)
	@Override
	protected void onPause(){
		super.onPause(); 
		// The receive thread is joined before the recorder is released, so it never reads a
		// released recorder.
		stopReceiving();
		mTransmit.stop();
		// Saved here so onResume restores the same window, header state and slots.
		updatePreferences();
		if(mBluetoothAdapter != null && mAudioManager != null){
			if(mBluetoothAdapter.isEnabled()){
				mAudioManager.setMode(AudioManager.MODE_NORMAL);
				mAudioManager.setBluetoothScoOn(false);
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO)mAudioManager.stopBluetoothSco();
			}
		}
		try{
			if(audioRecord != null){
				audioRecord.stop();
				audioRecord.release();
			}
			handler.sendEmptyMessage(6);
		}catch(Throwable t ){               
			Log.e(TAG,"audio error 3");
		} 
		screenlock(false);
	}

	
	/**
	 * Writes only HEADER, RXTX, LASTIMAGE and LASTTEMPLATE; commit writes them synchronously.
	 */
	private void updatePreferences(){	
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences (this);
    	SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("HEADER",header);
		editor.putBoolean("RXTX",rxtx);
		editor.putInt("LASTIMAGE",mLastImage);
		editor.putInt("LASTTEMPLATE",mLastTemplate);
		editor.commit();
	}
	
	@SuppressLint("NewApi")
	@TargetApi(Build.VERSION_CODES.FROYO)
	@Override
	protected void onDestroy(){
		super.onDestroy();
		if(mBluetoothAdapter != null && mAudioManager != null){
			if(mBluetoothAdapter.isEnabled()){
				mAudioManager.setMode(AudioManager.MODE_NORMAL);
				mAudioManager.setBluetoothScoOn(false);
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO)mAudioManager.stopBluetoothSco();
			}
		}
		// Detaches the gallery and drops views and helpers so the bitmaps can be collected.
		mGallery.setAdapter(null);

		mImageAdapter = null;
		mRXimage.recycle();
		mWaterfall = null;
		mTXImage.recycle();
		pm = null;
		// From here on the post helpers drop their messages.
		handler = null;
		warningtv = null; 
		transmitbutton = null;
		historybutton = null;
		receivebutton = null;
		qsodatabutton = null;
		modelayout = null;
		linrx = null;
		lintx = null;
		gallerylayout = null; 
		warning = null; 
		mTransmit = null; 
		tb = null;
		try{
			if(audioRecord != null){
				audioRecord.stop();
				audioRecord.release();
			} 			
			handler.sendEmptyMessage(6);
		}catch(Throwable t ){               
			Log.e(TAG,"audio error 4");
		} 
		System.gc();
	}
	

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean rt=true;
		super.onOptionsItemSelected(item);
		switch (item.getItemId())
		{
		case R.id.einstellungen:
			Intent i = new Intent(this, settings.class);
			// Settings changes are picked up when this activity resumes and runs
			// updateFromPreferences.
			int SHOW_PREFERENCES = 100;
			startActivityForResult(i, SHOW_PREFERENCES);
			return true;
			
		case R.id.exit:
			// Finishing runs onPause, which saves preferences and releases audio.
			finish();
			rt = true;
			break;
		case R.id.about:
			AlertDialog.Builder ab = new AlertDialog.Builder(this);
	        ab.setTitle("About");
	        ab.setMessage(Html.fromHtml("DroidSSTV<BR>Version "+version+"<BR>(c) 2017 Example Software<BR>For feedback or suggestions info@mail.example"));	
	        ab.setPositiveButton("ok",null);
	        ab.show();
	        rt = true;
	        break;
	    case R.id.help: 
	    	Intent myIntent = new Intent(this, help.class);
	    	myIntent.putExtra("URL", "file:///android_asset/index.html");
	    	int HELP = 104; 
	    	startActivityForResult(myIntent,HELP);
	    	break;
	    case R.id.other: 
	    	myIntent = new Intent(this, help.class);
	    	myIntent.putExtra("URL", "file:///android_asset/otherapps/index.html");
	    	int OTHER = 103; 
	    	startActivityForResult(myIntent,OTHER);
	    	break;
	    case R.id.privacy: 
	    	myIntent = new Intent(this, help.class);
	    	myIntent.putExtra("URL", "file:///android_asset/privacy.html");
	    	OTHER = 104; 
	    	startActivityForResult(myIntent,OTHER);
	    	break;
		default:
			rt = false;
		}
		return rt;
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {
	    // Items 0 and 1 are handled in onContextItemSelected.
	    if (v.getId() == R.id.txdisplay) {
	    	menu.add(0, 0, 0, "edit picture");
	    	menu.add(0, 1, 1, "edit template");
	    }
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		item.getMenuInfo();
	    int menuItemIndex = item.getItemId();
	    switch(menuItemIndex){
	    	case 0:
	    		Intent intent = new Intent().setClass(this, chooseImage.class);
	    		// Opens the image editor on the picture of the current slot, as a long press does.
	    		intent.putExtra("item",Environment.getExternalStorageDirectory() + "/sstv/tximages/" + (mLastImage < 10 ? "0" : "") + mLastImage + ".png");
	    		// The file name is the slot padded to two digits, e.g. slot 3 gives 03.png and
	    		// slot 12 gives 12.png. Width and height come from mImageAdapter, which exists
	    		// only while the transmit window is open.
	    		intent.putExtra("id",mLastImage);
	    		intent.putExtra("width",mImageAdapter.getWidth());
	    		intent.putExtra("height",mImageAdapter.getHeight());
	    		startActivityForResult(intent,RETURN_TX);
		    	break;
		    case 1:
		    	intent = new Intent().setClass(this, TemplateEditor.class);
		    	// Opens the template editor on the last template slot used.
		    	intent.putExtra("item",mLastTemplate);
		    	startActivityForResult(intent,RETURN_TX);
		    	break;	
		    default:
		    	break;
	    }
	    return true;
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

	    super.onActivityResult(requestCode, resultCode, data);
	        // Only the media picker result is handled; the editors' results fall through.
	        switch (requestCode) {
	        case RESULT_LOAD_IMAGE:
	                if (resultCode == RESULT_OK && data != null) {

	                    data.putExtra("load",0);	
						String mfilePath = getRealPathFromURI(data.getData());	
						if(mfilePath != null){
							// A recreated activity gets the result before onResume has restored the
							// slot and built the adapter: the stored slot is read, and the gallery's
							// set height gives the cell size, as in ImageAdapter.getView.
							if(mImageAdapter == null) updateFromPreferences();
							int height = mImageAdapter != null ? mImageAdapter.getHeight() : mGallery.getLayoutParams().height;
							Intent intent = new Intent().setClass(this, chooseImage.class);
			    			intent.putExtra("item",mfilePath);	
			    			intent.putExtra("id",mLastImage);
			    			// The width keeps a 320 to 256 ratio with the height, e.g. height 256
			    			// gives 320 and height 200 gives 250 after integer division.
			    			intent.putExtra("width",height * 320 / 256);
			    			intent.putExtra("height",height);
			    			startActivityForResult(intent,RETURN_TX); 
						}else{
							// A null path, i.e. the image could not be resolved to a local file,
							// leads only to this message.
							Toast msg = Toast.makeText(this, "Only images located in the devices memory can be loaded. Images can not be downloaded though the internet", Toast.LENGTH_LONG);
							msg.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL, msg.getXOffset()/2, msg.getYOffset()/2);
							msg.show();
						}
	                }
	        }
	}
	
	
	private String getRealPathFromURI(Uri contentUri) {
	    String res = null;
	    // File URIs already carry the path. Content URIs are resolved through the MediaStore DATA
	    // column, and the result is null if the query returns no cursor, no such column or no row.
	    if(contentUri.toString().startsWith("file")){
	    	res = contentUri.getPath();
	    }else{
		    String[] proj = { MediaStore.Images.Media.DATA };
		    Cursor cursor = this.getContentResolver().query(contentUri, proj, null, null, null);
		    if (cursor != null) {
			    int column_index = cursor
			    .getColumnIndex(MediaStore.Images.Media.DATA);		 
			    if(column_index >= 0 && cursor.moveToFirst()) res = cursor.getString(column_index);
			    cursor.close();
		    }
	    }
	    
	    return res;
	} 
	
	/**
	 * Runs on whatever thread RXDisplay calls it from; the receive thread sees the flag on its
	 * next pass.
	 */
	@Override
	public void ImageReady() {
		imagefinished = true;	
	}
}
