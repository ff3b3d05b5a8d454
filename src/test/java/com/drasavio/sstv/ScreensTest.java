/*
 * Drives the screens that main opens. follow checks which activity main last started for a result,
 * pauses main and builds that activity from the same intent, and each test resumes main through
 * Host.started when it returns. History must list only the PNGs in sstv, share one through a
 * chooser and delete one through its context menu. A colour picked in settings must become the TX
 * header background, and the options menu must open three help pages, the about dialog and exit.
 */
package com.drasavio.sstv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.preference.EditTextPreference;
import android.preference.PreferenceManager;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;


/** History, settings with the colour pickers, and the options menu. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
	@After
	public void stop() {
		Host.stopMain();
	}

	private static SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	/** Starts the activity that main started last, as Android would, with main paused. */
	private static <T extends Activity> T follow(main activity, Class<T> cls) {
		// Building from the intent main sent keeps its extras, and the frame lays the new screen
		// out so its lists have children to click.
		Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		Host.started.pause();
		T next = Robolectric.buildActivity(cls, intent).setup().get();
		Host.frame(next);
		return next;
	}

	private static void longPressAndChoose(Activity activity, ListView list, int row, int item) {
		// Robolectric shows the context menu as an alert dialog, so clickOnItem picks the entry by
		// index; the tests use 0 to share and 1 to delete.
		list.showContextMenuForChild(list.getChildAt(row));
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
		Host.frame(activity);
	}

	@Test
	public void historyListsSharesDeletesAndReturns() throws Exception {
		// Two PNGs and a text file are written, and the list must show two entries, so files other
		// than PNGs are left out.
		TransmitTest.writePng(ReceiveTest.redOverBlue(), "sstv/01-01-2026_120000.png");
		TransmitTest.writePng(ReceiveTest.redOverBlue(), "sstv/01-02-2026_120000.png");
		TransmitTest.storage("sstv/notes.txt").createNewFile();
		main activity = Host.startMain();
		activity.findViewById(R.id.historybutton).performClick();
		History history = follow(activity, History.class);
		ListView list = history.findViewById(R.id.list);
		assertEquals(2, list.getAdapter().getCount());
		assertTrue(((ImageView) list.getChildAt(0).findViewById(R.id.icon)).getDrawable() != null);

		// Entries are names without .png: the share stream must be that name plus .png under sstv.
		String first = (String) list.getAdapter().getItem(0);
		longPressAndChoose(history, list, 0, 0);
		// Share goes through a chooser that wraps an ACTION_SEND of image/png.
		Intent chooser = shadowOf(history).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("image/png", share.getType());
		assertEquals(Uri.fromFile(TransmitTest.storage("sstv/" + first + ".png")), share.getParcelableExtra(Intent.EXTRA_STREAM));

		String second = (String) list.getAdapter().getItem(1);
		longPressAndChoose(history, list, 1, 1);
		// Deleting the second entry removes its file, and the adapter drops to one.
		assertFalse(TransmitTest.storage("sstv/" + second + ".png").exists());
		assertEquals(1, list.getAdapter().getCount());

		// transmitbutton1 must finish History, and main, resumed afterwards, must show its tx
		// layout.
		history.findViewById(R.id.transmitbutton1).performClick();
		assertTrue(history.isFinishing());
		Host.started.resume();
		Host.frame(activity);
		assertTrue(activity.findViewById(R.id.tx).isShown());
	}

	private static Dialog openPicker(settings screen, String key) {
		// The row clicked is the index of the preference with the key. That matches list rows only
		// while the rows are the screen's preferences in order, and position stays 0 if no key
		// matches.
		int position = 0;
		for (int i = 0; i < screen.getPreferenceScreen().getPreferenceCount(); i++)
			if (screen.getPreferenceScreen().getPreference(i).getKey().equals(key)) position = i;
		screen.getListView().performItemClick(null, position, position);
		Dialog picker = ShadowDialog.getLatestDialog();
		// The picker's window is drawn so its views have sizes before pickColour touches them.
		Host.frame(picker.getWindow().getDecorView());
		return picker;
	}

	@Test
	public void settingsColourPickerReachesTheTxHeader() {
		main activity = TransmitTest.openTx();
		shadowOf(activity).clickMenuItem(R.id.einstellungen);
		settings screen = follow(activity, settings.class);
		((EditTextPreference) screen.findPreference("CALLSIGN")).setText("DL1ABC");

		Dialog picker = openPicker(screen, "BACKGROUND");
		// button1 confirms the pick, and the stored HEADERBACKGROUND must be nearly pure green:
		// green above 240, red and blue under 16.
		TemplateTest.pickColour(picker, 2 / 3f, 0.99f, 0.01f);
		picker.findViewById(R.id.button1).performClick();
		int green = prefs().getInt("HEADERBACKGROUND", 0);
		assertTrue(Integer.toHexString(green), Color.green(green) > 240 && Color.red(green) < 16 && Color.blue(green) < 16);

		// A second pick dismissed with button2 must leave the stored colour unchanged.
		picker = openPicker(screen, "BACKGROUND");
		TemplateTest.pickColour(picker, 0.01f, 0.99f, 0.01f);
		picker.findViewById(R.id.button2).performClick();
		assertEquals(green, prefs().getInt("HEADERBACKGROUND", 0));

		Host.started.resume();
		Host.frame(activity);
		Bitmap tx = TransmitTest.txPicture(activity);
		// The TX picture's pixel at 2,2 must be exactly the stored colour. More than ten black
		// pixels in its top fifteenth and left third show header text drawn over it.
		assertEquals(green, tx.getPixel(2, 2));
		int text = 0;
		for (int y = 0; y < tx.getHeight() / 15; y++)
			for (int x = 0; x < tx.getWidth() / 3; x++)
				if (tx.getPixel(x, y) == Color.BLACK) text++;
		assertTrue(text > 10);
	}

	@Test
	public void menuOpensHelpPagesAboutAndExit() throws Exception {
		main activity = Host.startMain();
		int[] items = { R.id.help, R.id.other, R.id.privacy };
		String[] pages = { "index.html", "otherapps/index.html", "privacy.html" };
		for (int i = 0; i < items.length; i++) {
			shadowOf(activity).clickMenuItem(items[i]);
			help page = follow(activity, help.class);
			WebView web = page.findViewById(R.id.help1);
			assertEquals("file:///android_asset/" + pages[i], shadowOf(web).getLastLoadedUrl());
			page.getAssets().open(pages[i]).close();
			Host.started.resume();
		}

		shadowOf(activity).clickMenuItem(R.id.about);
		AlertDialog about = ShadowAlertDialog.getLatestAlertDialog();
		// About shows a dialog whose message names the version, and exit must finish main.
		assertTrue(shadowOf(about).getMessage().toString().contains("Version V1.36"));

		shadowOf(activity).clickMenuItem(R.id.exit);
		assertTrue(activity.isFinishing());
	}
}
