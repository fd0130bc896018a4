package hu.zaldetra.android;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Environment;
import android.view.MotionEvent;
import android.os.SystemClock;

import com.bumptech.glide.request.target.ViewTarget;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;

import static org.robolectric.Shadows.shadowOf;

/** What the tests share: the host's side of the app (starting screens, surfaces, touches, pictures). */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHost
{
	static final int RED = Color.rgb(220, 30, 30), BLUE = Color.rgb(30, 30, 220);

	@After
	public void resetStatics() throws Exception
	{
		// Glide's tag id may be set once a JVM, and the app sets it for every test's Application.
		for (String name : new String[] { "tagId", "isTagUsedAtLeastOnce" })
		{
			Field field = ViewTarget.class.getDeclaredField(name);
			field.setAccessible(true);
			field.set(null, name.equals("tagId") ? null : false);
		}
		Utility.persistentJSONObject = null;
	}

	/** Starts the editor with the given intent, lays it out and creates its surface. */
	static EditorActivity editor(Intent intent)
	{
		ActivityController<EditorActivity> controller = Robolectric.buildActivity(EditorActivity.class, intent).setup();
		ShadowLooper.idleMainLooper();
		EditorActivity activity = controller.get();
		ShadowHostSurfaceView.create(activity.mySurfaceView);
		return activity;
	}

	/** An editor that asked for a picture from the gallery, answered with the given file. */
	static EditorActivity editorWith(File picture)
	{
		EditorActivity activity = editor(new Intent().putExtra("CMD", EditorActivity.SELECT_PICTURE));
		shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_OK,
				new Intent().setData(android.net.Uri.fromFile(picture)));
		return activity;
	}

	/** An 800 x 600 picture, red left of x 400 and blue right of it: 640 x 480 to work on, edge at 320. */
	static EditorActivity wide() throws Exception
	{
		return editorWith(jpeg(halves(800, 600, RED, BLUE), "wide.jpg"));
	}

	/** The wide picture with its red half dragged by the finger from x 300 to 340 on row 240. */
	static EditorActivity dragged() throws Exception
	{
		EditorActivity editor = wide();
		drag(editor, 300, 240, 340, 240, 10);
		return editor;
	}

	/** A picture with a left half of one colour and a right half of another. */
	static Bitmap halves(int width, int height, int left, int right)
	{
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		for (int y = 0; y < height; y++)
			for (int x = 0; x < width; x++)
				bitmap.setPixel(x, y, x < width / 2 ? left : right);
		return bitmap;
	}

	static File jpeg(Bitmap bitmap, String name) throws Exception
	{
		File file = new File(Environment.getExternalStorageDirectory(), name);
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file))
		{
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
		}
		return file;
	}

	/** A touch on the surface at bitmap pixel (x, y) of the working bitmap. */
	static float[] screen(EditorActivity activity, float x, float y)
	{
		android.graphics.Rect dest = activity.mySurfaceView.zoomedBitmapDest;
		Bitmap bitmap = activity.m_liquifyC.GetBitmap();
		return new float[] { dest.left + (x + 0.5f) * dest.width() / bitmap.getWidth(), dest.top + (y + 0.5f) * dest.height() / bitmap.getHeight() };
	}

	/** A one-finger drag on the surface from bitmap pixel (x0, y0) to (x1, y1), in steps. */
	static void drag(EditorActivity activity, float x0, float y0, float x1, float y1, int steps)
	{
		long t = SystemClock.uptimeMillis();
		float[] p = screen(activity, x0, y0);
		MotionEvent event = MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, p[0], p[1], 0);
		activity.onTouch(activity.mySurfaceView, event);
		for (int i = 1; i <= steps; i++)
		{
			float[] q = screen(activity, x0 + (x1 - x0) * i / steps, y0 + (y1 - y0) * i / steps);
			MotionEvent move = MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, p[0], p[1], 0);
			move.addBatch(t + i * 10 + 5, q[0], q[1], 1, 1, 0);
			activity.onTouch(activity.mySurfaceView, move);
			p = q;
		}
	}

	/** Waits for the work behind the dialog that shows, running what it hands to the main thread. */
	static void finishWork() throws InterruptedException
	{
		android.app.Dialog dialog = ShadowDialog.getLatestDialog();
		for (int i = 0; i < 600 && dialog != null && dialog.isShowing(); i++)
		{
			Thread.sleep(50);
			ShadowLooper.idleMainLooper();
		}
	}

	static boolean near(int color, int expected)
	{
		return Math.abs(Color.red(color) - Color.red(expected)) < 40 && Math.abs(Color.green(color) - Color.green(expected)) < 40
				&& Math.abs(Color.blue(color) - Color.blue(expected)) < 40;
	}
}
