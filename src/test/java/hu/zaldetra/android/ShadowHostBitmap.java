package hu.zaldetra.android;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLegacyBitmap;

/**
 * The host's part of Bitmap that Robolectric's default (legacy) graphics leaves out: a bitmap made
 * through a Matrix (such as a turn by an EXIF orientation) gets its pixels, as on a device.
 */
@Implements(Bitmap.class)
public class ShadowHostBitmap extends ShadowLegacyBitmap
{
	@Implementation
	protected static Bitmap createBitmap(Bitmap source, int x, int y, int width, int height, Matrix matrix, boolean filter)
	{
		if (matrix == null || matrix.isIdentity())
			return ShadowLegacyBitmap.createBitmap(source, x, y, width, height, matrix, filter);
		RectF bounds = new RectF(0, 0, width, height);
		matrix.mapRect(bounds);
		Matrix inverse = new Matrix();
		matrix.invert(inverse);
		Bitmap bitmap = Bitmap.createBitmap(Math.round(bounds.width()), Math.round(bounds.height()), Bitmap.Config.ARGB_8888);
		float[] point = new float[2];
		for (int j = 0; j < bitmap.getHeight(); j++)
			for (int i = 0; i < bitmap.getWidth(); i++)
			{
				point[0] = bounds.left + i + 0.5f;
				point[1] = bounds.top + j + 0.5f;
				inverse.mapPoints(point);
				int sx = (int) Math.floor(point[0]), sy = (int) Math.floor(point[1]);
				if (sx >= 0 && sy >= 0 && sx < width && sy < height)
					bitmap.setPixel(i, j, source.getPixel(x + sx, y + sy));
			}
		return bitmap;
	}
}
