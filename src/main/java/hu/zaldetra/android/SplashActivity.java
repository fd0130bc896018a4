/*
 * Shows the splash layout without a title bar, immediately starts LaunchActivity, and finishes
 * itself so it is not left on the back stack.
 */
package hu.zaldetra.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

import gypsum.photowrap.editor.R;

public class SplashActivity extends Activity {

    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.splashscreen);
        startActivity(new Intent(this, LaunchActivity.class));
        finish();
    }


    @Override
    public void onResume() {
        super.onResume();
    }
}
