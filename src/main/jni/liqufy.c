/*
 * The liquify engine behind hu.zaldetra.android.CLiquifyC.
 *
 * A displacement field of w x h vectors says, for each pixel of the working bitmap, where in the
 * kept source picture its colour is read from (backward mapping, bilinear). Brushes change the field
 * inside their circle; every redraw samples the untouched source, so warps never degrade the
 * picture. Pixels are reached only through android.graphics.Bitmap's getPixels / setPixels.
 */
#include <jni.h>
#include <math.h>
#include <stdlib.h>
#include <string.h>

enum { ET_MAGNIFY, ET_MINIFY, ET_SWIRL_CW, ET_SWIRL_CCW, ET_PIXELMOVE, ET_UNDO };

static int W, H, OW, OH;
static jint *src, *osrc;
static float *fx, *fy, *tx, *ty;

static void release(void)
{
  free(src); free(osrc); free(fx); free(fy); free(tx); free(ty);
  src = osrc = NULL;
  fx = fy = tx = ty = NULL;
  W = H = OW = OH = 0;
}

/* bitmap.getPixels / setPixels over the rectangle (x, y, w, h), with buf holding w * h pixels */
static void pixels(JNIEnv *env, jobject bitmap, jint *buf, int x, int y, int w, int h, int write)
{
  jclass cls = (*env)->GetObjectClass(env, bitmap);
  jmethodID m = (*env)->GetMethodID(env, cls, write ? "setPixels" : "getPixels", "([IIIIIII)V");
  jintArray arr = (*env)->NewIntArray(env, w * h);
  if (arr == NULL)
    return;
  if (write)
    (*env)->SetIntArrayRegion(env, arr, 0, w * h, buf);
  (*env)->CallVoidMethod(env, bitmap, m, arr, 0, w, x, y, w, h);
  if (!write && !(*env)->ExceptionCheck(env))
    (*env)->GetIntArrayRegion(env, arr, 0, w * h, buf);
  (*env)->DeleteLocalRef(env, arr);
  (*env)->DeleteLocalRef(env, cls);
}

static float clampf(float v, float lo, float hi)
{
  return v < lo ? lo : (v > hi ? hi : v);
}

/* the four grid points around (x, y) of a w x h grid, clamped to its edges, and the weights between them */
typedef struct { int a, b, c, d; float ax, ay; } Corners;

static Corners corners(int w, int h, float x, float y)
{
  x = clampf(x, 0, w - 1);
  y = clampf(y, 0, h - 1);
  int x0 = (int)x, y0 = (int)y;
  int x1 = x0 + 1 < w ? x0 + 1 : x0, y1 = y0 + 1 < h ? y0 + 1 : y0;
  Corners k = { y0 * w + x0, y0 * w + x1, y1 * w + x0, y1 * w + x1, x - x0, y - y0 };
  return k;
}

/* bilinear read of a w x h float field at (x, y) */
static float field(const float *f, int w, int h, float x, float y)
{
  Corners k = corners(w, h, x, y);
  float top = f[k.a] * (1 - k.ax) + f[k.b] * k.ax;
  float bottom = f[k.c] * (1 - k.ax) + f[k.d] * k.ax;
  return top * (1 - k.ay) + bottom * k.ay;
}

/* bilinear read of a w x h ARGB picture at (x, y), channel by channel */
static jint sample(const jint *p, int w, int h, float x, float y)
{
  Corners k = corners(w, h, x, y);
  unsigned int a = p[k.a], b = p[k.b], c = p[k.c], d = p[k.d];
  unsigned int out = 0;
  for (int shift = 0; shift < 32; shift += 8)
  {
    float top = ((a >> shift) & 255) * (1 - k.ax) + ((b >> shift) & 255) * k.ax;
    float bottom = ((c >> shift) & 255) * (1 - k.ax) + ((d >> shift) & 255) * k.ax;
    out |= ((unsigned int)(top * (1 - k.ay) + bottom * k.ay + 0.5f) & 255) << shift;
  }
  return (jint)out;
}

/* redraws the box (x, y, w, h) of the working bitmap with the field scaled by amount */
static void redraw(JNIEnv *env, jobject bitmap, int x, int y, int w, int h, float amount)
{
  jint *out = malloc(sizeof(jint) * w * h);
  if (out == NULL)
    return;
  for (int j = 0; j < h; j++)
    for (int i = 0; i < w; i++)
    {
      int k = (y + j) * W + x + i;
      out[j * w + i] = sample(src, W, H, x + i + amount * fx[k], y + j + amount * fy[k]);
    }
  pixels(env, bitmap, out, x, y, w, h, 1);
  free(out);
}

JNIEXPORT void JNICALL Java_hu_zaldetra_android_CLiquifyC_Init(JNIEnv *env, jobject self, jobject bitmap,
    jint width, jint height, jobject original, jint owidth, jint oheight)
{
  release();
  W = width; H = height; OW = owidth; OH = oheight;
  src = malloc(sizeof(jint) * W * H);
  osrc = malloc(sizeof(jint) * OW * OH);
  fx = calloc(W * H, sizeof(float));
  fy = calloc(W * H, sizeof(float));
  tx = malloc(sizeof(float) * W * H);
  ty = malloc(sizeof(float) * W * H);
  if (!src || !osrc || !fx || !fy || !tx || !ty)
  {
    release();
    return;
  }
  pixels(env, bitmap, src, 0, 0, W, H, 0);
  pixels(env, original, osrc, 0, 0, OW, OH, 0);
}

JNIEXPORT void JNICALL Java_hu_zaldetra_android_CLiquifyC_UpdateEffectC(JNIEnv *env, jobject self, jobject bitmap,
    jint captureXmin, jint captureYmin, jfloat x, jfloat y, jfloat dx, jfloat dy, jint effect, jfloat strength,
    jfloat radius, jint panX, jint panY, jfloat zoom)
{
  if (src == NULL || radius <= 0)
    return;
  int xmax = (int)(x + radius), ymax = (int)(y + radius);
  if (xmax > W - 1) xmax = W - 1;
  if (ymax > H - 1) ymax = H - 1;
  if (captureXmin > xmax || captureYmin > ymax)
    return;
  /* the field is read as it was before this stroke while the new one is written; only the rows a
     brush reads from are kept: its circle, up to 1.9 radii away for shrink, plus the drag */
  int reach = (int)(2 * radius + fabsf(dy)) + 2;
  int row0 = (int)y - reach < 0 ? 0 : (int)y - reach, row1 = (int)y + reach > H - 1 ? H - 1 : (int)y + reach;
  memcpy(tx + row0 * W, fx + row0 * W, sizeof(float) * W * (row1 - row0 + 1));
  memcpy(ty + row0 * W, fy + row0 * W, sizeof(float) * W * (row1 - row0 + 1));
  for (int j = captureYmin; j <= ymax; j++)
    for (int i = captureXmin; i <= xmax; i++)
    {
      float px = i - x, py = j - y;
      float d2 = (px * px + py * py) / (radius * radius);
      if (d2 >= 1)
        continue;
      float w = (1 - d2) * (1 - d2);
      float sx = i, sy = j;  /* where this pixel reads the old warp from */
      int k = j * W + i;
      switch (effect)
      {
        case ET_MAGNIFY:
        case ET_MINIFY:
        {
          float s = clampf(0.3f * strength * w, 0, 0.9f);
          if (effect == ET_MINIFY)
            s = -s;
          sx = x + px * (1 - s);
          sy = y + py * (1 - s);
          break;
        }
        case ET_SWIRL_CW:
        case ET_SWIRL_CCW:
        {
          /* y grows downwards: a positive angle turns the picture clockwise on screen, so the
             pixel reads from the point turned the other way */
          float a = (effect == ET_SWIRL_CW ? -0.5f : 0.5f) * strength * w;
          sx = x + px * cosf(a) - py * sinf(a);
          sy = y + px * sinf(a) + py * cosf(a);
          break;
        }
        case ET_PIXELMOVE:
        {
          float a = clampf(strength * w, 0, 1);
          sx = i + a * dx;
          sy = j + a * dy;
          break;
        }
        case ET_UNDO:
        {
          float keep = 1 - clampf(0.5f * strength * w, 0, 1);
          fx[k] = tx[k] * keep;
          fy[k] = ty[k] * keep;
          continue;
        }
        default:
          continue;
      }
      fx[k] = sx - i + field(tx, W, H, sx, sy);
      fy[k] = sy - j + field(ty, W, H, sx, sy);
    }
  redraw(env, bitmap, captureXmin, captureYmin, xmax - captureXmin + 1, ymax - captureYmin + 1, 1);
}

JNIEXPORT void JNICALL Java_hu_zaldetra_android_CLiquifyC_Restart(JNIEnv *env, jobject self, jobject bitmap)
{
  if (src == NULL)
    return;
  memset(fx, 0, sizeof(float) * W * H);
  memset(fy, 0, sizeof(float) * W * H);
  pixels(env, bitmap, src, 0, 0, W, H, 1);
}

JNIEXPORT void JNICALL Java_hu_zaldetra_android_CLiquifyC_UpdateMorph(JNIEnv *env, jobject self, jobject bitmap, jfloat val)
{
  if (src != NULL)
    redraw(env, bitmap, 0, 0, W, H, clampf(val, 0, 1));
}

JNIEXPORT void JNICALL Java_hu_zaldetra_android_CLiquifyC_UpdateEffectOrig(JNIEnv *env, jobject self, jobject original,
    jint owidth, jint oheight)
{
  if (src == NULL || owidth <= 0 || oheight <= 0)
    return;
  jint *row = malloc(sizeof(jint) * owidth);
  if (row == NULL)
    return;
  /* field position and displacement scale from the working size to owidth x oheight, and from
     there to the kept original's pixels */
  float fsx = (float)W / owidth, fsy = (float)H / oheight;
  float osx = (float)OW / owidth, osy = (float)OH / oheight;
  for (int j = 0; j < oheight; j++)
  {
    for (int i = 0; i < owidth; i++)
    {
      float gx = (i + 0.5f) * fsx - 0.5f, gy = (j + 0.5f) * fsy - 0.5f;
      float ox = i + field(fx, W, H, gx, gy) / fsx, oy = j + field(fy, W, H, gx, gy) / fsy;
      row[i] = sample(osrc, OW, OH, (ox + 0.5f) * osx - 0.5f, (oy + 0.5f) * osy - 0.5f);
    }
    pixels(env, original, row, 0, j, owidth, 1, 1);
  }
  free(row);
}

JNIEXPORT void JNICALL Java_hu_zaldetra_android_CLiquifyC_Terminate(JNIEnv *env, jobject self)
{
  release();
}
