/*
 * Drives the picture editor from the transmit screen under Robolectric. A long click on a gallery
 * slot makes main start a pick intent. The test answers it with a PNG it wrote to storage, then
 * runEditor builds the editor activity main asked for, lets a lambda drag the crop frame or move
 * sliders, presses save and resumes main. Checks read back the saved slot PNG, its thumbnail and
 * the TX picture, or the crop frame that cropFrame finds by its red pixels. Other tests answer the
 * pick with media-store items that have no file, or deliver it to a freshly created main.
 */
package com.drasavio.sstv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SeekBar;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;


/** Loading a picture into a slot with the image editor, and "edit picture". */
@RunWith(RobolectricTestRunner.class)
public class ImageTest {
	/**
	 * Ends the activity Host last started, if any, and clears the microphone source, so one test's
	 * receive thread and audio do not run on into the next.
	 */
	@After
	public void stop() {
		Host.stopMain();
	}

	/**
	 * Both times come from the Robolectric clock, and the event carries one pointer at x, y in the
	 * view's own coordinates. The crop tests send moves with no down before them, so the editor is
	 * expected to act on a bare move.
	 */
	static void touch(View view, int action, float x, float y) {
		MotionEvent event = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, y, 0);
		view.dispatchTouchEvent(event);
		event.recycle();
	}

	/**
	 * Yellow fills all 640x480, then the clip keeps the green fill to columns 0 to 319. Neither
	 * colour passes cropFrame's test: green has red 0, and yellow's green of 0xff is above 0x80.
	 */
	static Bitmap greenLeftYellowRight() {
		Bitmap b = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(b);
		c.drawColor(Color.YELLOW);
		c.clipRect(0, 0, 320, 480);
		c.drawColor(Color.GREEN);
		return b;
	}

	/** Runs the editor that main started, lets the test work in it, saves and returns to main. */
	static Intent runEditor(main activity, java.util.function.Consumer<Activity> work) {
		// The editor is whichever activity main last started for a result. The test checks that it
		// is chooseImage, then builds it from that same intent, which hands it the extras main
		// set, such as id, width and height.
		Intent editor = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(chooseImage.class.getName(), editor.getComponent().getClassName());
		final Activity chooser = Robolectric.buildActivity(chooseImage.class, editor).setup().get();
		// The first frame lays out and draws the editor, so the work sees real view sizes; drawn
		// makes a bitmap of the view's size, which cannot be zero wide.
		Host.frame(chooser);
		work.accept(chooser);
		// Runs the looper and draws once more, so slider and drag changes settle before save is
		// pressed.
		Host.frame(chooser);
		// Save may finish the editor only after the looper has run, so settleUntil polls
		// isFinishing every 10 ms for up to 30 seconds.
		chooser.findViewById(R.id.button1).performClick();
		// the saved editor is not drawn again
		assertTrue(Host.settleUntil(30, chooser::isFinishing));
		// Callers pause main before runEditor, as the editor covering it would. Resuming and
		// drawing main lets the transmit screen show the result before the checks read it.
		Host.started.resume();
		Host.frame(activity);
		return editor;
	}

	/** The crop frame: the box around the red of its lines, over the green and yellow picture. */
	static Rect cropFrame(Activity chooser) {
		// Every pixel of the image view is tested for red at least 0x7f, green at most 0x80 and
		// blue under 0x40. The first hit makes a zero-size Rect, and union only moves an edge out
		// to each later hit. So right and bottom are the last matching column and row, not one
		// past, and with no match the result is null.
		Bitmap shown = Host.drawn(chooser.findViewById(R.id.imageadjust));
		Rect box = null;
		for (int y = 0; y < shown.getHeight(); y++)
			for (int x = 0; x < shown.getWidth(); x++) {
				int c = shown.getPixel(x, y);
				if (Color.red(c) >= 0x7f && Color.green(c) <= 0x80 && Color.blue(c) < 0x40) {
					if (box == null) box = new Rect(x, y, x, y);
					box.union(x, y);
				}
			}
		return box;
	}

	@Test
	public void loadPictureIntoSlotThenEditIt() throws Exception {
		TransmitTest.writePng(greenLeftYellowRight(), "DCIM/pick.png");
		main activity = TransmitTest.openTx();
		AdapterView<?> gallery = activity.findViewById(R.id.Gallery01);
		// Slot 3 is used throughout: the long click at position 3, the file tximages/03.png and
		// the id checked in the later edit.
		gallery.getOnItemLongClickListener().onItemLongClick(gallery, null, 3, 3);
		Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		// Pausing main before the result arrives matches a device, where the picker covered it.
		// receiveResult then hands main the file URI as the picker's reply, and main starts the
		// editor for a result.
		Host.started.pause();
		shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(TransmitTest.storage("DCIM/pick.png"))));

		Intent editor = runEditor(activity, chooser -> {
			View adjust = chooser.findViewById(R.id.imageadjust);
			// A move to x 600 puts the frame over the yellow right half. A move to x 90 must bring
			// its left edge further left, so the saved crop lies over the green half.
			touch(adjust, MotionEvent.ACTION_MOVE, 600, 135);
			Rect right = cropFrame(chooser);
			touch(adjust, MotionEvent.ACTION_MOVE, 90, 135);
			assertTrue(right.left > cropFrame(chooser).left);
			((SeekBar) chooser.findViewById(R.id.contrast)).setProgress(60);
		});

		// With the crop over the green half, the middle of the saved slot picture must be green:
		// green above 200 and red under 60.
		Bitmap saved = BitmapFactory.decodeFile(TransmitTest.storage("sstv/tximages/03.png").getPath());
		int middle = saved.getPixel(saved.getWidth() / 2, saved.getHeight() / 2);
		assertTrue(Integer.toHexString(middle), Color.green(middle) > 200 && Color.red(middle) < 60);
		Bitmap thumb = BitmapFactory.decodeFile(TransmitTest.storage("sstv/tximages/thumbs/03.png").getPath());
		// The width main put in the editor intent must be positive, and the thumbnail written for
		// the slot must have exactly the requested width and height.
		assertTrue(editor.getIntExtra("width", 0) > 0);
		assertEquals(editor.getIntExtra("width", 0), thumb.getWidth());
		assertEquals(editor.getIntExtra("height", 0), thumb.getHeight());
		// The picture TransmitTest.txPicture reads from main must show the same green in its
		// middle, so main took up the new slot picture on resume.
		Bitmap tx = TransmitTest.txPicture(activity);
		int shown = tx.getPixel(tx.getWidth() / 2, tx.getHeight() / 2);
		assertTrue(Integer.toHexString(shown), Color.green(shown) > 200 && Color.red(shown) < 60);

		// "edit picture" on the TX picture opens the editor on slot 3's picture, brighter on save
		ListView menu = Host.longPress(activity.findViewById(R.id.txdisplay));
		// The popup list must hold exactly two rows, with edit picture first; performItemClick on
		// row 0 chooses it.
		assertEquals(2, menu.getAdapter().getCount());
		assertEquals("edit picture", menu.getAdapter().getItem(0).toString());
		menu.performItemClick(null, 0, 0);
		// As before, main is paused while the editor is open; only brightness moves, to 75.
		Host.started.pause();
		editor = runEditor(activity, chooser -> ((SeekBar) chooser.findViewById(R.id.brightness)).setProgress(75));
		assertEquals(3, editor.getIntExtra("id", 0));
		saved = BitmapFactory.decodeFile(TransmitTest.storage("sstv/tximages/03.png").getPath());
		middle = saved.getPixel(saved.getWidth() / 2, saved.getHeight() / 2);
		// The middle now needs red above 30, where the first save allowed red under 60, with green
		// still above 200.
		assertTrue(Integer.toHexString(middle), Color.red(middle) > 30 && Color.green(middle) > 200);
	}

	/** The host's media store for items that have no local file: their DATA is null. Item 8 is gone. */
	public static class MediaWithoutFiles extends ContentProvider {
		public boolean onCreate() { return true; }
		/**
		 * The cursor has the columns the caller asked for. A URI whose last segment is 8 gets no
		 * row; any other URI gets one row with every column null, so any column main reads, DATA
		 * among them if asked, comes back null.
		 */
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor cursor = new MatrixCursor(projection);
			if (uri.getLastPathSegment().equals("8")) return cursor;
			cursor.addRow(new Object[projection.length]);
			return cursor;
		}
		public String getType(Uri uri) { return null; }
		public Uri insert(Uri uri, ContentValues values) { return null; }
		public int delete(Uri uri, String selection, String[] args) { return 0; }
		public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}

	@Test
	public void pickedItemWithoutLocalFileOpensNothing() {
		main activity = TransmitTest.openTx();
		AdapterView<?> gallery = activity.findViewById(R.id.Gallery01);
		// Slot 2 is chosen. The pick is answered with media-store URIs rather than files, and the
		// provider is registered only after the pick intent has started.
		gallery.getOnItemLongClickListener().onItemLongClick(gallery, null, 2, 2);
		Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
		Uri remote = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "7");
		// the media store knows the item but has no file for it
		Robolectric.setupContentProvider(MediaWithoutFiles.class, MediaStore.AUTHORITY);
		// Item 7 gets one row whose columns are all null, so main finds no local path and must
		// show the toast.
		shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(remote));
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Only images located in the devices memory"));
		// No explicit activity may follow: next is either nothing or an intent without a
		// component, so the editor was not started.
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertTrue(next == null || next.getComponent() == null);

		// an item that is gone by the time the picker returns it
		ShadowToast.reset();
		// Toasts were reset, so the next check sees only the reply for item 8, for which the
		// provider returns no row at all.
		gallery.getOnItemLongClickListener().onItemLongClick(gallery, null, 2, 2);
		pick = shadowOf(activity).getNextStartedActivityForResult().intent;
		shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "8")));
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Only images located in the devices memory"));
	}

	@Test
	public void pickedPictureReachesItsSlotAfterTheAppWasEnded() throws Exception {
		TransmitTest.writePng(greenLeftYellowRight(), "DCIM/pick.png");
		main activity = TransmitTest.openTx();
		AdapterView<?> gallery = activity.findViewById(R.id.Gallery01);
		// Slot 3 is chosen on the first main, whose gallery view keeps its laid-out height after
		// that activity ends.
		gallery.getOnItemLongClickListener().onItemLongClick(gallery, null, 3, 3);
		// the system ends the app while the picker is open, and starts it again for the result
		Host.stopMain();
		// The new main is only created and started, not resumed, just as Android delivers a result
		// before onResume. onActivityResult is then called directly with request code 1.
		main again = Robolectric.buildActivity(main.class).create().start().get();
		again.onActivityResult(1, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(TransmitTest.storage("DCIM/pick.png"))));
		// The editor intent must carry slot 3, the old gallery's height and a width at 320:256;
		// for example, a 200 px gallery asks for 250 px. So main kept the slot across the new
		// instance.
		Intent editor = shadowOf(again).getNextStartedActivityForResult().intent;
		assertEquals(3, editor.getIntExtra("id", 0));
		assertEquals(gallery.getHeight(), editor.getIntExtra("height", 0));
		assertEquals(gallery.getHeight() * 320 / 256, editor.getIntExtra("width", 0));
	}

	@Test
	public void cropFrameStaysInsideThePictureAndKeepsItsAspect() throws Exception {
		TransmitTest.writePng(greenLeftYellowRight(), "DCIM/pick.png");
		// The editor is started directly with the file path, slot id 4 and a 40x32 request, the
		// same 5:4 shape as 320:256.
		Intent intent = new Intent().putExtra("item", TransmitTest.storage("DCIM/pick.png").getPath()).putExtra("id", 4)
				.putExtra("width", 40).putExtra("height", 32);
		Activity chooser = Robolectric.buildActivity(chooseImage.class, intent).setup().get();
		Host.frame(chooser);
		View adjust = chooser.findViewById(R.id.imageadjust);
		// the picture is shown 360 wide and 270 high
		touch(adjust, MotionEvent.ACTION_MOVE, 1000, 1000);
		// A move far past the picture pushes the frame to the lower right, where it must stop
		// inside the 360x270 picture and keep its left edge past 150. The limit allows one pixel
		// for cropFrame's inclusive edges.
		Rect moved = cropFrame(chooser);
		assertTrue(moved.toString(), moved.right <= 361 && moved.bottom <= 271 && moved.left > 150);
		// A move past the upper left must land the frame in the corner, within a pixel of 0,0.
		touch(adjust, MotionEvent.ACTION_MOVE, -50, -50);
		Rect corner = cropFrame(chooser);
		assertTrue(corner.toString(), corner.left <= 1 && corner.top <= 1);
		// a drag at the lower right corner resizes at 320:256, inside the picture
		touch(adjust, MotionEvent.ACTION_MOVE, corner.right, corner.bottom);
		// The first move lands on the frame's lower right corner and grabs it; the second drags
		// that corner far outside, and the up ends the drag.
		touch(adjust, MotionEvent.ACTION_MOVE, 1000, 1000);
		Rect big = cropFrame(chooser);
		touch(adjust, MotionEvent.ACTION_UP, 1000, 1000);
		assertTrue(big.toString(), big.right <= 361 && big.bottom <= 271 && big.width() > corner.width());
		// Height must be width * 256 / 320 within 3 px; for example, a frame 300 wide is 240 high.
		assertEquals(big.width() * 256 / 320.0, big.height(), 3);
	}
}
