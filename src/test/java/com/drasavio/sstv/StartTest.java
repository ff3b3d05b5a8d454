/*
 * Resolves the launcher activity from the manifest through the package manager and starts it with
 * a Host.Microphone as the audio source. It checks that rx is visible, tx gone and button1 shown,
 * then saves the drawn window as a PNG and ends the activity itself, since the class has no
 * @After.
 */
package com.drasavio.sstv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start of the app: resolves the launcher activity from the manifest, starts it, lets it
 * settle and writes a picture of its window to target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
	@Test
	public void launcherOpensOnReceiveScreen() throws Exception {
		// setPackage keeps the query to this app, and the first match is taken.
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launch, 0).get(0);
		Class<? extends Activity> cls = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
		// the host's microphone, so that the receive screen listens at 8000 samples a second
		ShadowAudioRecord.setSource(new Host.Microphone());
		// Naming the resolved class makes the launch intent explicit for buildActivity.
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, launch.setClassName(info.activityInfo.packageName, info.activityInfo.name)).setup();
		Activity activity = controller.get();

		assertEquals(View.VISIBLE, activity.findViewById(R.id.rx).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.tx).getVisibility());
		assertTrue(activity.findViewById(R.id.button1).isShown());

		Bitmap shot = Host.frame(activity);
		File png = new File("target/start.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("window picture: " + png.getAbsolutePath());
		// Host.started is not set here, so the controller ends the activity directly.
		controller.pause().stop().destroy();
	}
}
