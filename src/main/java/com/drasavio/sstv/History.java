/*
 * Lists the PNG images in the sstv folder on external storage, each with its name and a scaled
 * thumbnail, and lets the user share or delete one through a context menu. onCreate applies the
 * full-screen and orientation preferences and reads the file names into items. onResume builds the
 * list adapter from items and wires the receive and transmit buttons, which store the chosen mode
 * under RXTX and close the activity. Deleting rereads the folder and rebuilds the adapter, because
 * an adapter is built over the array items held when it was created.
 */
package com.drasavio.sstv;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;

/** new activity for history openings. all images in directory sstv on sd card */
public class History extends Activity {
    // true: receive, false: transmit
    private boolean rxtx = true;

    /**
     * Base names of the listed images without .png; starts as one blank entry, which stays if the
     * folder cannot be listed.
     */
    private String[] items = { " " };
    private ListView list;
    private ArrayAdapter<String> adapter;


    private static final String TAG2 = "MyActivity2";

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(History.this);

        // NOTIFICATION true, the default, hides the status bar through full-screen mode.
        boolean notification = prefs.getBoolean("NOTIFICATION", true);
        if (notification == true)
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // ORIENTATION false, the default, locks portrait; true locks landscape.
        boolean orientation = prefs.getBoolean("ORIENTATION", false);

        Log.v("A1", "orientation " + orientation);
        if (orientation == false) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }

        setContentView(R.layout.history);
        getList();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        switch (newConfig.orientation) {
            case Configuration.ORIENTATION_PORTRAIT:
                Log.v("A1", "potrait");
                break;

            case Configuration.ORIENTATION_LANDSCAPE:
                Log.v("A1", "landscape");
                break;

            default:
                break;
        }
    }

    /**
     * Keeps entries whose name ends in lower-case .png and strips the extension; a.png, b.txt and
     * c.PNG give {a}.
     */
    private void getList() {

        File f = new File(Environment.getExternalStorageDirectory() + "/sstv/");
        File[] files = f.listFiles();
        if (files != null) {
            // Sized for every file, then trimmed to the matches by the copy below.
            String[] tempitems = new String[files.length];
            int counter = 0;
            for (File file : files) {
                String temp = file.toString();
                // Takes the name after the last slash of the full path.
                int pos = temp.lastIndexOf("/");
                temp = temp.substring(pos + 1, temp.length());

                if (temp.length() >= 4 && temp.substring(temp.length() - 4, temp.length()).compareTo(".png") == 0) {
                    tempitems[counter] = temp.substring(0, temp.length() - 4);
                    counter++;
                }

            }
            items = new String[counter];
            System.arraycopy(tempitems, 0, items, 0, counter);
        }
    }

    @Override
    protected void onResume() {

        super.onResume();

        // The adapter and button listeners are recreated on every resume.
        list = (ListView) findViewById(R.id.list);
        adapter = new IconicAdapter();
        list.setAdapter(adapter);
        // Enables the Share/Delete context menu for the list rows.
        registerForContextMenu(list);

        final Button receivebutton = (Button) findViewById(R.id.receivebutton1);
        receivebutton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stores receive mode and closes this activity; transmit below does the same with
                // false.
                rxtx = true;
                updatePreferences();
                finish();
            }
        });

        final Button transmitbutton = (Button) findViewById(R.id.transmitbutton1);
        transmitbutton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rxtx = false;
                updatePreferences();
                finish();
            }
        });

        final Button historybutton = (Button) findViewById(R.id.historybutton1);
        // Marks the history button as the current screen.
        receivebutton.setBackgroundColor(Color.GRAY);
        receivebutton.setTextColor(Color.WHITE);
        transmitbutton.setBackgroundColor(Color.GRAY);
        transmitbutton.setTextColor(Color.WHITE);
        historybutton.setBackgroundColor(Color.GREEN);
        historybutton.setTextColor(Color.BLACK);
    }

    private void updatePreferences() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(History.this);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("RXTX", rxtx);
        // commit writes synchronously, so the mode is stored before finish runs.
        editor.commit();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Detaches the adapter that onResume attached to the list.
        list.setAdapter(null);
        adapter.notifyDataSetChanged();
        System.gc();
    }

    /**
     * Caches a row's label and icon in its tag so recycled rows skip the child lookups.
     */
    static class ViewHolder {
        TextView text;
        ImageView icon;
    }

    class IconicAdapter extends ArrayAdapter<String> {
        IconicAdapter() {
            // Wraps the current items array; once items is replaced, a new adapter is needed to
            // show the change.
            super(History.this, R.layout.row, items);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = getLayoutInflater();
            ViewHolder holder;
            // A row is inflated only when no recycled view is passed in.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.row, null);

                // Creates a ViewHolder and store references to the two children views
                holder = new ViewHolder();
                if (convertView != null) {
                    holder.text = (TextView) convertView.findViewById(R.id.label);
                    holder.icon = (ImageView) convertView.findViewById(R.id.icon);

                    convertView.setTag(holder);
                }
            } else {
                // Get the ViewHolder back to get fast access to the TextView
                // and the ImageView.
                holder = (ViewHolder) convertView.getTag();
            }
            // Guards against a position past the end of items.
            if (position < items.length) {
                // Bind the data efficiently with the holder.
                String path = Environment.getExternalStorageDirectory() + "/sstv/" + items[position] + ".png";
                holder.text.setText(items[position]);

                try {
                    Bitmap b;

                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // inSampleSize 1 decodes the image at full size, on every getView call.
                    options.inSampleSize = 1;

                    b = BitmapFactory.decodeFile(path, options);

                    // Scales to 75% of the list width keeping the aspect ratio; a 320 × 256 image
                    // in an 800 px list becomes 600 × 480.
                    float ratio = ((float) b.getWidth()) / ((float) b.getHeight());
                    b = Bitmap.createScaledBitmap(b, (int) (0.75F * (parent.getWidth())), (int) ((0.75F * (parent
                            .getWidth())) / ratio), false);
                    holder.icon.setImageBitmap(b);

                } catch (Exception e) {
                    // Any failure while decoding or scaling logs the path and shows an error
                    // dialog that can only be dismissed.
                    Log.e("A1", "excep " + e + " " + path);
                    new AlertDialog.Builder(History.this).setMessage(
                            "no access to SD Card possible. Do you have a USB cable connected. If yes please remove it")
                            .setTitle("SD Card error").setCancelable(true)
                            .setNeutralButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int whichButton) {
                                }
                            }).show();
                }
            }
            return convertView;
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // Item id 0 is Share and 1 is Delete; onContextItemSelected dispatches on these ids.
        if (v.getId() == R.id.list) {

            menu.add(0, 0, 0, "Share");
            menu.add(0, 1, 1, "Delete");
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        int menuItemIndex = item.getItemId();

        // Removes the file, rereads the folder and rebuilds the adapter so the row disappears.
        if (menuItemIndex == 1) {
            if (info != null) {
                // info.position indexes items directly, since the adapter shows items in the same
                // order.
                File path1 = new File(Environment.getExternalStorageDirectory() + "/sstv/" + items[info.position]
                        + ".png");
                path1.delete();
            }
            getList();
            adapter = new IconicAdapter();
            list.setAdapter(adapter);
        }

        if (menuItemIndex == 0) {
            // Sends the PNG as a file URI stream through an app chooser.
            Intent shareIntent = new Intent();
            shareIntent.setAction(android.content.Intent.ACTION_SEND);
            if (info != null) {
                shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(Environment
                        .getExternalStorageDirectory() + "/sstv/" + items[info.position] + ".png")));
                shareIntent.setType("image/png");
                startActivity(Intent.createChooser(shareIntent, "Share Image"));
            }
        }

        // Reports every selection as handled.
        return true;
    }

}
