/*
 * Checks the app's start-up path under Robolectric, with no samples server running: the splash
 * hands over to the launcher, the launcher's buttons start the editor with a command, and the
 * editor opens on its home panel and asks for a picture. Further tests drive the editor's menu
 * panels and its drawing surface, and on a 360dp-wide screen check that each button of each panel
 * fits. Every editor comes from AppHost's editor(...) with the SELECT_PICTURE command.
 */
package hu.zaldetra.android;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import gypsum.photowrap.editor.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The app starts: splash, launcher screen, editor, and the menu's panels. */
public class StartTest extends AppHost
{
	@Test
	public void splashShowsItsLayoutStartsTheLauncherAndFinishes()
	{
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		ViewGroup content = splash.findViewById(android.R.id.content);
		// The title is the first child of the layout's root view.
		TextView title = (TextView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
		assertEquals(splash.getString(R.string.app_name), title.getText().toString());
		assertEquals(LaunchActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
		assertTrue(splash.isFinishing());
	}

	@Test
	public void launcherButtonsStartTheEditorWithTheirCommand()
	{
		LaunchActivity launch = Robolectric.buildActivity(LaunchActivity.class).setup().get();
		launch.findViewById(R.id.buttonGallery).performClick();
		// getNextStartedActivity takes intents off a queue, so reading one after each click pairs
		// each intent with its button.
		Intent gallery = shadowOf(launch).getNextStartedActivity();
		launch.findViewById(R.id.buttonCamera).performClick();
		Intent camera = shadowOf(launch).getNextStartedActivity();
		assertEquals(EditorActivity.class.getName(), gallery.getComponent().getClassName());
		assertEquals(1340, gallery.getExtras().get("CMD"));
		assertEquals(1341, camera.getExtras().get("CMD"));
	}

	@Test
	public void editorShowsTheHomePanelAndAsksForAPicture()
	{
		EditorActivity editor = editor(new Intent().putExtra("CMD", EditorActivity.SELECT_PICTURE));
		assertEquals(View.VISIBLE, editor.findViewById(R.id.menu0).getVisibility());
		// no samples server here
		assertEquals(editor.getString(R.string.turnOnInternet), ShadowToast.getTextOfLatestToast());
		// The ad view stays hidden when the index fetch fails.
		assertEquals(View.GONE, editor.findViewById(R.id.adView).getVisibility());
		Intent chooser = shadowOf(editor).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent target = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_GET_CONTENT, target.getAction());
		assertEquals("image/*", target.getType());
	}

	@Test
	public void panelButtonsSwitchPanelsAndTheOpenPanelsButtonReturnsHome()
	{
		EditorActivity editor = editor(new Intent().putExtra("CMD", EditorActivity.SELECT_PICTURE));
		// Each pair is a panel's button and the panel it opens from the home panel menu0.
		int[][] panels = { { R.id.buttonMenuCamera, R.id.menu1 }, { R.id.buttonMenuSettings, R.id.menu2 },
				{ R.id.buttonMenuSmudge, R.id.menu3 }, { R.id.buttonMenuGif, R.id.menu4 }, { R.id.buttonMenuSave, R.id.menu5 } };
		for (int[] panel : panels)
		{
			editor.findViewById(R.id.menu0).findViewById(panel[0]).performClick();
			assertEquals(View.VISIBLE, editor.findViewById(panel[1]).getVisibility());
			assertEquals(View.GONE, editor.findViewById(R.id.menu0).getVisibility());
			// The same button id inside the open panel leads back home.
			editor.findViewById(panel[1]).findViewById(panel[0]).performClick();
			assertEquals(View.VISIBLE, editor.findViewById(R.id.menu0).getVisibility());
			assertEquals(View.GONE, editor.findViewById(panel[1]).getVisibility());
		}
		// visibleIndex is static, so it still holds what the clicks above left; it is set to -1
		// before a MenuLayout is built directly from code with no attributes.
		MenuLayout.visibleIndex = -1;
		MenuLayout inflated = new MenuLayout(editor, null);
		inflated.findViewById(R.id.buttonMenuSmudge).performClick();
		assertEquals(View.VISIBLE, inflated.findViewById(R.id.menu3).getVisibility());
	}

	@Test
	public void aNewSurfaceTakesThePlaceOfTheOldOnesRedrawTimer() throws Exception
	{
		EditorActivity editor = editor(new Intent().putExtra("CMD", EditorActivity.SELECT_PICTURE));
		// Count before the surface is destroyed and created again three times; each new surface
		// must not leave an extra timer running.
		long timers = timers();
		for (int i = 0; i < 3; i++)
		{
			editor.mySurfaceView.surfaceDestroyed(editor.mySurfaceView.getHolder());
			ShadowHostSurfaceView.create(editor.mySurfaceView);
		}
		// Cancelled timer threads end on their own schedule, so this waits up to 50 × 20 ms for
		// the count to fall back.
		for (int i = 0; i < 50 && timers() > timers; i++)
			Thread.sleep(20);
		assertEquals(timers, timers());
	}

	/**
	 * Counts live threads named as java.util.Timer names its threads, across the whole JVM, so
	 * timers from other code count too.
	 */
	static long timers()
	{
		return Thread.getAllStackTraces().keySet().stream().filter(thread -> thread.getName().startsWith("Timer-")).count();
	}

	@Test
	@Config(qualifiers = "w360dp-h640dp-xhdpi")
	public void everyPanelsButtonsLieWithinA360dpWideScreen()
	{
		EditorActivity editor = editor(new Intent().putExtra("CMD", EditorActivity.SELECT_PICTURE));
		// At 360dp and xhdpi (2 px per dp) this is 720 px.
		int width = editor.getResources().getDisplayMetrics().widthPixels;
		int[][] panels = { { 0, R.id.menu0 }, { R.id.buttonMenuCamera, R.id.menu1 }, { R.id.buttonMenuSettings, R.id.menu2 },
				{ R.id.buttonMenuSmudge, R.id.menu3 }, { R.id.buttonMenuGif, R.id.menu4 }, { R.id.buttonMenuSave, R.id.menu5 },
				{ R.id.buttonMenuGifCreate, R.id.menu6 } };
		for (int[] panel : panels)
		{
			editor.menuLayout.changeLayout(panel[0]);
			// Runs pending main-thread work from the switch before positions and widths are read.
			ShadowLooper.idleMainLooper();
			ViewGroup row = editor.findViewById(panel[1]);
			for (int i = 0; i < row.getChildCount(); i++)
			{
				View button = row.getChildAt(i);
				int[] at = new int[2];
				button.getLocationOnScreen(at);
				// The laid-out width is read before measure() is called again.
				int shown = button.getWidth();
				// as wide as it asks to be (its word or picture whole), and ending within the screen
				button.measure(ViewGroup.getChildMeasureSpec(0, 0, button.getLayoutParams().width), 0);
				// Gone buttons are skipped; e.g. a button at x = 600 with width 150 ends at 750,
				// past 720, and fails with the panel's name and the child's index.
				assertTrue(editor.getResources().getResourceEntryName(panel[1]) + " view " + i, button.getVisibility() == View.GONE || shown >= button.getMeasuredWidth() && at[0] + shown <= width);
			}
		}
	}
}
