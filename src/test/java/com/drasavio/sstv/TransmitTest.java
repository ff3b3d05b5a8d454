/*
 * Robolectric tests of the transmit screen, with helpers that TemplateTest also uses. prepareSlots
 * puts a red-over-blue picture in slot 1 on external storage and a "%c %r" template for slot 12 in
 * the default preferences; openTx switches the main activity to TX and tapSlot selects a slot. The
 * tests check the composed picture for the template, QSO data and header bar, and check the audio
 * that Host.Speaker records: its VIS code, its length for Martin 1 and an early stop. Others cover
 * no picture, a storage error, Bluetooth routing and a landscape layout.
 */
package com.drasavio.sstv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Environment;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.Gson;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/** The transmit screen: slots, template, QSO data, header, and the audio sent. */
@RunWith(RobolectricTestRunner.class)
public class TransmitTest {
	@After
	public void stop() {
		Host.stopMain();
	}

	/**
	 * Resolves the path under external storage and creates its parent folders, so callers can
	 * write or create the file at once; the file itself is not created here.
	 */
	static File storage(String path) {
		File file = new File(Environment.getExternalStorageDirectory(), path);
		file.getParentFile().mkdirs();
		return file;
	}

	static void writePng(Bitmap picture, String path) throws Exception {
		// PNG is lossless, so the quality of 100 has no effect; try-with-resources closes the
		// stream even if compress throws.
		try (FileOutputStream out = new FileOutputStream(storage(path))) {
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	/** A picture in slot 1 and a template "%c %r" in slot 12. */
	static void prepareSlots() throws Exception {
		// Both the full picture and its thumbnail are written, under the same name in the slot
		// folder and its thumbs folder.
		writePng(ReceiveTest.redOverBlue(), "sstv/tximages/01.png");
		writePng(ReceiveTest.redOverBlue(), "sstv/tximages/thumbs/01.png");
		ArrayList<vectorlist> template = new ArrayList<>();
		// The template is one text item, stored as JSON under "MyObject12", the same key the
		// editor saves to.
		template.add(new vectorlist("%c %r", 40, 0, Color.BLACK, Color.BLACK, new Paint(), 160, 64, 320, 256));
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("MyObject12", new Gson().toJson(template)).commit();
	}

	static Bitmap txPicture(main activity) {
		return Host.drawn(activity.findViewById(R.id.txdisplay));
	}

	static main openTx() {
		// Starts the main activity and presses the transmit button to reach the TX screen, then
		// runs one frame.
		main activity = Host.startMain();
		activity.findViewById(R.id.transmitbutton).performClick();
		Host.frame(activity);
		return activity;
	}

	static void tapSlot(main activity, int slot) {
		Gallery gallery = activity.findViewById(R.id.Gallery01);
		// Position and id are both the slot number.
		gallery.performItemClick(null, slot, slot);
		Host.frame(activity);
	}

	/**
	 * Counts pixels in rows top to bottom - 1 whose red and blue are both below 60, ignoring
	 * green. Black text counts, while pure red and pure blue pixels do not, since each has a
	 * channel at 255.
	 */
	private static int darkPixels(Bitmap picture, int top, int bottom) {
		int dark = 0;
		for (int y = top; y < bottom; y++)
			for (int x = 0; x < picture.getWidth(); x++)
				if (Color.red(picture.getPixel(x, y)) < 60 && Color.blue(picture.getPixel(x, y)) < 60) dark++;
		return dark;
	}

	@Test
	public void slotTemplateQsoDataAndHeader() throws Exception {
		prepareSlots();
		main activity = openTx();
		tapSlot(activity, 1);
		tapSlot(activity, 12);
		Bitmap before = txPicture(activity);
		int h = before.getHeight();
		// OR-ing in 0xff000000 ignores alpha, so only the colour channels are compared: the middle
		// of the upper half must be red and the lower quarter blue.
		assertEquals(Color.RED, before.getPixel(before.getWidth() / 2, h / 2 - 10) | 0xff000000);
		assertEquals(Color.BLUE, before.getPixel(before.getWidth() / 2, h * 3 / 4));
		// Dark pixels in the upper half before any QSO data, the base for the check after the
		// dialog.
		int textBefore = darkPixels(before, h / 8, h / 2);

		// button1 opens the QSO dialog; once its own button1 confirms the call and report, the
		// template's text must add more than 200 dark pixels.
		activity.findViewById(R.id.button1).performClick();
		Dialog qso = ShadowDialog.getLatestDialog();
		((EditText) qso.findViewById(R.id.editText1)).setText("DL1ABC");
		((EditText) qso.findViewById(R.id.editText2)).setText("59");
		qso.findViewById(R.id.button1).performClick();
		Host.frame(activity);
		assertTrue(darkPixels(txPicture(activity), h / 8, h / 2) > textBefore + 200);

		// the header bar on top in the header background colour (default light grey), then off
		assertEquals(0xffcccccc, txPicture(activity).getPixel(5, 2));
		// toggleButton1 switches the header off, so the same pixel shows the picture's red.
		activity.findViewById(R.id.toggleButton1).performClick();
		Host.frame(activity);
		assertEquals(Color.RED, txPicture(activity).getPixel(5, 2) | 0xff000000);
	}

	/** Starts TX in the given spinner mode and records the screen's texts until it is idle again. */
	static List<String> transmit(main activity, int mode) {
		// Collects every text textView1 shows while transmitting, one entry per change.
		final List<String> texts = new ArrayList<>();
		((TextView) activity.findViewById(R.id.textView1)).addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
			public void onTextChanged(CharSequence s, int a, int b, int c) {}
			public void afterTextChanged(Editable s) { texts.add(s.toString()); }
		});
		((Spinner) activity.findViewById(R.id.spinner1)).setSelection(mode);
		Host.frame(activity);
		// Emptied so the recording holds only this transmission.
		Host.Speaker.clear();
		final Button txbutton = activity.findViewById(R.id.txbutton);
		// The label switches to "stop TX" at once and back to "start TX" when sending ends, which
		// is what the wait polls for.
		txbutton.performClick();
		assertEquals("stop TX", txbutton.getText().toString());
		assertTrue(Host.frameUntil(activity, 120, () -> txbutton.getText().toString().equals("start TX")));
		return texts;
	}

	/** The mode that the app's VIS decoder finds in the first second of the audio. */
	static int visOf(short[] audio) {
		VIS vis = new VIS();
		int mode = -1;
		// Feeds at most 8000 samples and keeps the last mode found, so -1 means no VIS code was
		// recognised.
		for (int i = 0; i < Math.min(audio.length, 8000); i++) {
			int m = vis.process(audio[i]);
			if (m != -1) mode = m;
		}
		vis.close();
		return mode;
	}

	@Test
	public void transmitsEveryLineThenIdles() throws Exception {
		prepareSlots();
		main activity = openTx();
		tapSlot(activity, 1);
		List<String> texts = transmit(activity, 3);
		assertTrue(texts.toString(), texts.contains("Tx line: 256"));
		Host.sleep(200);
		short[] audio = Host.Speaker.recorded();
		assertEquals(3, visOf(audio));
		// Martin 1: a line is 4.862 ms sync plus three times 0.572 ms gap and 146.432 ms of pixels
		double line = 8 * (4.862 + 3 * (0.572 + 146.432));
		assertEquals(7424 + 256 * line, audio.length, 512);

		// stop TX in the middle ends the audio early
		Host.Speaker.clear();
		Button txbutton = activity.findViewById(R.id.txbutton);
		// Two clicks start TX and stop it at once.
		txbutton.performClick();
		txbutton.performClick();
		assertEquals("start TX", txbutton.getText().toString());
		Host.sleep(300);
		// The length must stay the same over the next 300 ms and be under half a full
		// transmission.
		int stopped = Host.Speaker.recorded().length;
		Host.sleep(300);
		assertEquals(stopped, Host.Speaker.recorded().length);
		assertTrue(stopped < audio.length / 2);
	}

	@Test
	public void noPictureAsksForOne() {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("SCREEN", true).commit();
		main activity = openTx();
		PowerManager.WakeLock screenOn = ShadowPowerManager.getLatestWakeLock();
		Host.Speaker.clear();
		activity.findViewById(R.id.txbutton).performClick();
		Host.frame(activity);
		// Without a picture, pressing TX shows a toast and no audio is recorded.
		assertEquals("Please select a picture", ShadowToast.getTextOfLatestToast());
		Host.sleep(200);
		assertEquals(0, Host.Speaker.recorded().length);
		// leaving the app lets the screen go off
		Host.stopMain();
		assertTrue(!screenOn.isHeld() && !ShadowPowerManager.getLatestWakeLock().isHeld());
	}

	@Test
	public void withoutAListenerTheTrackIsReleasedAtTheEnd() {
		Host.Speaker.clear();
		// Started without a listener; getState reports STATE_UNINITIALIZED once the AudioTrack is
		// released, which the test waits for.
		new Transmit().start(ReceiveTest.redOverBlue(), 5, false);
		assertTrue(Host.settleUntil(30, () -> Host.Speaker.last != null && Host.Speaker.last.getState() == AudioTrack.STATE_UNINITIALIZED));
	}

	@Test
	public void unlistableStorageShowsTheWarning() throws Exception {
		// A plain file where the tximages folder would be makes listing it fail, so the TX screen
		// shows the warning and hides the gallery.
		storage("sstv/tximages").createNewFile();
		main activity = openTx();
		assertTrue(activity.findViewById(R.id.textView3).isShown());
		assertTrue(((TextView) activity.findViewById(R.id.textView3)).getText().toString().startsWith("Error reading"));
		assertTrue(!activity.findViewById(R.id.Gallery01).isShown());
	}

	@Test
	public void everyModeSendsItsVisCode() throws Exception {
		// Covers modes 0 to 6, and the VIS decoder must find each mode's own number in its audio.
		for (int mode = 0; mode < 7; mode++) {
			short[] audio = ReceiveTest.transmit(ReceiveTest.redOverBlue(), mode);
			assertEquals(mode, visOf(audio));
		}
	}

	@Test
	public void bluetoothRouting() throws Exception {
		// With Bluetooth enabled and BLUETOOTH set, opening TX turns SCO on and sends on the
		// voice-call stream. With BLUETOOTH off, a fresh TX screen leaves SCO off and uses the
		// music stream.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("BLUETOOTH", true).commit();
		prepareSlots();
		main activity = openTx();
		AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
		assertTrue(audio.isBluetoothScoOn());
		tapSlot(activity, 1);
		activity.findViewById(R.id.txbutton).performClick();
		Host.sleep(3000);
		assertEquals(AudioManager.STREAM_VOICE_CALL, Host.Speaker.stream);
		Host.stopMain();

		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("BLUETOOTH", false).commit();
		activity = openTx();
		assertTrue(!audio.isBluetoothScoOn());
		tapSlot(activity, 1);
		Host.Speaker.clear();
		activity.findViewById(R.id.txbutton).performClick();
		Host.sleep(200);
		assertEquals(AudioManager.STREAM_MUSIC, Host.Speaker.stream);
	}

	/** The whole view lies inside the window. */
	static boolean onScreen(View view) {
		Rect shown = new Rect();
		// getGlobalVisibleRect is false when nothing is visible, and equal width and height also
		// rule out partial clipping.
		return view.getGlobalVisibleRect(shown) && shown.width() == view.getWidth() && shown.height() == view.getHeight();
	}

	@Test
	@Config(qualifiers = "w740dp-h360dp-land")
	public void landscapeKeepsTheControlsOnScreen() throws Exception {
		// On a 740 by 360 dp landscape screen with ORIENTATION set, the five TX controls must be
		// fully visible and TX must produce audio. The editor opened by a long press on slot 12
		// must show its image and save button.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("ORIENTATION", true).commit();
		prepareSlots();
		main activity = openTx();
		for (int id : new int[] { R.id.txdisplay, R.id.spinner1, R.id.txbutton, R.id.toggleButton1, R.id.Gallery01 })
			assertTrue(activity.getResources().getResourceEntryName(id), onScreen(activity.findViewById(id)));
		tapSlot(activity, 1);
		Host.Speaker.clear();
		activity.findViewById(R.id.txbutton).performClick();
		Host.sleep(300);
		assertTrue(Host.Speaker.recorded().length > 0);
		// A second click stops TX before the editor is opened.
		activity.findViewById(R.id.txbutton).performClick();

		AdapterView<?> gallery = activity.findViewById(R.id.Gallery01);
		gallery.getOnItemLongClickListener().onItemLongClick(gallery, null, 12, 12);
		Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
		Host.started.pause();
		Activity editor = Robolectric.buildActivity(TemplateEditor.class, intent).setup().get();
		Host.frame(editor);
		assertTrue(onScreen(editor.findViewById(R.id.tempimage)) && onScreen(editor.findViewById(R.id.button1)));
	}
}
