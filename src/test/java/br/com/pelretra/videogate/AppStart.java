/*
 * Boots the whole app under Robolectric with native graphics and keeps a picture of its first
 * screen. reset clears static state left by earlier runs, deviceRingtones installs the media
 * provider with three ringtones, and launch drives the launcher, the service and the main activity
 * until the main screen is up. Its decor view is then drawn into a bitmap and written out as a
 * PNG.
 */
package br.com.pelretra.videogate;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import br.com.pelretra.videogate.main.VideoGateActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start: Robolectric hosts the app as Android would, with the device's address book and
 * ringtones (the stand-in providers). It launches VideoGateLauncherActivity,
 * lets VideoIPMobileService start and the launcher hand over to VideoGateActivity, then saves a
 * picture of the screen shown. Run by the README's start command; not a test of the suite.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

	@Test
	public void start() throws Exception {
		AppTestSupport.reset();
		AppTestSupport.deviceRingtones("Aurora", "Bell", "Chimes");
		VideoGateActivity activity = AppTestSupport.launch();

		View screen = activity.getWindow().getDecorView();
		// The bitmap takes the decor view's laid-out size, so it is only drawn after launch has
		// run the looper and the window is measured.
		Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(picture));
		File file = new File("target/videogate-main-screen.png").getAbsoluteFile();
		try (FileOutputStream out = new FileOutputStream(file)) {
			// Quality 100 makes no difference here, because PNG is lossless.
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("VideoGate is running; main screen saved to " + file);
	}
}
