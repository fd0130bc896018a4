/*
 * Wraps a native image-warping library around a working copy of a photo whose longer side is
 * scaled to 640 pixels. The constructor scales the photo and hands both bitmaps to the native
 * Init. Touch strokes then go through UpdateEffect into UpdateEffectC on the working bitmap.
 * Morph, Zoom and Pan clamp their values before use, and CaricatureSurfaceView reads the zoom and
 * pan fields here when it draws. Recycle releases both bitmaps and calls the native Terminate.
 */
package hu.zaldetra.android;

import android.graphics.Bitmap;
import android.graphics.Rect;

public class CLiquifyC
{
  /**
   * Effects reach native code as ordinal(), so the order of these constants is part of that
   * contract; inserting or reordering one changes which effect a stroke applies.
   */
  enum EffectType
  {
    ET_MAGNIFY,     // nagyit
    ET_MINIFY,      // kicsinyit
    ET_SWIRL_CW,
    ET_SWIRL_CCW,
    ET_PIXELMOVE,
    ET_UNDO,
  }

  /**
   * Size of the working bitmap, not the original; UpdateOrigBitmap(float), Pan and Zoom derive
   * their limits from it.
   */
  public int m_width;
  public int m_height;

  private Bitmap m_originalBitmap = null;
  private Bitmap m_bitmap = null; // current bitmap
  private Rect m_rect;

  float m_morph = 0.0f;
  int m_panX = 0;
  int m_panY = 0;
  /**
   * The zoom and pan values are read directly by CaricatureSurfaceView.Draw through the activity's
   * CLiquifyC.
   */
  float m_zoom = 1.0f;

  int m_radius = 40;
  EffectType m_selectedEffect  = EffectType.ET_PIXELMOVE;
  float m_strength  = 1.0f;

  //--------------------------------------------------------------------------
  //  CLiquifyC
  //  Constructor
  //--------------------------------------------------------------------------
  CaricatureSurfaceView m_surfaceView;

  CLiquifyC(Bitmap orig, CaricatureSurfaceView surfaceView)
  {
    // Save bitmap
    m_originalBitmap = orig;
    // Scales the longer side to 640 and keeps the aspect ratio: 1280x960 gives 640x480, 960x1280
    // gives 480x640, and a square image takes the else branch and becomes 640x640.
    float aspect = (float) orig.getHeight() / (float) orig.getWidth();
    int origX, origY;
    if( orig.getWidth() > orig.getHeight())
    {
      origX = 640;
      origY = (int)(origX * aspect);
    }
    else
    {
      origY = 640;
      origX = (int)(origY / aspect);
    }

    Bitmap resized = Bitmap.createScaledBitmap(m_originalBitmap, origX, origY, true);
    // The scaled result is copied to a mutable ARGB_8888 bitmap, which every native call receives
    // as the working image, and the intermediate copy is recycled at once.
    m_bitmap = resized.copy(Bitmap.Config.ARGB_8888, true);
    resized.recycle();
    System.gc();

    m_surfaceView = surfaceView;
    m_width = m_bitmap.getWidth();
    m_height = m_bitmap.getHeight();

    // Initialize var's, etc...
    Init(m_bitmap, m_width, m_height, m_originalBitmap, m_originalBitmap.getWidth(), m_originalBitmap.getHeight());
    m_radius = 40;

    if(m_surfaceView != null) m_surfaceView.ResetUI();
    m_panX = m_panY = 0;
    m_zoom = 1.0f;
    m_morph = 0.0f;
  }

  public Bitmap GetBitmap()
  {
    return m_bitmap;
  }

  public Bitmap GetOriginalBitmap()
  {
    return m_originalBitmap;
  }

  public void UpdateOrigBitmap()
  {
    UpdateEffectOrig(m_originalBitmap, m_originalBitmap.getWidth(), m_originalBitmap.getHeight());
  }

  /**
   * Scales the working size by div and caps each side at the original's: with m_width 640 and div
   * 2 the width becomes 1280, or the original width if that is smaller.
   */
  public void UpdateOrigBitmap(float div)
  {
    int width = (int)(m_width * div);
    int height = (int)(m_height * div);
    if(width > m_originalBitmap.getWidth())
      width = m_originalBitmap.getWidth();
    if(height > m_originalBitmap.getHeight())
      height = m_originalBitmap.getHeight();

    UpdateEffectOrig(m_originalBitmap, width, height);
  }
  //--------------------------------------------------------------------------
  //  UpdateEffect
  //
  //--------------------------------------------------------------------------
  public void UpdateEffect(Vector2D pos, Vector2D direction)
  {
    // Rounds the touch point to the nearest pixel, since m_width*(x/m_width) is x: 12.6 becomes
    // 13. The rounded values are written back into the caller's pos.
    int capturePosX   = (int)(m_width * (pos.m_posX/m_width) + 0.5f);
    int capturePosY   = (int)(m_height * (pos.m_posY/m_height) + 0.5f);

    pos.m_posX = capturePosX;
    pos.m_posY = capturePosY;

    // Brush radius shrinks as the view is zoomed in
    int radius = (int)(m_radius / Math.sqrt( m_zoom));
    // The capture box's corner is clamped to 0, 0.
    int captureXmin   = (capturePosX-radius < 0)?0:capturePosX-radius;
    int captureYmin   = (capturePosY-radius < 0)?0:capturePosY-radius;

    // Swirls run at half strength, so 1.0 becomes 0.5. The radius above is, for example,
    // 40/sqrt(4) = 20 at zoom 4.
    float strength = m_strength;
    if( m_selectedEffect == EffectType.ET_SWIRL_CW || m_selectedEffect == EffectType.ET_SWIRL_CCW)
    {
      strength = 0.5f * strength;
    }

    // The pan arguments are passed as 0 while the zoom is passed through; only the lower edges of
    // the capture box are clamped.
    UpdateEffectC(m_bitmap, captureXmin, captureYmin, pos.m_posX, pos.m_posY, direction.m_posX, direction.m_posY, m_selectedEffect.ordinal(), strength, radius, 0, 0, m_zoom);
  }

  public void Restart()
  {
    Restart(m_bitmap);
  }

  /**
   * Clears the surface view's static bitmap first, so Draw skips drawing before the bitmaps are
   * recycled.
   */
  public void Recycle()
  {
	CaricatureSurfaceView.m_bitmap = null;

    if(m_bitmap != null) m_bitmap.recycle();
    if(m_originalBitmap != null) m_originalBitmap.recycle();
    m_bitmap = null;
    m_originalBitmap = null;
    Terminate();
    System.gc();
  }

  /**
   * Clamps to 0..1 (1.3 becomes 1) before the native morph; restart redraws through m_surfaceView,
   * so that case needs a non-null view.
   */
  public void Morph(float val, boolean restart)
  {
    m_morph = val;
    if(m_morph < 0) m_morph = 0;
    else if(m_morph > 1) m_morph = 1;
    UpdateMorph(m_bitmap, m_morph);
    if(restart) m_surfaceView.Draw();
  }

  /**
   * Each unit moves 5 pixels. The limit is the extra size the zoom adds: width 640 at zoom 2
   * allows -640..640, and at zoom 1 the pan is held at 0.
   */
  public void Pan(int x, int y)
  {
    m_panX += x * 5;
    m_panY += y * 5;

    int maxX = (int)((m_width*m_zoom - m_width) / 1.0);
    int maxY = (int)((m_height*m_zoom - m_height) / 1.0);

    if(m_panX < -maxX) m_panX = -maxX;
    else if(m_panX > maxX) m_panX = maxX;
    if(m_panY < -maxY) m_panY = -maxY;
    else if(m_panY > maxY) m_panY = maxY;

  }

  /**
   * Zoom is clamped to 1..5, then the pan is clamped again, so zooming out pulls an offset back
   * inside the smaller range.
   */
  public void Zoom(float val)
  {
    m_zoom += val;
    if(m_zoom < 1) m_zoom = 1;
    else if(m_zoom > 5) m_zoom = 5;

    int maxX = (int)((m_width*m_zoom - m_width) / 1.0);
    int maxY = (int)((m_height*m_zoom - m_height) / 1.0);

    if(m_panX < -maxX) m_panX = -maxX;
    else if(m_panX > maxX) m_panX = maxX;
    if(m_panY < -maxY) m_panY = -maxY;
    else if(m_panY > maxY) m_panY = maxY;
  }
  public native void Init(Bitmap bitmap, int width, int height, Bitmap originalBitmap, int owidth, int oheight);
  public native void UpdateEffectOrig(Bitmap originalBitmap, int owidth, int oheight);
  public native void UpdateEffectC( Bitmap bitmap, int captureXmin, int captureYmin, float pos_x, float pos_y, float posDX, float posDY, int selectedEffect, float strength, float radius, int panX, int panY, float zoom );
  public native void Restart(Bitmap bitmap);
  public native void Terminate();
  public native void UpdateMorph(Bitmap bitmap, float val);

  /**
   * Loads the native library when the class is loaded, before any native method here can run.
   */
  static
  {
    System.loadLibrary("liqufy");
  }
}
