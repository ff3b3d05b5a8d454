/*
 * Shows the page named by the intent's URL extra in a WebView, with no title bar and portrait
 * orientation unless the ORIENTATION preference is true.
 */
package com.drasavio.sstv;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Window;
import android.webkit.WebView;

public class help extends Activity {

    @Override
	protected void onCreate(final Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	final Context c = getApplicationContext();
    	PreferenceManager.getDefaultSharedPreferences(c);
    	requestWindowFeature(Window.FEATURE_NO_TITLE);
	}
    
    @Override
	protected void onResume() {
		super.onResume();
    	final Context c = getApplicationContext();
    	final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);

    	final boolean orientation = prefs.getBoolean("ORIENTATION", false);

    	if (!orientation) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		}
		else
		{
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}

		// Layout and page are set here rather than in onCreate, so the page reloads each time the
		// activity returns to the foreground.
		setContentView(R.layout.help);

    	// The launching intent must carry extras; getExtras() returns null when it has none.
    	final String show = getIntent().getExtras().getString("URL");
    	final WebView wv = (WebView) findViewById(R.id.help1);

    	wv.loadUrl(show);

	}
}
