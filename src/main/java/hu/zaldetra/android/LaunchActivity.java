package hu.zaldetra.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import gypsum.photowrap.editor.R;

/**
 * The launcher screen: opens the editor on a picture from the gallery or from the camera.
 */
public class LaunchActivity extends Activity
{
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.launch);
	}

	public void onClick(View v)
	{
		Intent intent = new Intent(this, EditorActivity.class);
		// EditorActivity compares "CMD" with an int, so it is put as an Integer.
		switch (v.getId())
		{
			case R.id.buttonGallery:
				intent.putExtra("CMD", EditorActivity.SELECT_PICTURE);
				break;
			case R.id.buttonCamera:
				intent.putExtra("CMD", EditorActivity.CREATE_PICTURE);
				break;
		}
		startActivity(intent);
	}
}
