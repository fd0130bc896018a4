/*
 * Shows a grid of sample images listed in the JSON document cached in
 * Utility.persistentJSONObject, and opens the editor with the chosen image. The banner area tries
 * a Facebook banner first, falls back to AdMob when that fails, and shows the StartApp banner only
 * when AdMob fails too. Each sample entry is a two-element JSON array holding a thumbnail path and
 * an original path, both relative to the document's imageRoot. The adapter hands each cell to
 * Utility.loadImage and wires a click that starts EditorActivity with the full URL.
 */
package hu.zaldetra.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;
import com.google.android.gms.ads.AdRequest;
import com.startapp.android.publish.ads.banner.Banner;

import gypsum.photowrap.editor.Gypsum_ads.Gypsum_const;
import gypsum.photowrap.editor.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class SamplesActivity extends Activity {


    /**
     * StartApp banner from the layout; it is hidden as soon as another banner is requested and
     * shown again only as the last fallback.
     */
    private Banner banner;

    Utility utility;
    ArrayList<ImageModelSamples> imageList;
    /**
     * Prefix for every sample path; it stays empty if reading the JSON fails.
     */
    String imageRoot = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        setContentView(R.layout.samples);
        banner = findViewById(R.id.startAppBanner1);
        // When the flag is off no banner is set up here, so the StartApp banner keeps whatever
        // visibility the layout gives it.
        if (Gypsum_const.isActive_adMob) {
            AdView adView = new AdView(this, Gypsum_const.FB_BANNER_PUB_ID, AdSize.BANNER_HEIGHT_50);
            LinearLayout adContainer = findViewById(R.id.banner_container);
            adContainer.addView(adView);
            adView.loadAd();
            banner.hideBanner();
            adView.setAdListener(new AdListener() {
                @Override
                public void onError(Ad ad, AdError adError) {

                    if (Gypsum_const.isActive_adMob) {

                        // Facebook banner failed: fall back to an AdMob banner
                        com.google.android.gms.ads.AdView madView = new com.google.android.gms.ads.AdView(SamplesActivity.this);


                        madView.setAdSize(com.google.android.gms.ads.AdSize.SMART_BANNER);
                        madView.setAdUnitId(Gypsum_const.AD_MOB_BANNER_AD_PUB_ID);

                        RelativeLayout layout = findViewById(R.id.adView);
                        layout.addView(madView);

                        AdRequest adRequest = new AdRequest.Builder()
                                .build();

                        madView.loadAd(adRequest);

                        // The StartApp banner is hidden again here because the fallback has moved
                        // on to AdMob.
                        banner.hideBanner();

                        madView.setAdListener(new com.google.android.gms.ads.AdListener() {

                            @Override
                            public void onAdFailedToLoad(int arg0) {
                                super.onAdFailedToLoad(arg0);
                                // Last resort: both Facebook and AdMob failed, so the StartApp
                                // banner is shown.
                                banner.showBanner();
                            }
                        });
                    }
                }

                @Override
                public void onAdLoaded(Ad ad) {

                }

                @Override
                public void onAdClicked(Ad ad) {

                }

                @Override
                public void onLoggingImpression(Ad ad) {

                }

            });
        }
        utility = new Utility(SamplesActivity.this);

        GridView listView = findViewById(R.id.listView);
        // If persistentJSONObject is still null or lacks "imageRoot" or "samples", the exception
        // is caught below and no adapter is set, so the grid stays empty; an entry with fewer than
        // two strings also aborts the whole list.
        try {
            imageRoot = Utility.persistentJSONObject.getString("imageRoot");
            imageList = new ArrayList<ImageModelSamples>();
            JSONArray jsonArray = Utility.persistentJSONObject.getJSONArray("samples");
            for (int i = 0; i < jsonArray.length(); i++) {
                // Example: entry ["t1.jpg","o1.jpg"] becomes thumb "t1.jpg" and original "o1.jpg".
                imageList.add(new ImageModelSamples(jsonArray.getJSONArray(i)));
            }
            listView.setAdapter(new SamplesAdapter());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    public void onResume() {
        super.onResume();
    }


    /**
     * Finishes the activity for the view with id menuBack; any other id is ignored.
     */
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.menuBack:
                finish();
                break;
        }
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    private class SamplesAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // Guards the case where onCreate failed before the list was created.
            return imageList == null ? 0 : imageList.size();
        }

        @Override
        public Object getItem(int position) {
            return imageList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every item reports id 0.
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder vh;
            // Recycled cells are reused: the holder keeps the cell's root layout so it need not be
            // looked up again.
            if (convertView == null) {
                vh = new ViewHolder();
                convertView = getLayoutInflater().inflate(R.layout.partial_list_item, parent, false);
                vh.container = (RelativeLayout) convertView;
                convertView.setTag(vh);
            } else
                vh = (ViewHolder) convertView.getTag();
            // The thumbnail URL is imageRoot plus the entry's thumb path, e.g. "r/" + "t1.jpg"
            // gives "r/t1.jpg".
            utility.loadImage(vh.container, imageRoot + imageList.get(position).getUrlThumb());

            // The listener is set again on each bind, so a recycled cell always opens the sample
            // at its current position.
            vh.container.findViewById(R.id.jpg).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    String url = imageList.get(position).getUrlOriginal();

                    // Falls back to the thumbnail when the original path is null or empty, e.g.
                    // ["t1.jpg",""] sends imageRoot + "t1.jpg".
                    if (url == null || url.equals("")) url = imageList.get(position).getUrlThumb();
                    Intent mainIntent = new Intent(SamplesActivity.this, EditorActivity.class);
                    // CMD tells EditorActivity the kind of request and URL carries the full image
                    // address.
                    mainIntent.putExtra("CMD", EditorActivity.CHOOSE_SAMPLE_REQUEST);
                    mainIntent.putExtra("URL", imageRoot + url);
                    SamplesActivity.this.startActivity(mainIntent);

                }
            });

            return convertView;
        }

        class ViewHolder {
            RelativeLayout container;

        }
    }

    private class ImageModelSamples {
        private String urlOriginal;
        private String urlThumb;

        /**
         * Index 0 is the thumbnail and index 1 the original; getString throws JSONException when
         * either is missing, which ends list building in onCreate.
         */
        ImageModelSamples(JSONArray jsonArray) throws JSONException {
            this.urlThumb = jsonArray.getString(0);
            this.urlOriginal = jsonArray.getString(1);
        }

        String getUrlOriginal() {
            return urlOriginal;
        }

        String getUrlThumb() {
            return urlThumb;
        }
    }
}
