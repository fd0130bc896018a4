package hu.zaldetra.android;

import com.bumptech.glide.gifencoder.AnimatedGifEncoder;

import java.io.File;

/**
 * The animated GIF encoder of the GIF panel: Glide's encoder, which also creates the folder of the
 * file it writes, as the storage folder does not exist on a fresh install.
 */
class GifEncoder extends AnimatedGifEncoder
{
	@Override
	public boolean start(String file)
	{
		File parent = new File(file).getParentFile();
		if (parent != null)
			parent.mkdirs();
		return super.start(file);
	}
}
