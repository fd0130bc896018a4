/*
 * Drives the GIF panel of an editor whose wide picture was dragged, reads the GIF back with
 * ImageIO, and checks its frame count, size and the colour at (330, 240). That pixel lies right of
 * the unwarped edge at x 320 and left of the dragged edge, so it reads blue at morph 0 and red at
 * the full warp, which tells the frames apart. Each test first calls create, which clicks the
 * create button and waits for the progress dialog to close before the file is read.
 */
package hu.zaldetra.android;

import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;

import gypsum.photowrap.editor.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The GIF panel: an animated GIF of the warp, its loop and speed, and the preview's Save, Share and Exit. */
public class GifTest extends AppHost
{
	static BufferedImage[] frames(File gif) throws Exception
	{
		try (ImageInputStream in = ImageIO.createImageInputStream(gif))
		{
			// Takes the first GIF reader ImageIO offers; getNumImages(true) lets it scan the whole
			// stream to count the frames.
			ImageReader reader = ImageIO.getImageReadersByFormatName("gif").next();
			reader.setInput(in);
			BufferedImage[] frames = new BufferedImage[reader.getNumImages(true)];
			for (int i = 0; i < frames.length; i++)
				frames[i] = reader.read(i);
			return frames;
		}
	}

	static File create(EditorActivity editor) throws Exception
	{
		editor.findViewById(R.id.buttonMenuGifCreate).performClick();
		// The GIF is written behind a dialog, so the file is complete only once finishWork has
		// seen that dialog close.
		finishWork();
		return new File(editor.GetStorageDirectory(), "temp.gif");
	}

	@Test
	public void createRendersTheWarpBackAndForthAndShowsThePreview() throws Exception
	{
		EditorActivity editor = dragged();
		// The storage folder does not exist on a fresh editor, so getting temp.gif also proves
		// that its folder was created.
		assertTrue(!new File(editor.GetStorageDirectory()).exists());
		BufferedImage[] frames = frames(create(editor));
		// 4 frames: morph 0, 1/4 .. 1, then back 3/4 .. 1/4
		assertEquals(8, frames.length);
		// The frames have the working bitmap's 640 px width, not the file's 800 px.
		assertEquals(640, frames[0].getWidth());
		assertTrue(near(frames[0].getRGB(330, 240), BLUE));
		assertTrue(near(frames[4].getRGB(330, 240), RED));
		assertTrue(near(frames[7].getRGB(330, 240), BLUE));
		// The preview is a web view added to the editor's container and is shown with the menu6
		// button row.
		assertNotNull(editor.webView);
		assertEquals(editor.container, editor.webView.getParent());
		assertEquals(View.VISIBLE, editor.findViewById(R.id.menu6).getVisibility());
	}

	@Test
	public void loopAndSpeedButtonsChangeTheNextGif() throws Exception
	{
		EditorActivity editor = dragged();
		// Each of these clicks hides the pressed button and shows its partner, so the visible
		// button flips between the two settings.
		editor.findViewById(R.id.buttonMenuGifLoopBoomerang).performClick();
		assertEquals(View.VISIBLE, editor.findViewById(R.id.buttonMenuGifLoop).getVisibility());
		assertEquals(View.GONE, editor.findViewById(R.id.buttonMenuGifLoopBoomerang).getVisibility());
		editor.findViewById(R.id.buttonMenuGifSpeed3).performClick();
		assertEquals(View.VISIBLE, editor.findViewById(R.id.buttonMenuGifSpeed2).getVisibility());
		assertEquals(View.GONE, editor.findViewById(R.id.buttonMenuGifSpeed3).getVisibility());
		BufferedImage[] frames = frames(create(editor));
		// speed 4: 20 frames forward only, morph 0 .. 1
		assertEquals(21, frames.length);
		assertTrue(near(frames[0].getRGB(330, 240), BLUE));
		// With no way back, the last frame is the full warp: red where the first frame is blue.
		assertTrue(near(frames[20].getRGB(330, 240), RED));
	}

	@Test
	public void previewSaveAndShareCopyTheGif() throws Exception
	{
		EditorActivity editor = dragged();
		File temp = create(editor);
		// Save copies temp.gif byte for byte to a PhotoWarp__ file, clears changedPic, and
		// broadcasts that file's Uri as the last broadcast sent.
		editor.findViewById(R.id.buttonMenuGifSave).performClick();
		assertEquals(editor.getString(R.string.AnimationSaved), ShadowToast.getTextOfLatestToast());
		assertTrue(!editor.changedPic);
		File[] saved = new File(editor.GetStorageDirectory()).listFiles((dir, name) -> name.matches("PhotoWarp__.*\\.gif"));
		assertEquals(1, saved.length);
		assertArrayEquals(Files.readAllBytes(temp.toPath()), Files.readAllBytes(saved[0].toPath()));
		assertEquals(Uri.fromFile(saved[0]), shadowOf(editor).getBroadcastIntents().get(shadowOf(editor).getBroadcastIntents().size() - 1).getData());

		// Share puts an ACTION_SEND of image/gif inside a chooser; the stream it carries has
		// temp.gif's exact bytes.
		editor.findViewById(R.id.buttonMenuGifShare).performClick();
		Intent send = shadowOf(editor).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("image/gif", send.getType());
		Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
		assertArrayEquals(Files.readAllBytes(temp.toPath()), Files.readAllBytes(new File(stream.getPath()).toPath()));
	}

	@Test
	public void exitAndBackLeaveThePreviewForTheFullWarp() throws Exception
	{
		EditorActivity editor = dragged();
		create(editor);
		editor.findViewById(R.id.menu6).findViewById(R.id.buttonMenuGifExit).performClick();
		assertNull(editor.webView);
		assertEquals(View.VISIBLE, editor.findViewById(R.id.menu4).getVisibility());
		// Leaving the preview puts the working bitmap back at the full warp, red at x 330, and
		// shows the menu4 row.
		assertTrue(near(editor.m_liquifyC.GetBitmap().getPixel(330, 240), RED));

		create(editor);
		// The preview consumes Back: onKeyDown returns true, the preview closes and the activity
		// keeps running.
		assertTrue(editor.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertNull(editor.webView);
		assertTrue(!editor.isFinishing());
		assertEquals(View.VISIBLE, editor.findViewById(R.id.menu4).getVisibility());
	}
}
