package hu.zaldetra.android;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowSurfaceView;

/** The host's part of a SurfaceView, as a device gives it: a valid surface and a canvas to draw on. */
@Implements(SurfaceView.class)
public class ShadowHostSurfaceView extends ShadowSurfaceView
{
	@RealObject SurfaceView view;
	private final Holder holder = new Holder();

	@Implementation
	protected SurfaceHolder getHolder()
	{
		return holder;
	}

	/** Creates the surface at the view's laid-out size, as the window manager does. */
	static void create(SurfaceView view)
	{
		SurfaceHolder holder = view.getHolder();
		for (SurfaceHolder.Callback callback : ((Holder) holder).getCallbacks())
		{
			callback.surfaceCreated(holder);
			callback.surfaceChanged(holder, 1, view.getWidth(), view.getHeight());
		}
	}

	class Holder extends FakeSurfaceHolder
	{
		private final Surface surface = new Surface()
		{
			@Override
			public boolean isValid()
			{
				return true;
			}
		};

		@Override
		public Surface getSurface()
		{
			return surface;
		}

		@Override
		public Canvas lockCanvas()
		{
			return new Canvas(Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888));
		}

		@Override
		public void unlockCanvasAndPost(Canvas canvas)
		{
		}
	}
}
