/*
 * Builds the gallery of transmit images from files under the external-storage folder sstv/tximages
 * and its thumbs subfolder. The constructor calls getList, which creates the folders if needed,
 * lists both of them and files each picture under the two-digit number just before its
 * four-character extension. getView then shows the thumbnails as 5:4 tiles with a coloured border,
 * and getImage decodes the full picture for a chosen slot. The tile size worked out in getView is
 * kept for getHeight and getWidth, so both return 0 until a tile has been built.
 */
package com.drasavio.sstv;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import java.io.File;

public class ImageAdapter extends BaseAdapter {

    /**
     * Both arrays are indexed by the number parsed from a file name. getList fills thumbnail slots
     * 0 to 20 but picture slots only 1 to 9, and every other slot stays null.
     */
    private final String[] itemThumbs = new String[21];
    private final String[] itemImages = new String[21];
    /**
     * Set to 20 once both folders can be listed; otherwise it stays 0 and the gallery shows no
     * tiles.
     */
    private int length = 0;
    private int height = 0;
    private int width = 0;
    /**
     * True only if both folders could be listed on the last getList call.
     */
    private boolean usbok = false;

    public ImageAdapter(Context context) {

        this.ctx = context;
        getList();

    }

    public boolean USBOk() {
        return usbok;
    }

    public int getCount() {
        return length;
    }

    public Object getItem(int position) {

        return position;
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {

        ImageView iView = new ImageView(ctx);

        // The tile takes the gallery's full height, and its width follows at 320:256. For example,
        // a height of 256 gives a width of 320.
        height = parent.getHeight();
        width = height * 320 / 256;

        // With a width of 320, border is 9 pixels on top and bottom, and borderhalf is 5 pixels on
        // left and right.
        int border = (width / 40) + 1;
        int borderhalf = (width / 80) + 1;

        if (itemThumbs[position] != null) {
            File path = new File(itemThumbs[position]);
            // If a thumbnail name is recorded but the file has since gone, the tile is left with
            // no image rather than the placeholder.
            if (path.exists()) {
                iView.setImageBitmap(BitmapFactory.decodeFile(itemThumbs[position]));
            }
        } else {
            iView.setImageResource(R.drawable.noimage);

        }

        iView.setScaleType(ImageView.ScaleType.FIT_XY);

        // Slot 0 is given a zero size, so its tile takes no room in the gallery.
        if (position == 0) {
            iView.setLayoutParams(new Gallery.LayoutParams(0, 0));
        } else {
            iView.setLayoutParams(new Gallery.LayoutParams(width, height));
        }
        iView.setPadding(borderhalf, border, borderhalf, border);

        // The background shows through the padding as a border: red for positions 0 to 9, green
        // for the rest.
        if (position < 10) {
            iView.setBackgroundColor(0xffff0000);
        } else {
            iView.setBackgroundColor(0xff00ff00);
        }

        return iView;
    }

    private final Context ctx;

    public Bitmap getImage(int item) {
        return BitmapFactory.decodeFile(itemImages[item]);
    }

    public int getHeight() {
        return height;
    }

    public int getWidth() {
        return width;
    }

    public void getList() {

        File myNewFolder = new File(Environment.getExternalStorageDirectory() + "/sstv/");
        myNewFolder.mkdir();

        myNewFolder = new File(Environment.getExternalStorageDirectory() + "/sstv/tximages/");
        myNewFolder.mkdir();

        myNewFolder = new File(Environment.getExternalStorageDirectory() + "/sstv/tximages/thumbs/");
        myNewFolder.mkdir();

        final File thumbs = new File(Environment.getExternalStorageDirectory() + "/sstv/tximages/thumbs/");
        final File[] filesThumbs = thumbs.listFiles();

        final File images = new File(Environment.getExternalStorageDirectory() + "/sstv/tximages/");
        final File[] filesImages = images.listFiles();

        if ((filesThumbs != null) && (filesImages != null)) {
            usbok = true;
            length = 20;
            for (final File filesThumb : filesThumbs) {
                final String tempThumbs = filesThumb.toString();
                int tempT = 0;
                try {
                    // The two characters before the extension are the slot number, so ".../07.png"
                    // gives 7. A name that does not parse leaves the value at 0.
                    tempT = Integer.valueOf(tempThumbs.substring(tempThumbs.length() - 6, tempThumbs.length() - 4));
                } catch (final NumberFormatException nfe) {
                    // Not interested
                }
                if ((tempT >= 0) && (tempT < itemThumbs.length)) {
                    itemThumbs[tempT] = tempThumbs;
                }
            }
            for (final File filesImage : filesImages) {
                final String tempImages = filesImage.toString();
                int tempI = 0;
                try {
                    tempI = Integer.valueOf(tempImages.substring(tempImages.length() - 6, tempImages.length() - 4));
                } catch (final NumberFormatException nfe) {
                    // Not interested
                }
                // Pictures are kept only for slots 1 to 9, so slot 0 and slots 10 and up have no
                // full image.
                if ((tempI < 10) && (tempI > 0)) {
                    Log.v("A4", "itemImages: " + tempI);
                    itemImages[tempI] = tempImages;
                }

            }
        } else {
            usbok = false;
        }
    }

}
