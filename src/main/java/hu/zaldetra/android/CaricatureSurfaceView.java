/*
 * Draws the working bitmap onto a SurfaceView, fitted and centred above a 30 dp strip at the
 * bottom. The image is enlarged and shifted by the zoom and pan of the activity's CLiquifyC.
 * Surface callbacks drive the lifecycle: creation re-applies the bitmap and schedules an
 * UpdateTimeTask every 50 ms, a change redraws, and destruction cancels the timer. Draw locks on
 * mLock, so canvas lock and post never overlap between threads.
 */
package hu.zaldetra.android;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Movie;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.Timer;

public class CaricatureSurfaceView extends SurfaceView implements SurfaceHolder.Callback
{
  /**
   * Static, so it is shared by every instance; the constructor resets it, and CLiquifyC.Recycle
   * clears it before recycling the bitmap.
   */
  public static Bitmap       m_bitmap;
  EditorActivity  m_activity;
  SurfaceHolder   m_surfaceHolder;
  public final Object mLock = new Object();
  Rect            bitmapSrc, bitmapDest, zoomedBitmapDest;
  Movie           mMovie;
  long            mMoviestart = 0;
  long            m_lastTime = 0;
  Timer           m_timer;

  public Paint            m_paint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
  /**
   * When true, Draw shows frames of mMovie instead of the bitmap.
   */
  boolean         m_showMovie = false;

  public CaricatureSurfaceView(EditorActivity activity)
  {
    super( activity );
    m_activity = activity;

    // Get the holder and listen for surface events
    m_surfaceHolder = getHolder();
    m_surfaceHolder.addCallback( this );

    m_bitmap = null;
  }

  @Override
  public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
  {
    Draw();
  }

  @Override
  public void surfaceCreated(SurfaceHolder holder)
  {
	// Re-applies the bitmap kept in the static field; null is ignored. Each surface creation
	// starts a 50 ms repeating timer, which surfaceDestroyed cancels.
	setBitmap(m_bitmap);

    m_timer = new Timer();
    m_timer.schedule( new UpdateTimeTask(this), 50, 50);
  }

  @Override
  public void surfaceDestroyed(SurfaceHolder holder)
  {
    if (m_timer != null)
      m_timer.cancel();
  }

  public void ResetUI()
  {

  }

  /**
   * Fits the bitmap into the view minus 30 dp and centres it: a 640x480 image in a 1080x1500 area
   * keeps width 1080, gets height 810 and top 345. A null bitmap is ignored.
   */
  public void setBitmap(Bitmap bitmap)
  {
    if (bitmap != null)
    {
      m_bitmap = bitmap;

      int bitmapWidth = m_bitmap.getWidth();
      int bitmapHeight = m_bitmap.getHeight();
      float bitmapRatio = (float)bitmapWidth/(float)bitmapHeight;

      int canvasWidth = getWidth();
      int canvasHeight = getHeight()-EditorActivity.dpToPx(30);
      int w = canvasWidth;
      int h = canvasHeight;

      if(bitmapRatio < (float)canvasWidth/(float)canvasHeight) w = (int)((h) * bitmapRatio);
      else h = (int)((w) / bitmapRatio);

      CalcSrcRect();

      int l = (int)((canvasWidth-w)/2.0f);
      int t = (int)((canvasHeight-h)/2.0f);
      bitmapDest = new Rect(l, t, l+w, t+h);
      zoomedBitmapDest = new Rect(bitmapDest);

      Draw();
    }
  }

  /**
   * Only the first call, while bitmapSrc is null, divides by the zoom. Every later call resets it
   * to the full bitmap, so on redraws the zoom acts on the destination rect instead.
   */
  public void CalcSrcRect()
  {
    int bmW = m_bitmap.getWidth();
    int bmH = m_bitmap.getHeight();

    if(bitmapSrc == null)
      bitmapSrc = new Rect(0, 0, (int)(bmW/m_activity.m_liquifyC.m_zoom), (int)(bmH/m_activity.m_liquifyC.m_zoom));
    else bitmapSrc.set(0, 0, bmW, bmH);
  }

  public void Draw()
  {
    synchronized (mLock)
    {
      // Drawing is skipped while the surface is not valid, such as after surfaceDestroyed.
      if( !m_surfaceHolder.getSurface().isValid())
        return;

      final Canvas canvas = m_surfaceHolder.lockCanvas();
      if (canvas != null)
      {
		if (m_bitmap != null)
        {
          CalcSrcRect();
          if(m_showMovie)
          {
    	    long now = SystemClock.uptimeMillis();
    	    // The first drawn frame fixes the start time. The frame shown is the elapsed time
    	    // modulo the duration, and a zero duration turns movie mode off.
    	    if (mMoviestart == 0) mMoviestart = now;
    	    if(mMovie.duration() > 0)
    	    {
        	    int relTime = (int)((now - mMoviestart) % mMovie.duration());
        	    mMovie.setTime(relTime);
          	    mMovie.draw(canvas, bitmapSrc.left, bitmapSrc.top);
    	    }
    	    else
    	    {
    	      m_showMovie = false;
    	    }
          }
          else
          {

        	  zoomedBitmapDest.set(bitmapDest);

            if(m_activity.m_liquifyC.m_zoom > 1)
            {
              int zoomW = (int)(zoomedBitmapDest.width() * m_activity.m_liquifyC.m_zoom);
              int zoomH = (int)(zoomedBitmapDest.height() * m_activity.m_liquifyC.m_zoom);
              int panX = m_activity.m_liquifyC.m_panX;
              int panY = m_activity.m_liquifyC.m_panY;
              // Grows the rect about its centre and then shifts it by the pan: a 1080-wide rect at
              // zoom 2 becomes 2160 wide, reaching 540 further out on each side.
              zoomedBitmapDest.inset(-(zoomW - zoomedBitmapDest.width()) / 2, -(zoomH - zoomedBitmapDest.height()) / 2);

              zoomedBitmapDest.left -= panX;
              zoomedBitmapDest.top -= panY;
              zoomedBitmapDest.right -= panX;
              zoomedBitmapDest.bottom -= panY;
            }

            // Clears the whole canvas first, since the drawn rect can be smaller than the surface
            // and old pixels would otherwise remain.
            canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
            canvas.drawBitmap(m_bitmap, bitmapSrc, zoomedBitmapDest, m_paint);
          }
        }
        m_surfaceHolder.unlockCanvasAndPost(canvas);
      }
    }
  }
  /**
   * Moves m_lastTime back to at most 3 seconds before now; it always returns false.
   */
  public boolean onTouch()
  {
    long t = System.currentTimeMillis()-3000;
    if(t < m_lastTime) m_lastTime = t;
    return false;
  }
}
