/*
 * Edits one numbered template: it hosts a TemplateEdit view and routes a text box, two seek bars,
 * two color pickers and a macro list to the view's setters. The number comes from the intent extra
 * item. It names the PNG file and the preferences key MyObject plus number, where the item list is
 * kept as Gson JSON in the default SharedPreferences. TemplateEdit reports touches back through
 * templateChanged and templateTextEdit, which fill in the controls and show or hide them. The
 * close button saves the PNG and the list in a background task, then finishes the activity.
 */
package com.drasavio.sstv;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;

public class TemplateEditor extends Activity implements
		ColorDialogView.OnColorChangedListener, TemplateEdit.OnTemplateChangedListener
{

	/**
	 * Null until the first onResume, which uses that to tell its first run from later ones.
	 */
	private TemplateEdit image;
	private EditText txt;
	private SeekBar sizebar;
	private SeekBar strokebar;
	/**
	 * Template number read from the intent; selects both the thumbnail file and the preferences
	 * key.
	 */
	private int id;
	private LinearLayout prop, prop1;
	private Dialog dialog;
	private Button buttoncolor;
	private Button buttonmacro;
	private Button buttonstrokecolor;
	/**
	 * Last value reported by colorChanged; both pickers' OK buttons apply whatever is held here.
	 */
	private int color = 0;

	/**
	 * Saves off the UI thread behind a cancelable progress dialog. Finishing normally or being
	 * cancelled both end the activity.
	 */
	private class DoInBackground extends AsyncTask<Void, Void, Void> implements DialogInterface.OnCancelListener
	{

		private ProgressDialog dialog;

		@Override
		protected Void doInBackground(Void... pParams)
		{

			// Writes the bitmap as it was last drawn, then the item list; both are keyed by id.
			image.saveImage(id);
			updatePreferences();
			return null;

		}

		@Override
		protected void onPostExecute(Void pVoid)
		{
			dialog.dismiss();
			TemplateEditor.this.finish();
		}

		@Override
		protected void onPreExecute()
		{
			dialog = ProgressDialog.show(TemplateEditor.this, "",
					"Saving image.... Please wait...", true,true,this);

		}
		
		@Override
		protected void onCancelled()
		{	
			TemplateEditor.this.finish();
		}

		@Override
		public void onCancel(DialogInterface dialog) {
			
			// Backing out of the progress dialog cancels the task, so onCancelled runs in place of
			// onPostExecute and closes the activity.
			this.cancel(true);
		}

	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Context context = getApplicationContext();
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		// A false or absent ORIENTATION locks portrait; true locks landscape.
		boolean orientation = prefs.getBoolean("ORIENTATION", false);
		if (orientation == false)
		{
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		} else
		{
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}
		setContentView(R.layout.templateeditor);
		// NOTIFICATION defaults to true, which means full screen unless it is turned off.
		boolean notification = prefs.getBoolean("NOTIFICATION", true);
		if (notification)
		{
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}

	}

	@Override
	protected void onResume()
	{
		
		
		super.onResume();
		Context context = getApplicationContext();
		// Views and listeners are set up again on every resume. The stored list and the text
		// watcher only on the first, so that a later resume keeps unsaved edits and one watcher.
		boolean first = image == null;
		image = (TemplateEdit) findViewById(R.id.tempimage);
		txt = (EditText) findViewById(R.id.editText1);
		prop = (LinearLayout) findViewById(R.id.properties);
		prop1 = (LinearLayout) findViewById(R.id.properties1);	
		image.setListener(this);
		id  = getIntent().getIntExtra("item", 0);

		if (first) updateFromPreferences();

		// The properties panel starts hidden until a touch selects an item.
		prop.setVisibility(View.GONE);
		
		Button buttonclose = (Button) findViewById(R.id.button1);

		buttonclose.setOnClickListener(new View.OnClickListener()

		{

			public void onClick(View v)
			{				
				new DoInBackground().execute();
			}

		});
		
		
		buttonmacro = (Button) findViewById(R.id.macrobutton);

		buttonmacro.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				dialog();

			}
		});


		Button buttonadd = (Button) findViewById(R.id.button2);

		buttonadd.setOnClickListener(new View.OnClickListener()

		{
			public void onClick(View v)
			{
				image.add();
			}
		});

		Button buttonremove = (Button) findViewById(R.id.button3);

		buttonremove.setOnClickListener(new View.OnClickListener()

		{
			public void onClick(View v)
			{
				image.remove();
			}
		});


		buttoncolor = (Button) findViewById(R.id.button4);

		buttoncolor.setOnClickListener(new View.OnClickListener()

		{
			public void onClick(View v)
			{
				dialog = new Dialog(TemplateEditor.this);
				dialog.setContentView(R.layout.colorpickerdialog);
				dialog.setTitle("pick a color");
				dialog.setCancelable(true);
				ColorDialogView colorpickerview = (ColorDialogView) dialog.findViewById(R.id.color_picker_view);
				colorpickerview.setListener(TemplateEditor.this);
				// getColor needs a selection (mSelected of 0 or more) to seed the picker.
				colorpickerview.setcolor(image.getColor());

				Button okbutton = (Button) dialog.findViewById(R.id.button1);
				okbutton.setOnClickListener(new View.OnClickListener()
				{
					public void onClick(View v)
					{
						// Applies the last colorChanged value and saves the list straight away,
						// without waiting for the close button.
						image.setColor(color);
						updatePreferences();
						dialog.cancel();
					}
				});

				Button cancelbutton = (Button) dialog.findViewById(R.id.button2);
				cancelbutton.setOnClickListener(new View.OnClickListener()
				{
					public void onClick(View v)
					{
						dialog.cancel();
					}
				});

				dialog.show();

			}
		});
		

		buttonstrokecolor = (Button) findViewById(R.id.button5);

		buttonstrokecolor.setOnClickListener(new View.OnClickListener()

		{
			
			public void onClick(View v)


			{
				dialog = new Dialog(TemplateEditor.this);
				dialog.setContentView(R.layout.colorpickerdialog);
				dialog.setTitle("pick a color");
				dialog.setCancelable(true);
				ColorDialogView colorpickerview = (ColorDialogView) dialog
						.findViewById(R.id.color_picker_view);
				colorpickerview.setListener(TemplateEditor.this);
				colorpickerview.setcolor(image.getStrokeColor());

				Button okbutton = (Button) dialog.findViewById(R.id.button1);
				okbutton.setOnClickListener(new View.OnClickListener()
				{
					public void onClick(View v)
					{
						// Same flow as the fill picker, but the value becomes the outline color.
						image.setStrokeColor(color);
						updatePreferences();
						dialog.cancel();
					}
				});

				Button cancelbutton = (Button) dialog.findViewById(R.id.button2);
				cancelbutton.setOnClickListener(new View.OnClickListener()
				{
					public void onClick(View v)
					{
						dialog.cancel();
					}
				});

				dialog.show();
			}
		});

		if (first) txt.addTextChangedListener(new TextWatcher()
		{

			public void afterTextChanged(Editable s)
			{
			}

			public void beforeTextChanged(CharSequence s, int start,
					int count, int after)
			{
			}

			public void onTextChanged(CharSequence s, int start, int before,
					int count)
			{
				// Every keystroke rebuilds the selected item; setText ignores it when nothing is
				// selected. txt.setText in templateChanged and in the macro dialog also land here.
				image.setText(s.toString());

			}
		});

		sizebar = (SeekBar) findViewById(R.id.seekBar1);
		sizebar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
		{
			
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser)
			{
				// Progress p maps to font size 2p + 20: progress 40 gives 100 and progress 0 gives
				// 20. templateChanged applies the inverse.
				image.setFontSize(progress * 2 + 20);

			}

			public void onStartTrackingTouch(SeekBar seekBar)
			{
			}

			public void onStopTrackingTouch(SeekBar seekBar)
			{
			}
		});

		strokebar = (SeekBar) findViewById(R.id.seekBar2);
		strokebar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
		{
			
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser)
			{
				// Passed on as the raw stroke value, which onDraw scales by fontsize / 400.
				image.setStroke(progress);
			}

			public void onStartTrackingTouch(SeekBar seekBar)
			{
			}

			public void onStopTrackingTouch(SeekBar seekBar)
			{
			}
		});

	}
	

	private void updatePreferences()
	{
		Context context = getApplicationContext();
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);

		SharedPreferences.Editor editor = prefs.edit();
		
		Gson gson = new Gson();
		
		// Serializes the view's live list; commit below writes synchronously, so the data is
		// stored before the save task finishes the activity.
		String json = gson.toJson(image.saveData());
		
		
		editor.putString("MyObject"+ String.valueOf(id)  , json);
		editor.putInt("IMAGEID", id);
		editor.commit();
	}

	private void updateFromPreferences()
	{
		Context context = getApplicationContext();
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		

		Gson gson = new Gson();
		Type listType = new TypeToken<ArrayList<vectorlist>>()
		{
		}.getType();
		
		// The empty default stands for no saved list; the view then keeps the list it already
		// holds.
		String json = prefs.getString("MyObject"+ String.valueOf(id)  , "");
		
		if ((json != null) && !json.equals(""))
		{			
		
		ArrayList<vectorlist> temp = gson.fromJson(json,
				listType);		
		image.loadData(temp);
		
		}

	}

	public void templateChanged(String call, int fontsize, int stroke)
	{
		txt.setText(call);
		// Inverts the size mapping: size 100 gives (100 - 20) / 2 = 40, and 101 also gives 40
		// because integer division drops the half. A change of progress calls the bar's listener,
		// which sends the size back to the item.
		sizebar.setProgress((fontsize - 20) / 2);
		strokebar.setProgress(stroke);
	}

	/**
	 * Shows or hides all the editing controls as one group.
	 */
	public void templateTextEdit(boolean status)
	{
		if (status)
		{
			buttonmacro.setVisibility(View.VISIBLE);
			prop.setVisibility(View.VISIBLE);
			txt.setVisibility(View.VISIBLE);
			prop1.setVisibility(View.VISIBLE);
			buttoncolor.setVisibility(View.VISIBLE);
			buttonstrokecolor.setVisibility(View.VISIBLE);
		}

		else
		{
			buttonmacro.setVisibility(View.GONE);	
			prop.setVisibility(View.GONE);
			txt.setVisibility(View.GONE);
			prop1.setVisibility(View.GONE);
			buttoncolor.setVisibility(View.GONE);
			buttonstrokecolor.setVisibility(View.GONE);
		}

	}

	private void dialog()
	{

		final Dialog dialog = new Dialog(this);
		// Labels and codes are parallel arrays: the clicked position picks the code, so both must
		// stay in the same order.
		final String[] stringArray = { "%m My callsign", "%c His callsign", "%n His name",
				"%q His QTH", "%r His RST", "%s My RST" };

		final String[] macros = { "%m", "%c", "%n",
				"%q", "%r", "%s" };
		dialog.setContentView(R.layout.macrodialog);
		dialog.setTitle("Choose Macro");
		ListView modeList = (ListView) dialog.findViewById(R.id.listView1);
		ArrayAdapter<String> modeAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, stringArray);
		modeList.setAdapter(modeAdapter);

		modeList.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// Appends the code to the current text; the text watcher then passes the new text
				// to the selected item.
				txt.setText(txt.getText().toString()+macros[position]);
				Toast.makeText(getApplicationContext(), ((TextView) view).getText(), Toast.LENGTH_SHORT).show();
				dialog.dismiss();
			}
		});

		dialog.show();
	}

	/**
	 * Only stores the color; nothing changes until a dialog's OK button is pressed.
	 */
	public void colorChanged(int color)
	{
		this.color = color;

	}

}
