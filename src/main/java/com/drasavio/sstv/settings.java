/*
 * Shows the preference screen defined in R.xml.preferences and attaches the same colour-picker
 * flow to the BACKGROUND and FOREGROUND entries. A click builds a new dialog and preloads its
 * picker with the colour stored under HEADERBACKGROUND or HEADERFOREGROUND in the default shared
 * preferences. OK writes the picked colour back under that same key and closes the dialog, and
 * cancel only closes it. Both handlers share the dialog and picker fields.
 */
package com.drasavio.sstv;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;

public class settings extends PreferenceActivity{
	
	public static final String CALLSIGN = "CALLSIGN";
	public static final String SCREEN = "SCREEN";
	public static final String SPEED = "SPEED";
	public static final String HEADER = "HEADER";
	public static final String BLUETOOTH = "BLUETOOTH";
	public static final String DELAY = "DELAY";
	/**
	 * Each preference click replaces this with a new dialog, and the OK and cancel listeners read
	 * the field when pressed, so they act on the dialog created last.
	 */
	private Dialog dialog;
	/**
	 * Like dialog, this is overwritten on every click, and the OK listener reads the picker
	 * through this field at the moment it is pressed.
	 */
	private ColorDialogView colorpickerview;
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		// The preferences must be inflated before findPreference runs, or it finds nothing and
		// setting the listener below fails.
		addPreferencesFromResource(R.xml.preferences);
		
		final Preference customPref = findPreference("BACKGROUND");
		customPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
													
			@Override
			public boolean onPreferenceClick(Preference preference) {
				dialog = new Dialog(settings.this);
				 
				// The picker and button lookups below depend on this layout being set first.
				dialog.setContentView(R.layout.colorpickerdialog);
		         
				dialog.setTitle("pick a color");            // dialog title
				 
				dialog.setCancelable(true);                    // click back button close window
				
				colorpickerview = (ColorDialogView) dialog.findViewById(R.id.color_picker_view);
				
            	Context context = settings.this.getApplicationContext();
 	      		SharedPreferences appPrefs = PreferenceManager.getDefaultSharedPreferences(context);
				// Preloads the picker with the saved colour, or Color.GRAY if nothing has been
				// saved yet; since OK writes the same key, reopening shows the last choice.
				colorpickerview.setcolor(appPrefs.getInt("HEADERBACKGROUND", Color.GRAY)); 
		         
				Button okbutton = (Button) dialog.findViewById(R.id.button1);
				okbutton.setOnClickListener(new View.OnClickListener() {
			         public void onClick(View v) {                    
			        	   	Context context = getApplicationContext();

			        		SharedPreferences appPrefs = PreferenceManager.getDefaultSharedPreferences(context);
			            	SharedPreferences.Editor prefsPrivateEditor = appPrefs.edit();
			            	
			        		prefsPrivateEditor.putInt("HEADERBACKGROUND", colorpickerview.getColor());
			        		// commit writes synchronously, so later reads of HEADERBACKGROUND see
			        		// the new value at once.
			        		prefsPrivateEditor.commit();
			            
			        		// The dialog is not reused; the next click builds a fresh one.
			        		dialog.cancel();
			         }
			      });
			      
				Button cancelbutton = (Button) dialog.findViewById(R.id.button2);
				cancelbutton.setOnClickListener(new View.OnClickListener() {
			         public void onClick(View v) {
			        		dialog.cancel();
			         }
			      });
		         
				dialog.show();
	            
				// Returning true marks the click as handled by this listener.
				return true;
			}
		});
		
		// Same flow as the background handler, but with key HEADERFOREGROUND and default
		// Color.BLACK; a change to the dialog layout or its ids must be made in both handlers.
		final Preference customPref1 = findPreference("FOREGROUND");
		customPref1.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
													
			@Override
			public boolean onPreferenceClick(Preference preference) {
				dialog = new Dialog(settings.this);
				 
				dialog.setContentView(R.layout.colorpickerdialog);
		         
				dialog.setTitle("pick a color");            // dialog title
				 
				dialog.setCancelable(true);                    // click back button close window
				
				colorpickerview = (ColorDialogView) dialog.findViewById(R.id.color_picker_view);
				
            	Context context = settings.this.getApplicationContext();
 	      		SharedPreferences appPrefs = PreferenceManager.getDefaultSharedPreferences(context);
				colorpickerview.setcolor(appPrefs.getInt("HEADERFOREGROUND", Color.BLACK)); 
		         
				Button okbutton = (Button) dialog.findViewById(R.id.button1);
				okbutton.setOnClickListener(new View.OnClickListener() {
			         public void onClick(View v) {                    
			        	   	Context context = getApplicationContext();

			        		SharedPreferences appPrefs = PreferenceManager.getDefaultSharedPreferences(context);
			            	SharedPreferences.Editor prefsPrivateEditor = appPrefs.edit();
			            	
			        		prefsPrivateEditor.putInt("HEADERFOREGROUND", colorpickerview.getColor());
			        		prefsPrivateEditor.commit();
			            
			        		dialog.cancel();
			         }
			      });
			      
				Button cancelbutton = (Button) dialog.findViewById(R.id.button2);
				cancelbutton.setOnClickListener(new View.OnClickListener() {
			         public void onClick(View v) {
			        		dialog.cancel();
			         }
			      });
		         
				dialog.show();
	            
				return true;
			}
		});
		
		
	}
	
}
