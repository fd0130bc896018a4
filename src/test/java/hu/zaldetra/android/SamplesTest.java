/*
 * Runs the editor and samples screens under Robolectric against a local samples server, which the
 * class starts once as a child JVM on a temporary folder of three solid-color pictures and stops
 * after all tests. Each test asserts what reaches the app from that server: the fetched index, the
 * thumbnail grid, the intents a tap starts, and the bitmap the editor loads from an address.
 * samples() opens the samples screen through the editor's own button, so the later tests also rely
 * on the index fetch that the first test checks.
 */
package hu.zaldetra.android;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;

import gypsum.photowrap.editor.R;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.net.Socket;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Samples from the samples server (its stand-in in stubs/samples, started as the README says). */
public class SamplesTest extends AppHost
{
	/**
	 * The server builds imageRoot from the request's Host header, so the index carries this
	 * address whenever the app asks for this host; the tests also use it as the prefix of every
	 * picture URL.
	 */
	static final String ROOT = "http://api.samples.example/";
	/**
	 * Shared by every test in the class: set in startServer and destroyed in stopServer.
	 */
	static Process server;

	/**
	 * Writes a width by height picture of one color, in the format named by the text after the
	 * last dot, e.g. "jpg" for wide.jpg.
	 */
	static void picture(File folder, String name, int width, int height, Color color) throws Exception
	{
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		java.awt.Graphics graphics = image.getGraphics();
		graphics.setColor(color);
		graphics.fillRect(0, 0, width, height);
		ImageIO.write(image, name.substring(name.lastIndexOf('.') + 1), new File(folder, name));
	}

	/**
	 * The server sorts the names and pairs them: moving_thumb.gif has no moving.gif, so it becomes
	 * ["moving_thumb.gif",""]; wide.jpg has wide_thumb.jpg, so it becomes
	 * ["wide_thumb.jpg","wide.jpg"]; wide_thumb.jpg is then skipped because wide.jpg exists.
	 */
	@BeforeClass
	public static void startServer() throws Exception
	{
		File folder = Files.createTempDirectory("samples").toFile();
		picture(folder, "wide.jpg", 800, 600, Color.RED);
		picture(folder, "wide_thumb.jpg", 80, 60, Color.RED);
		picture(folder, "moving_thumb.gif", 60, 90, Color.BLUE);
		// Runs the server's source file with this JDK's own java launcher and no port argument, so
		// it listens on port 80; its output is dropped and its errors show in the test output.
		server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/samples/SamplesServer.java", folder.getPath()).redirectOutput(ProcessBuilder.Redirect.DISCARD).redirectError(ProcessBuilder.Redirect.INHERIT).start();
		// Polls up to 200 times, 100 ms apart (about 20 s), until port 80 accepts a connection; if
		// it never does, the method simply ends and the tests fail later.
		for (int i = 0; i < 200; i++)
			try (Socket socket = new Socket("127.0.0.1", 80))
			{
				return;
			} catch (Exception e)
			{
				Thread.sleep(100);
			}
	}

	@AfterClass
	public static void stopServer()
	{
		server.destroy();
	}

	@Test
	public void editorStartFetchesTheIndexAndShowsTheAdView() throws Exception
	{
		EditorActivity editor = editor(new Intent().putExtra("CMD", EditorActivity.SELECT_PICTURE));
		assertEquals(ROOT, Utility.persistentJSONObject.getString("imageRoot"));
		// The two entries traced in startServer, in the server's sorted order.
		assertEquals("[[\"moving_thumb.gif\",\"\"],[\"wide_thumb.jpg\",\"wide.jpg\"]]", Utility.persistentJSONObject.getJSONArray("samples").toString());
		assertEquals(View.VISIBLE, editor.findViewById(R.id.adView).getVisibility());
	}

	/**
	 * Opens the samples screen as a user would: a click on the editor's sample button, then an
	 * activity built from the intent the editor started.
	 */
	SamplesActivity samples()
	{
		EditorActivity editor = editor(new Intent().putExtra("CMD", EditorActivity.SELECT_PICTURE));
		editor.findViewById(R.id.buttonMenuCameraSample).performClick();
		Intent intent = shadowOf(editor).getNextStartedActivity();
		SamplesActivity samples = Robolectric.buildActivity(SamplesActivity.class, intent).setup().get();
		// Runs main-looper tasks due within the next second, so work posted while the screen set
		// up has run before the grid is read.
		ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);

		return samples;
	}

	@Test
	public void samplesListEveryThumbnailLoadedByGlide() throws Exception
	{
		SamplesActivity samples = samples();
		GridView grid = samples.findViewById(R.id.listView);
		// Two grid items, one per index entry.
		assertEquals(2, grid.getAdapter().getCount());
		// a GIF thumbnail shows in the web view until Glide has it
		View fresh = grid.getAdapter().getView(0, null, grid);
		assertEquals(View.VISIBLE, fresh.findViewById(R.id.gif).getVisibility());
		assertEquals(View.INVISIBLE, fresh.findViewById(R.id.jpg).getVisibility());
		View gifItem = grid.getChildAt(0);
		ImageView gifThumb = gifItem.findViewById(R.id.jpg), jpgThumb = grid.getChildAt(1).findViewById(R.id.jpg);
		// Waits up to 100 × 50 ms for both thumbnails, idling the main looper each time so
		// callbacks posted back to the main thread can set the drawables.
		for (int i = 0; i < 100 && (gifThumb.getDrawable() == null || jpgThumb.getDrawable() == null); i++)
		{
			Thread.sleep(50);
			ShadowLooper.idleMainLooper();
		}
		assertNotNull(jpgThumb.getDrawable());
		assertNotNull(gifThumb.getDrawable());
		assertEquals(View.GONE, gifItem.findViewById(R.id.gif).getVisibility());
		assertEquals(View.VISIBLE, gifThumb.getVisibility());

		samples.findViewById(R.id.menuBack).performClick();
		assertTrue(samples.isFinishing());
	}

	@Test
	public void tappingASampleOpensItsPictureInTheEditor() throws Exception
	{
		SamplesActivity samples = samples();
		GridView grid = samples.findViewById(R.id.listView);
		// Item 0 is moving_thumb.gif, whose original is empty, so the tap passes the thumbnail's
		// own URL.
		grid.getChildAt(0).findViewById(R.id.jpg).performClick();
		Intent thumbOnly = shadowOf(samples).getNextStartedActivity();
		assertEquals(ROOT + "moving_thumb.gif", thumbOnly.getStringExtra("URL"));
		grid.getChildAt(1).findViewById(R.id.jpg).performClick();
		Intent intent = shadowOf(samples).getNextStartedActivity();
		assertEquals(1336, intent.getExtras().get("CMD"));
		assertEquals(ROOT + "wide.jpg", intent.getStringExtra("URL"));

		EditorActivity editor = editor(intent);
		assertEquals(800, editor.m_liquifyC.GetOriginalBitmap().getWidth());
		// JPEG compression can shift the red slightly, so the pixel is compared with near rather
		// than for equality.
		assertTrue(near(editor.m_liquifyC.GetBitmap().getPixel(10, 10), android.graphics.Color.RED));
	}

	@Test
	public void aDataUriWithAnAddressOpensThatPictureAndItsPanel() throws Exception
	{
		Uri open = Uri.parse("photowarp://open").buildUpon().appendQueryParameter("CMD", "1336").appendQueryParameter("URL", ROOT + "wide.jpg").build();
		// The extras point at the 80-wide thumbnail, yet the editor shows the 800-wide wide.jpg
		// named in the data URI's query.
		EditorActivity editor = editor(new Intent().setData(open).putExtra("CMD", 1336).putExtra("URL", ROOT + "wide_thumb.jpg"));
		assertEquals(800, editor.m_liquifyC.GetOriginalBitmap().getWidth());

		// A second editor that takes later URIs through newIntent, so each check sees whether the
		// current picture is replaced.
		ActivityController<EditorActivity> controller = Robolectric.buildActivity(EditorActivity.class, new Intent().putExtra("CMD", EditorActivity.SELECT_PICTURE)).setup();
		Uri thumb = open.buildUpon().clearQuery().appendQueryParameter("CMD", "1336").appendQueryParameter("URL", ROOT + "moving_thumb.gif").build();
		controller.newIntent(new Intent().setData(thumb).putExtra("VISIBLE_INDEX", R.id.buttonMenuGif));
		assertEquals(60, controller.get().m_liquifyC.GetOriginalBitmap().getWidth());
		assertEquals(View.VISIBLE, controller.get().findViewById(R.id.menu4).getVisibility());

		// A file: address in the URI; the picture stays the 60-wide GIF loaded before.
		Uri file = open.buildUpon().clearQuery().appendQueryParameter("CMD", "1336").appendQueryParameter("URL", "file:///etc/hostname").build();
		controller.newIntent(new Intent().setData(file).putExtra("VISIBLE_INDEX", 0));
		assertEquals(60, controller.get().m_liquifyC.GetOriginalBitmap().getWidth());
	}
}
