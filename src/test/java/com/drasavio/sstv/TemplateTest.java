/*
 * Robolectric tests of the template editor and its colour picker. The first test opens the editor
 * by long-pressing gallery slot 12, adds and selects a text item, fills it with a macro, and sets
 * its sizes, colour and position. It then saves and checks the thumbnail file and the JSON list
 * kept under "MyObject12" in the default shared preferences. After that it reopens the editor,
 * removes the item, and shows slot 12 on the TX screen. Other tests open the editor from the TX
 * display's context menu, keep a text item inside its area, and read a colour back from the
 * picker.
 */
package com.drasavio.sstv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;

/** The template editor, from a long press on a template slot and from "edit template". */
@RunWith(RobolectricTestRunner.class)
public class TemplateTest {
	/**
	 * Runs after every test, including the ones that never open the main activity, such as the
	 * vectorlist and colour picker tests.
	 */
	@After
	public void stop() {
		Host.stopMain();
	}

	/**
	 * Counts strongly blue pixels, meaning blue above 180 with red and green both below 80. Pure
	 * blue 0xff0000ff counts, but 0xff8080ff does not, because its red and green are 128. The
	 * tests compare this count with a threshold or with zero rather than checking exact pixels.
	 */
	static int bluePixels(Bitmap picture) {
		int blue = 0;
		for (int y = 0; y < picture.getHeight(); y++)
			for (int x = 0; x < picture.getWidth(); x++) {
				int c = picture.getPixel(x, y);
				if (Color.blue(c) > 180 && Color.red(c) < 80 && Color.green(c) < 80) blue++;
			}
		return blue;
	}

	/** Picks a colour in the colour picker: hue on the bar, saturation and value in the box. */
	static void pickColour(Dialog picker, float hueY, float boxX, float boxY) {
		// Touch positions are fractions scaled by 0.82 of the view's width: for a 500 px wide view
		// the hue touch lands at x 450, y hueY * 410, and the box touch at boxX * 410, boxY * 410.
		// Each touch is a move event followed by a frame of the dialog's window.
		View view = picker.findViewById(R.id.color_picker_view);
		int w = view.getWidth();
		ImageTest.touch(view, MotionEvent.ACTION_MOVE, 0.9f * w, hueY * 0.82f * w);
		Host.frame(picker.getWindow().getDecorView());
		ImageTest.touch(view, MotionEvent.ACTION_MOVE, boxX * 0.82f * w, boxY * 0.82f * w);
		Host.frame(picker.getWindow().getDecorView());
	}

	@Test
	public void editTemplateFromLongPressAndShowIt() throws Exception {
		// The callsign is stored because the last step expects it drawn with "CQ " when slot 12 is
		// shown on the TX screen.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("CALLSIGN", "DL1ABC").commit();
		main activity = TransmitTest.openTx();
		AdapterView<?> gallery = activity.findViewById(R.id.Gallery01);
		// A long press on gallery position 12 must start the editor for a result with the slot in
		// the "item" extra; Robolectric only records the started intent, so the test builds the
		// editor from it below.
		gallery.getOnItemLongClickListener().onItemLongClick(gallery, null, 12, 12);
		Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(12, intent.getIntExtra("item", 0));
		// Pauses the TX activity while the editor is in front; it is resumed before the last step.
		Host.started.pause();

		Activity editor = Robolectric.buildActivity(TemplateEditor.class, intent).setup().get();
		Host.frame(editor);
		View image = editor.findViewById(R.id.tempimage);
		// button2 adds a new text item, which carries the name "notext" once selected.
		editor.findViewById(R.id.button2).performClick();
		Host.frame(editor);
		// the colour buttons need a selected text
		assertTrue(!editor.findViewById(R.id.button4).isShown() && !editor.findViewById(R.id.button5).isShown());
		// Touching the centre of the image selects the new item, which fills the text field and
		// shows the properties and colour buttons.
		ImageTest.touch(image, MotionEvent.ACTION_DOWN, image.getWidth() / 2, image.getHeight() / 2);
		EditText text = editor.findViewById(R.id.editText1);
		assertEquals("notext", text.getText().toString());
		assertTrue(editor.findViewById(R.id.properties).isShown() && editor.findViewById(R.id.button4).isShown());
		text.setText("CQ ");
		// The macro dialog's first entry appends "%m" to the typed "CQ ", giving "CQ %m".
		editor.findViewById(R.id.macrobutton).performClick();
		ListView macros = ShadowDialog.getLatestDialog().findViewById(R.id.listView1);
		// The dialog is framed before the click because its ListView has no child views until it
		// is laid out, and getChildAt(0) would be null.
		Host.frame(ShadowDialog.getLatestDialog().getWindow().getDecorView());
		macros.performItemClick(macros.getChildAt(0), 0, 0);
		assertEquals("CQ %m", text.getText().toString());
		((SeekBar) editor.findViewById(R.id.seekBar1)).setProgress(20);
		((SeekBar) editor.findViewById(R.id.seekBar2)).setProgress(40);

		editor.findViewById(R.id.button4).performClick();
		Dialog picker = ShadowDialog.getLatestDialog();
		Host.frame(picker.getWindow().getDecorView());
		// The hue is set a third of the way down the bar and the box touch goes to its top-right
		// corner; the saved colour is later checked to be nearly pure blue.
		pickColour(picker, 1 / 3f, 0.99f, 0.01f);
		picker.findViewById(R.id.button1).performClick();
		Host.frame(editor);
		// Down at the centre, then move and up at a quarter of the height, drags the item upward,
		// which the getY1 check below relies on.
		ImageTest.touch(image, MotionEvent.ACTION_DOWN, image.getWidth() / 2, image.getHeight() / 2);
		ImageTest.touch(image, MotionEvent.ACTION_MOVE, image.getWidth() / 2, image.getHeight() / 4);
		ImageTest.touch(image, MotionEvent.ACTION_UP, image.getWidth() / 2, image.getHeight() / 4);
		Host.frame(editor);
		// button1 saves, and the test waits for isFinishing rather than asserting at once.
		editor.findViewById(R.id.button1).performClick();
		assertTrue(Host.settleUntil(30, editor::isFinishing));
		// drawn again after the save
		assertTrue(bluePixels(Host.drawn(image)) > 100);

		// The save writes the slot's thumbnail under sstv/tximages/thumbs with the blue text on
		// it.
		assertTrue(bluePixels(BitmapFactory.decodeFile(TransmitTest.storage("sstv/tximages/thumbs/12.png").getPath())) > 100);
		String json = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getString("MyObject12", "");
		// The TypeToken carries the generic list type, which Gson cannot get from ArrayList.class
		// because of type erasure.
		ArrayList<vectorlist> items = new Gson().fromJson(json, new TypeToken<ArrayList<vectorlist>>() {}.getType());
		assertEquals(1, items.size());
		vectorlist item = items.get(0);
		assertEquals("CQ %m", item.getname());
		// The seek bars were set to 20 and 40; the first comes back as font size 60, the second as
		// stroke 40.
		assertEquals(60, item.getFontSize());
		assertEquals(40, item.getStroke());
		// The hex colour is the failure message, and each channel gets a tolerance rather than an
		// exact match to pure blue.
		assertTrue(Integer.toHexString(item.getColor()), Color.blue(item.getColor()) > 240 && Color.red(item.getColor()) < 16 && Color.green(item.getColor()) < 16);
		assertTrue(item.getY1() < image.getHeight() / 3);

		// reopened, the editor shows the item again; Remove with it selected removes it, also after
		// a pause and resume
		ActivityController<TemplateEditor> reopened = Robolectric.buildActivity(TemplateEditor.class, intent).setup();
		// A second editor built from the same intent loads the saved list for slot 12.
		Activity again = reopened.get();
		Host.frame(again);
		View image2 = again.findViewById(R.id.tempimage);
		assertTrue(bluePixels(Host.drawn(image2)) > 100);
		// Touching at the item's stored X1, Y1 selects it before button3 removes it.
		ImageTest.touch(image2, MotionEvent.ACTION_DOWN, item.getX1(), item.getY1());
		again.findViewById(R.id.button3).performClick();
		// The removal must still hold after this pause and resume, with no blue pixels left.
		reopened.pause().resume();
		Host.frame(again);
		assertEquals(0, bluePixels(Host.drawn(image2)));

		// back on the TX screen a tap on slot 12 draws "CQ " and the callsign
		Host.started.resume();
		TransmitTest.tapSlot(activity, 12);
		assertTrue(bluePixels(TransmitTest.txPicture(activity)) > 100);
	}

	@Test
	public void editTemplateFromTheContextMenu() {
		// Marks slot 12 as the last template, the slot that the context menu's "edit template"
		// entry must open.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putInt("LASTTEMPLATE", 12).commit();
		main activity = TransmitTest.openTx();
		// A long press on the TX display gives the context menu as a ListView, and its entry 1 is
		// "edit template".
		ListView menu = Host.longPress(activity.findViewById(R.id.txdisplay));
		assertEquals("edit template", menu.getAdapter().getItem(1).toString());
		menu.performItemClick(null, 1, 1);
		Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(TemplateEditor.class.getName(), intent.getComponent().getClassName());
		assertEquals(12, intent.getIntExtra("item", 0));
	}

	@Test
	public void textStaysInsideTheDrawingArea() {
		Paint paint = new Paint();
		// Long text placed near the bottom-right corner of a 320 by 256 area must be kept inside
		// it, and text at the origin must not leave the area or have its X1 shifted.
		vectorlist bottomRight = new vectorlist("CQ CQ DE DL1ABC", 60, 40, Color.BLUE, Color.BLACK, paint, 310, 250, 320, 256);
		assertTrue(bottomRight.getRight() <= 320 && bottomRight.getBottom() <= 256);
		vectorlist topLeft = new vectorlist("CQ", 60, 40, Color.BLUE, Color.BLACK, paint, 0, 0, 320, 256);
		assertTrue(topLeft.getLeft() >= 0 && topLeft.getTop() >= 0);
		assertEquals(0, topLeft.getX1());
	}

	@Test
	public void colourPickerRoundTripsAColour() {
		// The view is measured 500 by 600 but laid out 500 by 500. Each colour is set, drawn once,
		// then read back within 4 per channel. The three colours differ in hue, and one is light.
		ColorDialogView picker = new ColorDialogView(RuntimeEnvironment.getApplication(), null);
		picker.measure(View.MeasureSpec.makeMeasureSpec(500, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY));
		picker.layout(0, 0, 500, 500);
		for (int colour : new int[] { 0xff3366cc, 0xffcc2200, 0xff80ff80 }) {
			picker.setcolor(colour);
			Host.drawn(picker);
			int back = picker.getColor();
			assertEquals(Color.red(colour), Color.red(back), 4);
			assertEquals(Color.green(colour), Color.green(back), 4);
			assertEquals(Color.blue(colour), Color.blue(back), 4);
		}
	}
}
