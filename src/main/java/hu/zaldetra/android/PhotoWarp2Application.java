/*
 * At application start, tells Glide to store its requests on views under the app's glide_tag id.
 */
package hu.zaldetra.android;

import android.app.Application;

import com.bumptech.glide.request.target.ViewTarget;

import gypsum.photowrap.editor.R;

public class PhotoWarp2Application extends Application
{
    @Override
    public void onCreate()
    {
        super.onCreate();
        ViewTarget.setTagId(R.id.glide_tag);
    }
}
