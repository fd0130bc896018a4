/*
 * Fetches a JSON document once over HTTP and keeps it in the static persistentJSONObject, which
 * other screens such as SamplesActivity read; checkOnline reports whether that document is
 * available and updates the UI to match. LoadBitmap decodes images from a file path or a stream,
 * subsampling large ones during decode, then ConvertBitmap scales them so the longer side is at
 * most MAX_SIZE, and the path version also applies EXIF rotation. loadImage needs an instance
 * built with an activity; it inflates a list cell into a container and fills it through Glide,
 * showing gifs in a WebView until Glide is ready.
 */
package hu.zaldetra.android;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.StrictMode;
import android.text.TextUtils;
import android.support.media.ExifInterface;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import gypsum.photowrap.editor.R;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONException;
import org.json.JSONObject;

class Utility {
    private static Boolean appodealInit = false;
    private static boolean isFirstTime = true;
    /**
     * Shared cache of the downloaded document; once non-null, checkJson returns true without any
     * network access, and nothing here clears it.
     */
    static JSONObject persistentJSONObject = null;
    /**
     * Null for instances made by the private constructor, in which case loadImage does nothing.
     */
    private Activity activity;

    Utility(Activity activity) {
        this.activity = activity;


    }

    /**
     * Used only by checkOnline to reach checkJson without an activity.
     */
    private Utility() {

    }

    @SuppressLint("WrongConstant")
    static Boolean checkOnline(Activity activity) {
        // True when the JSON document is cached or was just fetched and parsed.
        Boolean forward = new Utility().checkJson(activity);

        View adView = activity.findViewById(R.id.adView);

        if (!forward)
            Toast.makeText(activity, R.string.turnOnInternet, Toast.LENGTH_LONG).show();

        // R.id.adView may be absent from the current layout; when present it is shown only while
        // the document is available.
        if (adView != null)
            adView.setVisibility(forward ? View.VISIBLE : View.GONE);

        return forward;

    }

    private Boolean checkJson(Activity activity) {
        String result = "";
        Boolean jsonExists = false;
        if (persistentJSONObject != null)
            jsonExists = true;
        else try {
            ConnectivityManager connectivityManager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
            assert connectivityManager != null;
            NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
            // With no active, connected network the method returns false without making a request.
            if (activeNetworkInfo != null && activeNetworkInfo.isConnected()) {
                StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
                // Lifts StrictMode limits for the calling thread so the blocking request below can
                // run on it.
                StrictMode.setThreadPolicy(policy);

                DefaultHttpClient httpClient = new DefaultHttpClient();
                HttpParams httpParameters = new BasicHttpParams();

                //  Set the timeout in milliseconds until a connection is established
                int timeoutConnection = 3000;
                // The 3 s connect and 5 s read timeouts bound how long the caller waits; a timeout
                // raises an IOException, caught below, and the method returns false.
                HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);

                //  Set the default socket timeout (SO_TIMEOUT)
                //  In case there's an established connection and no data is received
                int timeoutSocket = 5000;
                HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

                HttpPost httpPost = new HttpPost("http://api.samples.example/index.json");
                httpClient.setParams(httpParameters);
                HttpResponse httpResponse = httpClient.execute(httpPost);

                InputStream is = httpResponse.getEntity().getContent();
                if (is != null) {
                    BufferedReader reader;
                    try {
                        // Reads with an 8-character buffer; each line is re-joined with "\n",
                        // which does not change the parsed JSON.
                        reader = new BufferedReader(new InputStreamReader(is, "utf-8"), 8);
                        StringBuilder sb = new StringBuilder();
                        String line;
                        while ((line = reader.readLine()) != null) {
                            sb.append(line).append("\n");
                        }
                        is.close();
                        result = sb.toString();
                    } catch (Exception e) {
                        Log.e("Buffer Error", "Error converting result " + e.toString());
                    } finally {
                        // Runs on both success and failure, closing the stream and releasing the
                        // client's connections.
                        is.close();
                        httpClient.getConnectionManager().shutdown();
                    }
                    try {
                        // If reading failed, result is still "" and parsing throws JSONException,
                        // so jsonExists becomes false.
                        persistentJSONObject = new JSONObject(result);
                        jsonExists = true;
                    } catch (JSONException e) {
                        Log.e("JSON Parser", "Error parsing data " + e.toString());
                        jsonExists = false;
                    }
                } else
                    jsonExists = false;
            } else
                jsonExists = false;

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            e.printStackTrace();
        } catch (Exception e) {
            // Any failure before a successful parse leaves jsonExists false, and the cache stays
            // null so the next call tries again.
            e.printStackTrace();
        }
        return jsonExists;
    }

    /**
     * Scales img so its longer side is at most MAX_SIZE, keeping the aspect ratio, e.g. with
     * MAX_SIZE 1000, 4000x3000 gives 1000x750 and 600x1200 gives 500x1000; a square image takes
     * the height branch. When no scaling is needed the bitmap is returned as is, with its config
     * and mutability unchanged; null returns null.
     */
    private static Bitmap ConvertBitmap(Bitmap img, Bitmap.Config bitmapConfig, int MAX_SIZE) {

        if (img == null)
            return img;
        Bitmap imgTemp = img;
        boolean isDirty = false;
        int w = img.getWidth();
        int h = img.getHeight();
        if (w > h) {
            if (w > MAX_SIZE) {
                isDirty = true;
                h = (int) ((float) MAX_SIZE * h / w);
                w = MAX_SIZE;
            }
        } else {
            if (h > MAX_SIZE) {
                isDirty = true;
                w = (int) ((float) MAX_SIZE * w / h);
                h = MAX_SIZE;
            }
        }
        if (isDirty) {
            imgTemp = Bitmap.createScaledBitmap(img, w, h, true);
            // The source is recycled once the scaled copy exists, so callers must not use the
            // bitmap they passed in.
            img.recycle();
            System.gc();
            // The result is copied when its config differs from bitmapConfig or it is immutable,
            // so a scaled result is always mutable and in the requested config.
            if (imgTemp.getConfig() != bitmapConfig || !imgTemp.isMutable()) {
                img = imgTemp.copy(bitmapConfig, true);
            } else
                img = imgTemp;
        }
        return img;
    }

    /**
     * Decodes the image at url into a bitmap whose longer side is at most MAX_SIZE, turned upright
     * by its EXIF orientation. The path "/internal", matched ignoring case, is read from the file
     * PhotoWarp.jpg through a package context instead; if that fails, control falls through and
     * "/internal" is treated as an ordinary file path.
     */
    static Bitmap LoadBitmap(Activity activity, String url, Bitmap.Config bitmapConfig, int MAX_SIZE) {
        Bitmap bMap = null;
        if (url.compareToIgnoreCase("/internal") == 0)
            try (InputStream fis = activity.createPackageContext("gypsum.photowrap.editor", 0).openFileInput("PhotoWarp.jpg")) {
                bMap = LoadBitmap(fis, bitmapConfig, MAX_SIZE);
                return bMap;
            } catch (Exception e) {
                e.printStackTrace();
            }
        float rotation = 0;
        try {
            ExifInterface exif = new ExifInterface(url);
            // Only the three pure rotations are handled; flipped or undefined orientations, and an
            // unreadable file, leave rotation at 0.
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
            if (orientation == ExifInterface.ORIENTATION_ROTATE_180)
                rotation = 180;
            else if (orientation == ExifInterface.ORIENTATION_ROTATE_270)
                rotation = 270;
            else if (orientation == ExifInterface.ORIENTATION_ROTATE_90)
                rotation = 90;
        } catch (IOException e) {
            e.printStackTrace();
        }
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        o.inPreferredConfig = bitmapConfig;
        // The first pass reads only the dimensions into o.outWidth and o.outHeight, without
        // allocating pixels.
        BitmapFactory.decodeFile(url, o);
        // Subsampling starts only above twice MAX_SIZE: with MAX_SIZE 1000, a 4000-pixel side
        // gives inSampleSize 4 and about 1000 pixels decoded, while an 1800-pixel side is decoded
        // in full and left to ConvertBitmap. BitmapFactory rounds the sample size down to a power
        // of two, so a 3000-pixel side gives 3, used as 2.
        if (o.outWidth > o.outHeight) {
            if (o.outWidth > MAX_SIZE * 2)
                o.inSampleSize = o.outWidth / MAX_SIZE;
        } else {
            if (o.outHeight > MAX_SIZE * 2)
                o.inSampleSize = o.outHeight / MAX_SIZE;
        }
        o.inJustDecodeBounds = false;
        Bitmap bitmap = BitmapFactory.decodeFile(url, o);
        bMap = ConvertBitmap(bitmap, bitmapConfig, MAX_SIZE);

        // Rotation comes after scaling so the matrix works on the smaller bitmap; a 90 or 270
        // degree turn swaps width and height.
        if (rotation != 0) {
            Matrix matrix = new Matrix();
            matrix.setRotate(rotation);
            bMap = Bitmap.createBitmap(bMap, 0, 0, bMap.getWidth(), bMap.getHeight(), matrix, true);
        }

        return bMap;
    }

    /**
     * Same decode as the path version but for a stream and without EXIF rotation; subsampling
     * checks only the width, so a tall, narrow image is decoded in full before ConvertBitmap
     * scales it. An IOException from reset reaches the caller.
     */
    static Bitmap LoadBitmap(InputStream is, Bitmap.Config bitmapConfig, int MAX_SIZE) throws IOException {
        // The bounds decode reads the stream, so it is kept to be read again for the picture.
        is = new BufferedInputStream(is);
        // The mark limit of Integer.MAX_VALUE keeps every byte read by the bounds pass, so reset
        // can always return to the start.
        is.mark(Integer.MAX_VALUE);
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        o.inPreferredConfig = bitmapConfig;
        BitmapFactory.decodeStream(is, null, o);
        if (o.outWidth > MAX_SIZE * 2)
            o.inSampleSize = o.outWidth / MAX_SIZE;
        o.inJustDecodeBounds = false;
        is.reset();
        return ConvertBitmap(BitmapFactory.decodeStream(is, null, o), bitmapConfig, MAX_SIZE);
    }

    /**
     * Escapes a string for use inside a quoted CSS url(): backslash, both quote marks, control
     * characters and DEL each become a backslash, their hex code and a space, e.g. a single quote
     * becomes "\27 ".
     */
    private static String cssString(String value) {
        StringBuilder sb = new StringBuilder();
        for (char c : value.toCharArray()) {
            if (c == '\\' || c == '\'' || c == '"' || c < 0x20 || c == 0x7f)
                sb.append('\\').append(Integer.toHexString(c)).append(' ');
            else
                sb.append(c);
        }
        return sb.toString();
    }

    @SuppressLint("WrongConstant")
    void loadImage(RelativeLayout container, String url) {

        if (activity != null) {


            // Inflating with container as root attaches the new views to it and returns container
            // itself, so the lookups below search the container's whole tree.
            RelativeLayout convertView = (RelativeLayout) activity.getLayoutInflater().inflate(R.layout.partial_list_item, container);
            ImageView jpg = convertView.findViewById(R.id.jpg);

            // Any URL containing ".gif" anywhere takes this branch.
            if (url.contains(".gif")) {
                // Show the gif in a WebView until Glide has the image ready
                final WebView gif = convertView.findViewById(R.id.gif);
                gif.setVisibility(View.VISIBLE);
                gif.clearAnimation();
                gif.clearCache(true);
                // The URL is CSS-escaped first and then HTML-encoded, because it sits inside a CSS
                // url('...') that is itself inside an HTML style attribute.
                gif.loadData(
                        "<html style=\"margin: 0; padding: 0;\"><head><meta name=\"viewport\" content=\"target-densitydpi=device-dpi\" /></head><body style=\"margin: 0; padding: 0; background:url('"
                                + TextUtils.htmlEncode(cssString(url)) + "') no-repeat center center; background-size: cover;\"></body></html>",
                        "text/html",
                        null);
                // INVISIBLE keeps the ImageView's layout space while the WebView shows the gif.
                jpg.setVisibility(View.INVISIBLE);
                Log.v("glide gif", "load url: " + url);

                Glide.with(activity.getBaseContext()).load(url).listener(new RequestListener<String, GlideDrawable>() {
                    @Override
                    public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {

                        // Returning false leaves error handling to Glide; the WebView stays
                        // visible, so the gif is still shown there.
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                        Log.v("glide", "resourcce ready");
                        gif.setVisibility(View.GONE);
                        jpg.setVisibility(View.VISIBLE);
                        // Returning false lets Glide still put the resource into jpg after the
                        // views are swapped.
                        return false;
                    }
                }).diskCacheStrategy(DiskCacheStrategy.RESULT).into(jpg);


            } else {
                Log.v("glide jpg", "load url: " + url);
                jpg.setVisibility(View.VISIBLE);
                // DiskCacheStrategy.RESULT caches the decoded, transformed image on disk rather
                // than the source data.
                Glide.with(activity.getBaseContext()).load(url).diskCacheStrategy(DiskCacheStrategy.RESULT).into(jpg);

            }
        }
    }
}
