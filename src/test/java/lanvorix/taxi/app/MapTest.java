/*
 * Exercises the tile map with native graphics, so drawing writes real pixels that can be read
 * back. One test feeds a fix to a registered activity and keeps drawing frames until the
 * position's tile is on disk and painted. Others check tile URLs, tile edges, distances, deleting
 * cached tiles by zoom, and that label fitting in two widgets finishes and stays in bounds.
 * Drawing is repeated inside waitFor, since the tile is fetched while frames are drawn and may
 * arrive after several of them.
 */
package lanvorix.taxi.app;

import static lanvorix.taxi.app.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.location.Location;
import android.widget.SeekBar;

import java.io.File;

import gr.lanvorix.map.DeleteTilesDialog;
import gr.lanvorix.map.DownloadThread;
import gr.lanvorix.map.MapUtils;
import gr.lanvorix.map.MapView;
import gr.lanvorix.map.Storage;
import objects.CustomButtonRelativeLayout;
import objects.Friendly;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;


/** The driver's tile map. */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapTest extends AppTestSupport {


	@Test
	public void tilesAroundTheTaxiAreFetchedCachedAndDrawn() throws Exception {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		MainActivity activity = registered();
		Location fix = at(37.9838, 23.7275);
		// 20 m/s is 72 km/h, the speed at which zoom 15 is expected.
		fix.setSpeed(20);
		simulateFix(activity, fix);
		waitFor(() -> MainActivity.last_known_location != null);

		MapView map = activity._mapview;
		assertEquals(37.9838, map.getCenterLat(), 1e-6);
		assertEquals(15, map.getZoom()); // 72 km/h
		Bitmap frame = Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888);
		// the zoom 15 tile of the position, fetched while the map is drawn
		File tile = Storage.getInstance().getTileFile(0, 15, 18543, 12641);
		waitFor(() -> {
			map.threadDraw(new Canvas(frame));
			return tile.exists();
		});
		waitFor(() -> {
			map.threadDraw(new Canvas(frame));
			// Drawing continues until the pixel at (50, 50) is no longer the flat colour E0DCD0,
			// which means the fetched tile has been painted there.
			return frame.getPixel(50, 50) != Color.rgb(0xE0, 0xDC, 0xD0);
		});
		// the taxi's icon stands at the centre
		assertNotEquals(frame.getPixel(50, 50), frame.getPixel(200, 200));
	}

	@Test
	public void tileAddressesAndDistances() throws Exception {
		start();
		// Layers 0 and 1 build their URLs in different forms; both are pinned here.
		assertEquals("http://tiles.map.example/streets/16/37087/25282.png", DownloadThread.getUrl(0, 16, 37087, 25282));
		assertEquals("http://tiles.map.example/terrain/21.png", DownloadThread.getUrl(1, 2, 1, 2));
		// 85.0511 is the Web Mercator latitude limit, the top edge of the single zoom-0 tile.
		assertEquals(85.0511, MapUtils.getLatitudeFromTile(0, 0), 1e-4);
		assertEquals(0, MapUtils.getLatitudeFromTile(1, 1), 1e-9);
		assertEquals(90, MapUtils.getLongitudeFromTile(2, 3), 1e-9);
		// Athens to Thessaloniki
		assertEquals(302_000, MapUtils.getDistance(37.9838, 23.7275, 40.6401, 22.9444), 3000);
	}

	@Test
	public void deletingTilesRemovesTheChosenZooms() throws Exception {
		MainActivity activity = start();
		// One-byte tiles are saved at layer 0 zoom 5, layer 0 zoom 16 and layer 1 zoom 16, so each
		// assert below isolates one rule.
		Storage.getInstance().saveFileToDisc(new byte[] { 1 }, 0, 5, 1, 1, 0);
		Storage.getInstance().saveFileToDisc(new byte[] { 1 }, 0, 16, 1, 1, 0);
		Storage.getInstance().saveFileToDisc(new byte[] { 1 }, 1, 16, 1, 1, 0);

		DeleteTilesDialog dialog = new DeleteTilesDialog(activity);
		dialog.show();
		((SeekBar) dialog.findViewById(R.id.ZoomToDownload_min)).setProgress(9);
		tap(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
		waitFor(() -> !Storage.getInstance().getTileFile(0, 16, 1, 1).exists());
		assertTrue(Storage.getInstance().getTileFile(0, 5, 1, 1).exists());
		assertTrue(Storage.getInstance().getTileFile(1, 16, 1, 1).exists());
	}

	@Test
	public void labelsFitTheirBoxes() throws Exception {
		MainActivity activity = start();
		// An empty id, a zero mask and a one-space label are the edge cases the fitting must
		// handle.
		Friendly colleague = new Friendly(() -> activity);
		colleague.setId_number("");
		colleague.setMask((byte) 0);
		CustomButtonRelativeLayout button = new CustomButtonRelativeLayout(activity);
		button.setText(" ");
		// Both draws run on a daemon thread joined for up to 5 s. A fitting loop that never ends
		// then fails the test rather than hanging it, and the stuck thread cannot keep the JVM
		// alive.
		Thread draw = new Thread(() -> {
			colleague.getDrawable().draw(new Canvas(Bitmap.createBitmap(80, 80, Bitmap.Config.ARGB_8888)));
			button.getBackground().draw(new Canvas(Bitmap.createBitmap(300, 100, Bitmap.Config.ARGB_8888)));
		});
		draw.setDaemon(true);
		draw.start();
		draw.join(5000);
		assertFalse(draw.isAlive());

		// a longer text after a short one is fitted again, within the button
		button.setText("A");
		// Drawing the short label first means the long one has to be fitted again rather than
		// reusing the short label's fit.
		button.getBackground().draw(new Canvas(Bitmap.createBitmap(300, 100, Bitmap.Config.ARGB_8888)));
		button.setText("A much longer label");
		Bitmap face = Bitmap.createBitmap(300, 100, Bitmap.Config.ARGB_8888);
		button.getBackground().draw(new Canvas(face));
		// The rightmost 30 columns must stay fully transparent, proving the long label was shrunk
		// to fit the button.
		for (int x = 270; x < 300; x++) {
			for (int y = 0; y < 100; y++) {
				assertEquals(0, Color.alpha(face.getPixel(x, y)));
			}
		}
	}
}
