/*
 * Two Robolectric tests of the ImageLoader singleton. The first stores a bitmap and reads it back
 * through the disk cache. The second serves random bytes from a local HTTP server and waits until
 * DownloadService's task has written exactly those bytes to the head icon's path.
 */
package loadimage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.widget.ImageView;

import com.obrobex.im.R;
import com.obrobex.im.common.LZImApplication;
import com.sun.net.httpserver.HttpServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Random;

import loadimage.service.DownloadService;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageLoaderTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void diskCacheStoresAndReturnsTheBitmap() {
		ImageLoader loader = ImageLoader.getInstance();
		loader.close(); // the singleton may come from an earlier test: reopen in this one's cache dir
		loader.initDiskCache();
		assertNull(loader.getBitmapFromDiskCache("/sdcard/a.jpg"));
		Bitmap bitmap = Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.RED);
		// The test relies on addBitmapToLruCache also storing the bitmap where
		// getBitmapFromDiskCache finds it.
		loader.addBitmapToLruCache("/sdcard/a.jpg", bitmap, 60, 40);
		Bitmap cached = loader.getBitmapFromDiskCache("/sdcard/a.jpg");
		assertNotNull(cached);
		assertEquals(60, cached.getWidth());
		int pixel = cached.getPixel(30, 20); // stored as JPEG, so red only approximately
		// Red above 200 and green below 60 accept JPEG's colour error while still rejecting a
		// wrong colour.
		assertTrue(Color.red(pixel) > 200 && Color.green(pixel) < 60);
	}

	/** A head icon with no local file is fetched by DownloadService's task into the given path. */
	@Test
	public void missingHeadIconIsDownloadedToItsPath() throws Exception {
		// A fixed seed of 2 gives the same 50000 bytes on every run, and random content makes any
		// truncated or altered file fail the comparison.
		byte[] data = new byte[50000];
		new Random(2).nextBytes(data);
		// Port 0 takes a free port, and the handler answers every path with status 200 and the
		// exact body length.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", ex -> {
			ex.sendResponseHeaders(200, data.length);
			ex.getResponseBody().write(data);
			ex.close();
		});
		server.start();
		try {
			// The first getInstance starts the service, which is then polled every 10 ms until its
			// pool handler reports ready.
			DownloadService.getInstance();
			while (!DownloadService.getInstance().checkPoolHandlerInitSuccess()) Thread.sleep(10);
			File icon = new File(tmp.getRoot(), "head/u1.png");
			String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/FileDownload.aspx?filename=u1.png";
			ImageLoader.getInstance().loadUserHeadIconAsync("u1", icon.getPath(), url,
					new ImageView(LZImApplication.getInstance()), 140, 140, R.drawable.online);
			// Up to 500 rounds of idling the main looper so posted work runs, then sleeping 10 ms,
			// ending early once the file has reached the data's length.
			for (int i = 0; i < 500 && icon.length() < data.length; i++) {
				shadowOf(Looper.getMainLooper()).idle();
				Thread.sleep(10);
			}
			assertArrayEquals(data, Files.readAllBytes(icon.toPath()));
		} finally {
			// Stopping in finally closes the server even when the assertion fails.
			server.stop(0);
		}
	}
}
