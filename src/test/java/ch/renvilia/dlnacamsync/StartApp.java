/*
 * Runs as a Robolectric test with native graphics, so layouts are measured and drawn into real
 * bitmaps. The gallery is built from the camera server's listing. The main looper is then drained
 * for about five seconds, so background thumbnail loads can finish before the first screenshot.
 * makeSampleFolder is shared with GalleryActivityTest, whose assertions expect exactly its three
 * files in this order.
 */
package ch.renvilia.dlnacamsync;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import ch.renvilia.dlnacamsync.stubs.CameraServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start, with Robolectric as the host: serves a folder (-Dfolder=..., else a few files it makes)
 * from the camera stand-in, opens the gallery with its items, then the donations screen, and
 * writes a PNG of each window under target/. The normal test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		String folder = System.getProperty("folder");
		// Without -Dfolder, the sample files go into a new temporary directory.
		CameraServer camera = new CameraServer(folder != null ? new File(folder) : makeSampleFolder(Files.createTempDirectory("camera").toFile()));
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), GalleryActivity.class)
				.putExtra(GalleryActivity.KEY_LIST_CAMERA_ITEM_INFO, camera.browse())
				.putExtra(GalleryActivity.KEY_CAMERA_UUID, "uuid:start-camera");
		GalleryActivity gallery = Robolectric.buildActivity(GalleryActivity.class, intent).setup().get();
		// 100 rounds of 50 ms each, about five seconds in all, with the posted main-thread tasks
		// run after every sleep.
		for (int i = 0; i < 100; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		screenshot(gallery, "gallery.png");
		screenshot(Robolectric.buildActivity(DonateActivity.class).setup().get(), "donate.png");
		camera.stop();
	}

	// Two photos and a video, as a camera holds them
	static File makeSampleFolder(File folder) throws Exception {
		writePhoto(new File(folder, "IMG_0001.png"), Color.ORANGE);
		writePhoto(new File(folder, "IMG_0002.png"), Color.CYAN);
		// 150000 zero bytes, which ImageIO cannot read, so CameraServer answers a grey frame for
		// its thumbnails.
		Files.write(new File(folder, "MOV_0003.mp4").toPath(), new byte[150000]);
		return folder;
	}

	private static void writePhoto(File file, Color color) throws Exception {
		// 600 by 400 pixels, so at the medium width of 300 the camera's image is 300 by 200, and
		// at the small width of 100 it is 100 by 66.
		BufferedImage image = new BufferedImage(600, 400, BufferedImage.TYPE_INT_RGB);
		Graphics2D graphics = image.createGraphics();
		graphics.setColor(color);
		graphics.fillRect(0, 0, 600, 400);
		graphics.setColor(Color.DARK_GRAY);
		graphics.fillOval(200, 100, 200, 200);
		graphics.dispose();
		ImageIO.write(image, "png", file);
	}

	private static void screenshot(Activity activity, String name) throws Exception {
		View root = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// The path is relative to the working directory, and target must already exist or the
		// stream cannot be opened.
		File file = new File("target", name).getAbsoluteFile();
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: " + file);
	}
}
