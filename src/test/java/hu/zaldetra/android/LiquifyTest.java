/*
 * Loads the wide picture, which in the 640 x 480 working bitmap is red up to x 320 and blue after
 * it, then drives the warp engine with hand-made touches passed to onTouch and with menu button
 * clicks. The red/blue edge that edge finds on a row measures each brush: how far the edge moved
 * and which way. Restore's yes/no dialog is answered through answer, which also runs the main
 * looper so the reset lands before the next step. Saves are checked by polling the storage folder
 * for the JPEG they write and decoding it.
 */
package hu.zaldetra.android;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.ImageView;

import gypsum.photowrap.editor.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The warp brushes, their settings, zoom, restore, save, share and quit, through the native engine. */
public class LiquifyTest extends AppHost
{
	/** The first x of the row that is nearer blue than red. */
	static int edge(EditorActivity editor, int y)
	{
		Bitmap bitmap = editor.m_liquifyC.GetBitmap();
		for (int x = 0; x < bitmap.getWidth(); x++)
			if (Color.blue(bitmap.getPixel(x, y)) > Color.red(bitmap.getPixel(x, y)))
				return x;
		// -1 means the whole row is red; the row is read from the working bitmap, so warps show
		// here.
		return -1;
	}

	static void tap(EditorActivity editor, float x, float y)
	{
		float[] p = screen(editor, x, y);
		long t = SystemClock.uptimeMillis();
		// A down and an up at the same point 50 ms apart, with no move between, so the brush acts
		// once at that spot.
		editor.onTouch(editor.mySurfaceView, MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, p[0], p[1], 0));
		editor.onTouch(editor.mySurfaceView, MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, p[0], p[1], 0));
	}

	static void click(EditorActivity editor, int id)
	{
		editor.findViewById(id).performClick();
	}

	/** Taps a button of the dialog that shows. */
	static void answer(int button)
	{
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		// Runs whatever the button's handler posts to the main thread, so a restore or a quit has
		// taken effect when this returns.
		ShadowLooper.idleMainLooper();
	}

	static int[] pixels(Bitmap bitmap)
	{
		int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
		bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
		return pixels;
	}

	static int selectedImage(EditorActivity editor, int id)
	{
		// The drawable resource the ImageView was built from, which shows whether a menu button
		// displays its selected image.
		return shadowOf(((ImageView) editor.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void dragMovesThePictureWithTheFinger() throws Exception
	{
		EditorActivity editor = wide();
		assertEquals(640, editor.m_liquifyC.GetBitmap().getWidth());
		assertEquals(320, edge(editor, 240));
		drag(editor, 300, 240, 340, 240, 10);
		assertTrue(editor.changedPic);
		// The finger went from x 300 to 340, so the edge that was at 320 now lies within 4 px of
		// where the finger stopped; row 100 is beyond the brush and keeps its edge.
		assertTrue(edge(editor, 240) >= 336);
		assertEquals(320, edge(editor, 100));
	}

	@Test
	public void smudgeBrushesGrowShrinkAndTwirlTheWayTheirButtonsSay() throws Exception
	{
		EditorActivity editor = wide();
		click(editor, R.id.buttonMenuSmudgeArrowWide);
		assertEquals(R.drawable.menu_smudge_arrow_wide_selected, selectedImage(editor, R.id.buttonMenuSmudgeArrowWide));
		assertEquals(R.drawable.menu_smudge_arrow_all, selectedImage(editor, R.id.buttonMenuSmudgeArrowAll));
		// A tap at 330, in the blue, with the widening brush pushes the edge left past 319.
		tap(editor, 330, 240);
		assertTrue(edge(editor, 240) < 319);

		click(editor, R.id.buttonMenuCameraRestore);
		answer(AlertDialog.BUTTON_POSITIVE);
		click(editor, R.id.buttonMenuSmudgeArrowNarrow);
		tap(editor, 330, 240);
		// After a restore, the narrowing brush at the same spot pulls the edge right past 321.
		assertTrue(edge(editor, 240) > 321);

		int[][] twirls = { { R.id.buttonMenuSmudgeTwirlRight, 1 }, { R.id.buttonMenuSmudgeTwirlLeft, -1 } };
		for (int[] twirl : twirls)
		{
			// Each twirl starts from the restored picture and gets four taps on the edge itself;
			// rows 225 and 255 lie above and below the tap.
			click(editor, R.id.buttonMenuCameraRestore);
			answer(AlertDialog.BUTTON_POSITIVE);
			click(editor, twirl[0]);
			for (int i = 0; i < 4; i++)
				tap(editor, 320, 240);
			// clockwise: the edge's top half turns right and its bottom half left
			assertTrue(twirl[1] * (edge(editor, 225) - 320) > 0);
			// twirl[1] flips the sign, so for the left twirl the same two checks demand the
			// opposite turn.
			assertTrue(twirl[1] * (edge(editor, 255) - 320) < 0);
		}
	}

	@Test
	public void undoBrushBringsBackTheOriginalUnderTheBrushOnly() throws Exception
	{
		EditorActivity editor = dragged();
		drag(editor, 300, 100, 340, 100, 10);
		click(editor, R.id.buttonMenuSmudgeDelete);
		assertEquals(R.drawable.menu_smudge_delete_selected, selectedImage(editor, R.id.buttonMenuSmudgeDelete));
		for (int i = 0; i < 12; i++)
			tap(editor, 330, 240);
		// Twelve undo taps on row 240 bring its edge back to exactly 320, while row 100, dragged
		// but never tapped, keeps its warp.
		assertEquals(320, edge(editor, 240));
		assertTrue(edge(editor, 100) >= 336);
	}

	@Test
	public void aReleaseOutsideThePictureChangesNothing() throws Exception
	{
		EditorActivity editor = wide();
		int[] before = pixels(editor.m_liquifyC.GetBitmap());
		long t = SystemClock.uptimeMillis();
		float below = editor.mySurfaceView.zoomedBitmapDest.bottom + 5;
		// An up event with no down, 5 px below the drawn picture, must neither mark the picture as
		// changed nor alter any pixel.
		editor.onTouch(editor.mySurfaceView, MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, below, 0));
		assertFalse(editor.changedPic);
		assertArrayEquals(before, pixels(editor.m_liquifyC.GetBitmap()));
	}

	@Test
	public void brushSizeAndHardnessSetHowFarAndHowHardABrushReaches() throws Exception
	{
		EditorActivity editor = wide();
		click(editor, R.id.buttonMenuSmudgeArrowWide);
		click(editor, R.id.buttonMenuSettingsSize1);
		assertEquals(R.drawable.menu_edit_size1_selected, selectedImage(editor, R.id.buttonMenuSettingsSize1));
		assertEquals(R.drawable.menu_edit_size2, selectedImage(editor, R.id.buttonMenuSettingsSize2));
		tap(editor, 345, 240);
		// Tapped at 345, 25 px right of the edge, the small brush does not reach the edge; the
		// large brush does and pulls it left.
		assertEquals(320, edge(editor, 240));
		click(editor, R.id.buttonMenuSettingsSize3);
		tap(editor, 345, 240);
		int soft = edge(editor, 240);
		assertTrue(soft < 320);

		click(editor, R.id.buttonMenuCameraRestore);
		answer(AlertDialog.BUTTON_POSITIVE);
		// Restore also resets the chosen brush, so the widening brush is picked again; the size is
		// not clicked again, so the test relies on the large size surviving the restore.
		click(editor, R.id.buttonMenuSmudgeArrowWide);
		click(editor, R.id.buttonMenuSettingsHardness3);
		assertEquals(R.drawable.menu_edit_hardness3_selected, selectedImage(editor, R.id.buttonMenuSettingsHardness3));
		assertEquals(R.drawable.menu_edit_hardness1, selectedImage(editor, R.id.buttonMenuSettingsHardness1));
		tap(editor, 345, 240);
		// Maximum hardness at the same size and spot moves the edge further than the soft tap did.
		assertTrue(edge(editor, 240) < soft);
	}

	@Test
	public void pinchZoomsAndTouchesMapToTheZoomedPicture() throws Exception
	{
		EditorActivity editor = wide();
		// Copied before zooming: bitmapDest is the unzoomed rect that the zoomed rect is compared
		// with.
		android.graphics.Rect dest = new android.graphics.Rect(editor.mySurfaceView.bitmapDest);
		long t = SystemClock.uptimeMillis();
		MotionEvent.PointerProperties[] ids = { new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties() };
		ids[1].id = 1;
		// On row 200 the two fingers start 40 px apart and spread to 120 and then 240 px; the
		// first event adds the second pointer and the later ones move both.
		float[][] spans = { { 100, 140 }, { 60, 180 }, { 20, 260 } };
		for (int i = 0; i < spans.length; i++)
		{
			MotionEvent.PointerCoords a = new MotionEvent.PointerCoords(), b = new MotionEvent.PointerCoords();
			a.x = spans[i][0]; b.x = spans[i][1]; a.y = b.y = 200;
			int action = i == 0 ? MotionEvent.ACTION_POINTER_2_DOWN : MotionEvent.ACTION_MOVE;
			editor.onTouch(editor.mySurfaceView, MotionEvent.obtain(t, t + i, action, 2, ids,
					new MotionEvent.PointerCoords[] { a, b }, 0, 0, 1, 1, 0, 0, 0, 0));
		}
		editor.onTouch(editor.mySurfaceView, MotionEvent.obtain(t, t + 9, MotionEvent.ACTION_UP, 20, 200, 0));
		// the fingers spread from 40 to 240 px: 200 / 240 more zoom
		assertEquals(1.833f, editor.m_liquifyC.m_zoom, 0.01f);
		// the picture grows around its centre, keeping its aspect
		assertEquals(dest.width() * 1.833, editor.mySurfaceView.zoomedBitmapDest.width(), 2);
		assertEquals(dest.height() * 1.833, editor.mySurfaceView.zoomedBitmapDest.height(), 2);
		assertEquals(dest.centerX(), editor.mySurfaceView.zoomedBitmapDest.centerX(), 1);
		assertEquals(320, edge(editor, 240));

		click(editor, R.id.buttonMenuSmudgeArrowWide);
		// screen() maps through zoomedBitmapDest, so this tap lands on bitmap pixel 330 of the
		// zoomed view; the brush does not reach row 120.
		tap(editor, 330, 240);
		assertTrue(edge(editor, 240) < 319);
		assertEquals(320, edge(editor, 120));
	}

	@Test
	public void restoreYesBringsTheLoadedPicturesBackAndNoLeavesIt() throws Exception
	{
		EditorActivity editor = wide();
		int[] loaded = pixels(editor.m_liquifyC.GetBitmap());
		// The left twirl is picked before the drag, so the checks after Yes show that restore also
		// resets the brush to the plain push, with ArrowAll selected.
		click(editor, R.id.buttonMenuSmudgeTwirlLeft);
		drag(editor, 300, 240, 340, 240, 10);
		int[] warped = pixels(editor.m_liquifyC.GetBitmap());
		click(editor, R.id.buttonMenuCameraRestore);
		answer(AlertDialog.BUTTON_NEGATIVE);
		// No leaves the warp exactly as it was; Yes then brings back the loaded pixels exactly.
		assertArrayEquals(warped, pixels(editor.m_liquifyC.GetBitmap()));
		click(editor, R.id.buttonMenuCameraRestore);
		answer(AlertDialog.BUTTON_POSITIVE);
		assertArrayEquals(loaded, pixels(editor.m_liquifyC.GetBitmap()));
		assertEquals(CLiquifyC.EffectType.ET_PIXELMOVE, editor.m_liquifyC.m_selectedEffect);
		assertEquals(R.drawable.menu_smudge_arrow_all_selected, selectedImage(editor, R.id.buttonMenuSmudgeArrowAll));
	}

	@Test
	public void morphScalesTheWarpFromTheSourceToTheFullWarp() throws Exception
	{
		EditorActivity editor = wide();
		int[] loaded = pixels(editor.m_liquifyC.GetBitmap());
		drag(editor, 300, 240, 340, 240, 10);
		int[] warped = pixels(editor.m_liquifyC.GetBitmap());
		int full = edge(editor, 240);
		editor.m_liquifyC.Morph(0, false);
		// Morph(0) and Morph(1) return the loaded and the warped bitmap pixel for pixel, and 0.5
		// leaves the edge strictly between 320 and the full warp's edge.
		assertArrayEquals(loaded, pixels(editor.m_liquifyC.GetBitmap()));
		editor.m_liquifyC.Morph(0.5f, false);
		int half = edge(editor, 240);
		assertTrue(half > 320 && half < full);
		editor.m_liquifyC.Morph(1, false);
		assertArrayEquals(warped, pixels(editor.m_liquifyC.GetBitmap()));
	}

	/** The only JPEG named PhotoWarp_*.jpg in the editor's storage folder, once a save wrote it. */
	static File saved(EditorActivity editor) throws InterruptedException
	{
		File[] files = null;
		// Polls up to 200 times at 50 ms, about 10 s, because the JPEG shows up only when the
		// save's work is done; listFiles returns null while the folder is missing, which keeps the
		// loop going.
		for (int i = 0; i < 200 && (files == null || files.length == 0); i++)
		{
			Thread.sleep(50);
			files = new File(editor.GetStorageDirectory()).listFiles((dir, name) -> name.matches("PhotoWarp_.*\\.jpg"));
		}
		assertEquals(1, files.length);
		return files[0];
	}

	@Test
	public void saveWritesTheWarpAtTheOriginalsFullSize() throws Exception
	{
		// 900 x 1600 loads as 720 x 1280 and is warped at 360 x 640
		EditorActivity editor = editorWith(jpeg(halves(900, 1600, RED, BLUE), "tall.jpg"));
		assertEquals(720, editor.m_liquifyC.GetOriginalBitmap().getWidth());
		drag(editor, 170, 320, 200, 320, 10);
		click(editor, R.id.buttonMenuSaveSave);
		finishWork();
		File file = saved(editor);
		Bitmap jpeg = BitmapFactory.decodeFile(file.getPath());
		// The JPEG is twice the working size, so pixel (385, 640) is working (192.5, 320), right
		// of the old edge and red after the push; row 200 is working row 100, outside the brush
		// and still blue.
		assertEquals(720, jpeg.getWidth());
		assertEquals(1280, jpeg.getHeight());
		assertTrue(near(jpeg.getPixel(385, 640), RED));
		assertTrue(near(jpeg.getPixel(385, 200), BLUE));
		assertTrue(near(jpeg.getPixel(340, 640), RED));
	}

	@Test
	public void saveAfterRestoreWritesTheUnwarpedPicture() throws Exception
	{
		EditorActivity editor = dragged();
		// UpdateOrigBitmap runs after the warp and again after the restore; the 800 px original
		// must then show the unwarped edge at x 400, not the dragged one at 420 or beyond.
		editor.m_liquifyC.UpdateOrigBitmap();
		click(editor, R.id.buttonMenuCameraRestore);
		answer(AlertDialog.BUTTON_POSITIVE);
		editor.m_liquifyC.UpdateOrigBitmap();
		Bitmap original = editor.m_liquifyC.GetOriginalBitmap();
		assertTrue(near(original.getPixel(410, 300), BLUE));
		assertTrue(near(original.getPixel(390, 300), RED));
	}

	@Test
	public void shareSavesAndOffersTheJpeg() throws Exception
	{
		EditorActivity editor = dragged();
		click(editor, R.id.buttonMenuSaveShare);
		Intent chooser = shadowOf(editor).getNextStartedActivity();
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("image/jpeg", send.getType());
		Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
		assertEquals(saved(editor).getCanonicalPath(), new File(stream.getPath()).getCanonicalPath());
		// Pixel (415, 300) of the 800 x 600 JPEG is working (332, 240), inside the dragged red.
		assertTrue(near(BitmapFactory.decodeFile(stream.getPath()).getPixel(415, 300), RED));
	}

	@Test
	public void backAfterAnEditAsksToQuit() throws Exception
	{
		EditorActivity editor = dragged();
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		// A full down-and-up back press through dispatchKeyEvent brings up the quit dialog after
		// an edit; No keeps the editor open.
		editor.dispatchKeyEvent(back);
		editor.dispatchKeyEvent(KeyEvent.changeAction(back, KeyEvent.ACTION_UP));
		answer(AlertDialog.BUTTON_NEGATIVE);
		assertFalse(editor.isFinishing());
		editor.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// Yes finishes the editor and saves the picture at its 640 px working width.
		answer(AlertDialog.BUTTON_POSITIVE);
		assertTrue(editor.isFinishing());
		assertEquals(640, BitmapFactory.decodeFile(saved(editor).getPath()).getWidth());

		EditorActivity other = dragged();
		click(other, R.id.buttonBack);
		// From the back button, the neutral answer keeps the editor running and opens the launcher
		// screen.
		answer(AlertDialog.BUTTON_NEUTRAL);
		assertFalse(other.isFinishing());
		assertEquals(LaunchActivity.class.getName(), shadowOf(other).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void backWithoutAnEditLeavesAtOnce() throws Exception
	{
		EditorActivity editor = wide();
		// With no edit, Back finishes the editor at once, and the back button opens the launcher
		// without any dialog.
		editor.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(editor.isFinishing());
		EditorActivity other = wide();
		click(other, R.id.buttonBack);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(LaunchActivity.class.getName(), shadowOf(other).getNextStartedActivity().getComponent().getClassName());
	}
}
