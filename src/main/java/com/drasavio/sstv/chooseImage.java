/*
 * Lets the user adjust an image before saving it. onCreate takes the image id, path and target
 * width and height from the launching intent; onResume builds the screen, hands those values to
 * the ImageAdjust view and wires three sliders to it. The button hides itself, starts a background
 * save and at once records the image id in shared preferences. The save runs under a cancellable
 * progress dialog, and the activity finishes when the save ends or the dialog is cancelled.
 */
package com.drasavio.sstv;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;

public class chooseImage extends Activity {
    private int mId;
    private int mWidth = 0;
    private int mHeight = 0;

    private String mFilePath = null;
    private Button mButton;
    private ImageAdjust image;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

        final boolean notification = prefs.getBoolean("NOTIFICATION", true);

        // requestWindowFeature must come before any content view is set, which happens later in
        // onResume; the NOTIFICATION preference, true by default, selects full screen.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        if (notification) getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        final Intent myIntent = getIntent();
        // Missing extras fall back to 0, and a missing path to null, in which case no image is
        // loaded.
        mId = myIntent.getIntExtra("id", 0);
        mFilePath = myIntent.getStringExtra("item");
        mWidth = myIntent.getIntExtra("width", 0);
        mHeight = myIntent.getIntExtra("height", 0);
    }

    @Override
    protected void onResume() {
        super.onResume();


        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        final boolean orientation = prefs.getBoolean("ORIENTATION", false);

        if (!orientation) setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        else setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

        // The layout is rebuilt on every resume, so the sliders return to 50 and the image is
        // reloaded from mFilePath each time the activity comes back.
        setContentView(R.layout.chooseimage);

        image = (ImageAdjust) findViewById(R.id.imageadjust);

        image.setIconWidth(mWidth);
        image.setIconHeight(mHeight);

        if (mFilePath != null) image.setImage(mFilePath, mId);

        mButton = (Button) findViewById(R.id.button1);
        mButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                mButton.setVisibility(View.INVISIBLE);
                // execute() returns at once, so the preferences below are written while the save
                // is still running, not after it.
                new DoInBackground().execute();
                updatePreferences();
            }
        });

        System.gc();

        final SeekBar contrast = (SeekBar) findViewById(R.id.contrast);
        // 50 is each slider's neutral point: contrast and saturation use progress/50, so 50 gives
        // 1.0, and brightness uses progress*2-100, so 50 gives 0 and 0 gives -100.
        contrast.setProgress(50);
        contrast.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
                image.setContrast((float) progress / 50);
            }

            @Override
            public void onStartTrackingTouch(final SeekBar seekBar) {}

            @Override
            public void onStopTrackingTouch(final SeekBar seekBar) {}
        });

        final SeekBar brightness = (SeekBar) findViewById(R.id.brightness);
        brightness.setProgress(50);
        brightness.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
                image.setBrightness(progress * 2 - 100);
            }

            @Override
            public void onStartTrackingTouch(final SeekBar seekBar) {}

            @Override
            public void onStopTrackingTouch(final SeekBar seekBar) {}
        });

        final SeekBar saturation = (SeekBar) findViewById(R.id.saturation);
        saturation.setProgress(50);
        saturation.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
                image.setSaturation((float) progress / 50);
            }

            @Override
            public void onStartTrackingTouch(final SeekBar seekBar) {}

            @Override
            public void onStopTrackingTouch(final SeekBar seekBar) {}
        });

    }

    private void updatePreferences() {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

        final Editor editor = prefs.edit();
        editor.putBoolean("RXTX", false);
        editor.putInt("IMAGEID", mId);
        // commit() writes synchronously on the UI thread.
        editor.commit();

    }

    @Override
    protected void onStop() {
        super.onStop();
        image = null;
        System.gc();
    }

    private class DoInBackground extends AsyncTask<Void, Void, Void> implements OnCancelListener {
        private ProgressDialog dialog;

        @Override
        protected Void doInBackground(final Void... pParams) {
            // Read once: onStop may clear the field on the UI thread between a check and a call.
            final ImageAdjust adjust = image;
            if (adjust != null) adjust.saveImage();

            dialog.dismiss();
            return null;
        }

        @Override
        protected void onPreExecute() {
            // Passing this as the cancel listener with cancelable true lets cancelling the dialog
            // cancel the task; cancel(true) then leads to onCancelled instead of onPostExecute,
            // and both finish the activity.
            dialog = ProgressDialog.show(chooseImage.this, "", "Saving image.... Please wait...", true, true, this);
        }

        @Override
        protected void onPostExecute(final Void pVoid) {
            finish();
        }

        @Override
        protected void onCancelled() {
            finish();
        }

        @Override
        public void onCancel(final DialogInterface dialog) {
            this.cancel(true);
        }
    }  //end async task
}
