/*
 * Runs the image-warping editor screen. It loads a starting bitmap from intent extras, a remote
 * sample address, the camera or the gallery, scales it in setBitmap, and hands it to a CLiquifyC
 * engine that draws into a CaricatureSurfaceView. onTouch turns finger positions into bitmap
 * coordinates and feeds them to the engine as warp strokes, pinch zoom, pan or morph. onClick
 * routes the menu buttons; many of them first try to show an interstitial ad and defer their
 * action to that ad's dismiss or close callback, which reads the shared fbAdAction or
 * googleAdAction code. Finished images are written as JPEG files or as copies of a temporary GIF
 * in the storage directory, then announced to the media scanner.
 */
package hu.zaldetra.android;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.ParcelFileDescriptor;
import android.os.StrictMode;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.startapp.android.publish.ads.banner.Banner;
import com.startapp.android.publish.adsCommon.StartAppAd;

import gypsum.photowrap.editor.Gypsum_ads.Gypsum_const;
import gypsum.photowrap.editor.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The editor screen. Handles interface events and
 * the interaction between the image and the user.
 *
 */
public class EditorActivity extends Activity implements View.OnTouchListener
{
	/**
	 * Request codes passed to startActivityForResult and matched in onActivityResult.
	 * CHOOSE_SAMPLE_REQUEST, SELECT_PICTURE and CREATE_PICTURE also serve as values of the "CMD"
	 * extra and query parameter.
	 */
	public static final int CHOOSE_SAMPLE_REQUEST = 1336;
	public static final int CAMERA_PIC_REQUEST = 1337;
	public static final int CHOOSE_FILE_REQUEST = 1338;
	public static final int SAVE_FILE_REQUEST = 1339;
	public static final int SELECT_PICTURE = 1340;
	public static final int CREATE_PICTURE = 1341;

	/**
	 * Drawing target for the engine. Its mLock is held for the whole of onTouch and while the GIF
	 * preview is built, so those two never interleave.
	 */
	CaricatureSurfaceView mySurfaceView;
	RelativeLayout m_layout;
	LinearLayout container;
	MenuLayout menuLayout;
	/**
	 * Non-null only while the GIF preview is on screen. GifPreviewDismissListener creates it, and
	 * onKeyDown removes it and sets it back to null.
	 */
	WebView webView;

	private Banner banner;
	private com.google.android.gms.ads.InterstitialAd mInterstitialAd;

	private com.facebook.ads.InterstitialAd interstitialAd;
	/**
	 * Action code read by the AdMob onAdClosed callback. onClick sets it just before showing that
	 * ad, so the deferred action matches the last button pressed.
	 */
	private int googleAdAction;
	/**
	 * Action code read by the audience-network onInterstitialDismissed callback, set by onClick
	 * before it shows that interstitial.
	 */
	private int fbAdAction;

	/**
	 * Set when a stroke lands inside the bitmap. It is cleared after each new picture is loaded
	 * and in gifSave. backKeyEvent asks whether to save only while it is true.
	 */
	public boolean changedPic = false;
	/**
	 * When true, one-finger moves morph the picture instead of warping it. Nothing in this class
	 * sets it to true.
	 */
	boolean m_isMorph = false;
	/**
	 * Set as soon as a second finger is down. Until the next ACTION_UP it blocks the single-finger
	 * warp path and the tap effect applied on lift.
	 */
	boolean m_panOrZoom = false;
	/**
	 * Distance between the first two pointers at the previous pinch event. It stays -1 until the
	 * first ACTION_POINTER_2_DOWN.
	 */
	float m_prevDist = -1;
	/**
	 * The warp engine for the current picture, or null before any picture loads. Handlers check it
	 * for null before touching it, and setBitmap replaces it.
	 */
	CLiquifyC m_liquifyC;

	/**
	 * Longest-side bound in pixels, passed to Utility.LoadBitmap and enforced again by the scaling
	 * in setBitmap.
	 */
	public int maxPictureSize = 1280;

	/**
	 * Static copy of the resources, set in onCreate so the static dpToPx can read display metrics.
	 * dpToPx fails if it is called before any onCreate.
	 */
	private static Resources resources;
	/**
	 * Scheme compared case-insensitively in getPath to recognise content Uris.
	 */
	private static String CONTENT = "content";

	/** Called when the activity is first created. @param savedInstanceState last saved instance*/
	public void onCreate(Bundle savedInstanceState)
	{

		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);

		// Stored before any view is built, so dpToPx works from this point on.
		EditorActivity.resources = getResources();

		Bitmap bMap = null;
		Bundle b = getIntent().getExtras();
		if (b != null)
		{
			// The "fromFaceOff" extra wins over "fromPlacarder". isFaceOff records which one
			// supplied the name, so that the right package's private file is read for the
			// "/internal" marker.
			boolean isFaceOff = true;
			String fileName = b.getString("fromFaceOff");
			if (fileName == null)
			{
				fileName = b.getString("fromPlacarder");
				isFaceOff = false;
			}
			if (fileName != null)
			{
				try
				{
					// Any name other than "/internal" (compared ignoring case) is treated as a
					// file path and loaded with the size bound.
					if (fileName.compareToIgnoreCase("/internal") != 0)
					{
						bMap = Utility.LoadBitmap(this, fileName, Bitmap.Config.ARGB_8888, maxPictureSize);
					} else
					{
						FileInputStream openFileInput;
						// Opens a fixed JPEG in the private files of another installed package
						// through createPackageContext. If that package is absent, an exception is
						// thrown and caught below.
						if (isFaceOff)
							openFileInput = createPackageContext("hu.zaldetra.facechanger", 0).openFileInput("FaceChanger.jpg");
						else
							openFileInput = createPackageContext("hu.zaldetra.placarder", 0).openFileInput("Placarder.jpg");
						bMap = Utility.LoadBitmap(openFileInput, Bitmap.Config.ARGB_8888, maxPictureSize);
						openFileInput.close();
					}
				} catch (Exception e1)
				{
					// A failed load leaves bMap null. setBitmap ignores null, so the editor starts
					// with no engine.
					e1.printStackTrace();
				}
			}
		}
		setContentView(R.layout.editor);

		StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
		StrictMode.setVmPolicy(builder.build());


		// The interstitial object is always created, but it is loaded and given a listener only
		// when Gypsum_const.isActive_adMob is on. Otherwise onClick finds it unloaded and falls
		// through to AdMob or to the direct action.
		interstitialAd = new InterstitialAd(EditorActivity.this, Gypsum_const.FB_INTRESTITIAL_AD_PUB_ID1);

		if(Gypsum_const.isActive_adMob) {
			interstitialAd.loadAd();
			try {
				interstitialAd.setAdListener(new InterstitialAdListener() {

					@Override
					public void onInterstitialDisplayed(Ad ad) {


					}

					@Override
					public void onInterstitialDismissed(Ad ad) {
						// fbAdAction is set in onClick: 0 camera, 1 restore, 2 GIF share, 3 image
						// share, 4 hardness 1, 5 hardness 3, 6 size 1, 7 size 3. The matching
						// action runs only once the interstitial is dismissed.
						if (fbAdAction == 0)

						{
							// The camera writes its picture to the fixed file from getTempFile.
							// onActivityResult reads it back from there under CAMERA_PIC_REQUEST.
							Intent intentCamera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
							File tempFile = getTempFile();
							intentCamera.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(tempFile));
							intentCamera.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
							startActivityForResult(intentCamera, CAMERA_PIC_REQUEST);
							// Selects smudge menu entry 1, the same entry the ArrowAll button
							// selects.
							menuLayout.changeSmudge(1);
						} else if (fbAdAction == 1) {
							AlertDialog alertDialog = new AlertDialog.Builder(EditorActivity.this).create();
							alertDialog.setTitle(R.string.ResetDialogTitle);
							alertDialog.setMessage(getString(R.string.ResetDialogMessage));
							alertDialog.setButton(getString(R.string.Yes), new RestartClickListener());
							alertDialog.setButton2(getString(R.string.No), new NoClickListener());
							alertDialog.show();


						} else if (fbAdAction == 2) {

							Uri fileNameURI = Uri.parse("file://" + gifSave());
							if (fileNameURI != null) {
								Intent sendIntent = new Intent(Intent.ACTION_SEND);
								sendIntent.setType("image/gif");
								sendIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.EmailSubject));
								sendIntent.putExtra(Intent.EXTRA_STREAM, fileNameURI);
								sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.EmailBody));
								startActivity(Intent.createChooser(sendIntent, "Share"));
								StartAppAd.showAd(EditorActivity.this);
								return;
							}


						}
						else if (fbAdAction == 3) {
							if (m_liquifyC != null) {

								m_liquifyC.UpdateOrigBitmap();
								Uri fileNameURI = SaveFile(m_liquifyC.GetOriginalBitmap());
								if (fileNameURI != null) {
									Intent sendIntent = new Intent(Intent.ACTION_SEND);
									sendIntent.setType("image/jpeg");
									sendIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.EmailSubject));
									sendIntent.putExtra(Intent.EXTRA_STREAM, fileNameURI);
									sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.EmailBody));
									startActivity(Intent.createChooser(sendIntent, "Share"));
									StartAppAd.showAd(EditorActivity.this);
								}
								return;

							}
						} else if (fbAdAction == 4) {
							if (m_liquifyC != null) {
								// The hardness and size buttons map to fixed engine values:
								// hardness 1, 2 and 3 give m_strength 1.0, 1.5 and 2.0; size 1, 2
								// and 3 give m_radius 20, 40 and 60.
								m_liquifyC.m_strength = 1.0f;
							}
							menuLayout.changeHardness(1);

						} else if (fbAdAction == 5) {
							if (m_liquifyC != null) {
								m_liquifyC.m_strength = 2.0f;
							}
							menuLayout.changeHardness(3);

						} else if (fbAdAction == 6) {
							if (m_liquifyC != null) {
								m_liquifyC.m_radius = 20;
							}
							menuLayout.changeSize(1);
						} else if (fbAdAction == 7) {
							if (m_liquifyC != null) {
								m_liquifyC.m_radius = 60;
							}
							menuLayout.changeSize(3);
						}

						// Starts loading the next interstitial for a later click. The share
						// branches return before this line.
						interstitialAd.loadAd();
					}
					@Override
					public void onError(Ad ad, AdError adError) {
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
			}catch (Exception e1)
			{

			}

		}
		// Always constructed, so the null checks in onClick pass. The ad unit and listener are set
		// only when the flag is on; otherwise isLoaded stays false.
		mInterstitialAd = new com.google.android.gms.ads.InterstitialAd(this);

		if(Gypsum_const.isActive_adMob) {
			try {


				mInterstitialAd.setAdUnitId(Gypsum_const.INTRESTITIAL_AD_PUB_ID1);
				mInterstitialAd.setAdListener(new AdListener() {
					@Override
					public void onAdLoaded() {

					}

					//0 Back click
					//1 Gallery click
					//2 Sample click
					//3 Gip save click
					//4 Image save click
					@SuppressLint("NewApi")

					public void onAdClosed() {



						// Codes 5 to 14 continue the list above: 5 hardness 2, 6 size 2, 7 camera,
						// 8 restore, 9 GIF share, 10 image share, 11 and 12 hardness 1 and 3, 13
						// and 14 size 1 and 3.
						if (googleAdAction == 0) {
							// softBack 0 means the on-screen back button. With no unsaved changes
							// it opens LaunchActivity instead of finishing.
							backKeyEvent(0);
						}else if(googleAdAction==1)
						{
							Intent intentGallery = new Intent(Intent.ACTION_GET_CONTENT);
							intentGallery.setType("image/*");
							startActivityForResult(Intent.createChooser(intentGallery, getString(R.string.ChooseFile)), SELECT_PICTURE);
							menuLayout.changeSmudge(1);

						}else if(googleAdAction==2)
						{
							startActivity(new Intent(EditorActivity.this, SamplesActivity.class));

						}

						else if (googleAdAction == 3)

						{
							gifSave();
							Toast.makeText(EditorActivity.this, R.string.AnimationSaved, Toast.LENGTH_LONG).show();
						}

						else if (googleAdAction == 4) {
							new Handler().postDelayed(new EmptyRunnable(), 1000);
							// The progress dialog is shown on the UI thread. The worker thread
							// saves the original bitmap and then dismisses the dialog.
							final ProgressDialog pbarDialog = ProgressDialog.show(EditorActivity.this, "", "Save... ", false);

							Thread thread = new Thread(new Runnable() {
								public void run() {

									if (m_liquifyC != null) {

										m_liquifyC.UpdateOrigBitmap();
										SaveFile(m_liquifyC.GetOriginalBitmap());


									}
									pbarDialog.dismiss();
								}
							});
							thread.start();

						}

						else if (googleAdAction == 5) {
							if (m_liquifyC != null) {
								m_liquifyC.m_strength = 1.5f;
							}
							menuLayout.changeHardness(2);

						}
						else if (googleAdAction == 6) {
							if (m_liquifyC != null) {
								m_liquifyC.m_radius = 40;
							}
							menuLayout.changeSize(2);
						}

						else if (googleAdAction == 7) {
							Intent intentCamera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
							File tempFile = getTempFile();
							intentCamera.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(tempFile));
							intentCamera.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
							startActivityForResult(intentCamera, CAMERA_PIC_REQUEST);
							menuLayout.changeSmudge(1);
						} else if (googleAdAction == 8) {
							AlertDialog alertDialog = new AlertDialog.Builder(EditorActivity.this).create();
							alertDialog.setTitle(R.string.ResetDialogTitle);
							alertDialog.setMessage(getString(R.string.ResetDialogMessage));
							alertDialog.setButton(getString(R.string.Yes), new RestartClickListener());
							alertDialog.setButton2(getString(R.string.No), new NoClickListener());
							alertDialog.show();
						}

						else if (googleAdAction == 9) {

							Uri fileNameURI = Uri.parse("file://" + gifSave());
							if (fileNameURI != null) {
								Intent sendIntent = new Intent(Intent.ACTION_SEND);
								sendIntent.setType("image/gif");
								sendIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.EmailSubject));
								sendIntent.putExtra(Intent.EXTRA_STREAM, fileNameURI);
								sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.EmailBody));
								startActivity(Intent.createChooser(sendIntent, "Share"));
								return;
							}
						} else if (googleAdAction == 10) {
							if (m_liquifyC != null) {

								m_liquifyC.UpdateOrigBitmap();
								Uri fileNameURI = SaveFile(m_liquifyC.GetOriginalBitmap());
								if (fileNameURI != null) {
									Intent sendIntent = new Intent(Intent.ACTION_SEND);
									sendIntent.setType("image/jpeg");
									sendIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.EmailSubject));
									sendIntent.putExtra(Intent.EXTRA_STREAM, fileNameURI);
									sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.EmailBody));
									startActivity(Intent.createChooser(sendIntent, "Share"));
								}
								return;

							}
						} else if (googleAdAction == 11) {
							if (m_liquifyC != null) {
								m_liquifyC.m_strength = 1.0f;
							}
							menuLayout.changeHardness(1);
						} else if (googleAdAction == 12) {
							if (m_liquifyC != null) {
								m_liquifyC.m_strength = 2.0f;
							}
							menuLayout.changeHardness(3);
						} else if (googleAdAction == 13) {
							if (m_liquifyC != null) {
								m_liquifyC.m_radius = 20;
							}
							menuLayout.changeSize(1);
						} else if (googleAdAction == 14) {
							if (m_liquifyC != null) {
								m_liquifyC.m_radius = 60;
							}
							menuLayout.changeSize(3);
						}
						// Requests the next AdMob interstitial. The share branches return before
						// reaching this line.
						requestNewInterstitial();
					}
				});
				// First AdMob load. isLoaded turns true only once it arrives, and until then
				// onClick runs actions directly.
				requestNewInterstitial();
			}catch (Exception e1)
			{

			}
		}


		// Banner fallback chain: the StartApp banner is hidden while the audience-network banner
		// loads. If that banner errors, an AdMob smart banner is added to R.id.adView. If that one
		// fails too, the StartApp banner is shown again.
		banner = findViewById(R.id.startAppBanner1);

		if(Gypsum_const.isActive_adMob) {
			final AdView adView = new AdView(this, Gypsum_const.FB_BANNER_PUB_ID, AdSize.BANNER_HEIGHT_50);



			final LinearLayout adContainer = findViewById(R.id.banner_container);
			adContainer.addView(adView);


			adView.loadAd();
			banner.hideBanner();

			adView.setAdListener(new com.facebook.ads.AdListener() {

				@Override
				public void onError(Ad ad, AdError adError) {
					// This callback is reached only when the flag was already on, so the inner
					// check repeats the outer one.
					if (Gypsum_const.isActive_adMob) {
						final com.google.android.gms.ads.AdView madView;
						madView = new com.google.android.gms.ads.AdView(EditorActivity.this);
						madView.setAdSize(com.google.android.gms.ads.AdSize.SMART_BANNER);
						madView.setAdUnitId(Gypsum_const.AD_MOB_BANNER_AD_PUB_ID);
						RelativeLayout layout = findViewById(R.id.adView);
						layout.addView(madView);


						AdRequest adRequest = new AdRequest.Builder().build();
						madView.loadAd(adRequest);
						banner.hideBanner();

						madView.setAdListener(new AdListener() {
							@Override
							public void onAdFailedToLoad(int i) {
								super.onAdFailedToLoad(i);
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

		Utility.checkOnline(this);

		m_layout = findViewById(R.id.editor);
		container = m_layout.findViewById(R.id.container);
		// The surface view goes into the container, and the menu is added to m_layout after it, so
		// the menu is drawn above the picture.
		mySurfaceView = new CaricatureSurfaceView(this);
		container.addView(mySurfaceView);

		menuLayout = new MenuLayout(this);
		m_layout.addView(menuLayout);

		try
		{
			Intent intent;
 			// A missing extras bundle or CMD value throws here. The outer catch then skips
 			// everything below, including setBitmap and setOnTouchListener, so callers must always
 			// pass CMD.
 			Object command = getIntent().getExtras().get("CMD");
			// equals compares against a boxed Integer, so CMD must be stored as an int extra; a
			// String or Long with the same digits would match no branch. For
			// CHOOSE_SAMPLE_REQUEST, the URL extra is downloaded through openRemoteStream and
			// copied into a mutable ARGB_8888 bitmap.
			if (command == null)
				throw new Exception("Missing command");
			else if (command.equals(SELECT_PICTURE))
			{
				// The picked image comes back under SELECT_PICTURE. Until then the editor shows
				// whatever the extras loaded.
				intent = new Intent(Intent.ACTION_GET_CONTENT);
				intent.setType("image/*");
				startActivityForResult(Intent.createChooser(intent, getString(R.string.ChooseFile)), SELECT_PICTURE);
			} else if (command.equals(CREATE_PICTURE))
			{
				Intent intentCamera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				File tempFile = getTempFile();
				intentCamera.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(tempFile));
				intentCamera.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
				startActivityForResult(intentCamera, CAMERA_PIC_REQUEST);
			} else if (command.equals(CHOOSE_SAMPLE_REQUEST))
				bMap = BitmapFactory.decodeStream(openRemoteStream(getIntent().getExtras().getString("URL"))).copy(Bitmap.Config.ARGB_8888, true);
			try
			{
				// A data Uri can carry CMD and URL as query parameters. When CMD is absent,
				// getQueryParameter returns null, and the resulting exception is caught just below
				// without affecting the rest.
				Uri data = getIntent().getData();
				if (data != null)
				{
					if (data.getQueryParameter("CMD").equals(Integer.toString(CHOOSE_SAMPLE_REQUEST)))
					{
						bMap = BitmapFactory.decodeStream(openRemoteStream(data.getQueryParameter("URL"))).copy(Bitmap.Config.ARGB_8888, true);
					}
				}
			} catch (Exception e1)
			{
				e1.printStackTrace();
			}
			try
			{
				// getInt returns 0 when VISIBLE_INDEX is absent, so changeLayout then receives 0.
				menuLayout.changeLayout(getIntent().getExtras().getInt("VISIBLE_INDEX"));
			} catch (Exception e1)
			{
				e1.printStackTrace();
			}

			// Passing null, as when nothing was loaded, leaves the engine unset.
			setBitmap(bMap);
			mySurfaceView.setOnTouchListener(this);
		} catch (Exception e1)
		{
			e1.printStackTrace();
		}
	}




	/**
	 * Fetches the next AdMob interstitial. It is used both at start-up and after every close.
	 */
	private void requestNewInterstitial() {
		AdRequest adRequest = new AdRequest.Builder()
				.addTestDevice("SEE_YOUR_LOGCAT_TO_GET_YOUR_DEVICE_ID")
				.build();

		mInterstitialAd.loadAd(adRequest);
	}

	/** @param address http or https address of an image
	 * @return InputStream of the image data
	 * @exception IOException if the address cannot be opened or has another protocol
	 * */
	private static InputStream openRemoteStream(String address) throws IOException
	{
		URL url = new URL(address);
		String protocol = url.getProtocol();
		if (!"http".equalsIgnoreCase(protocol) && !"https".equalsIgnoreCase(protocol))
			throw new IOException("Unsupported protocol: " + protocol);
		return url.openConnection().getInputStream();
	}
	/** @param intent the intent which opens a new instance of the activity. */
	@Override
	protected void onNewIntent(Intent intent)
	{
		try
		{
			// A sample is reloaded only when the intent has both extras and a data Uri. A CMD
			// extra equal to CHOOSE_SAMPLE_REQUEST uses the URL extra; otherwise the Uri's own CMD
			// parameter must parse to that code.
			if (intent.getExtras() != null)
			{

				Object command = intent.getExtras().get("CMD");
				Uri data = intent.getData();
				if (data != null)
				{
					if (command != null && command.equals(CHOOSE_SAMPLE_REQUEST))
					{


						// setBitmap recycles the current engine and starts a new one on the
						// downloaded picture.
						setBitmap(BitmapFactory.decodeStream(openRemoteStream(intent.getExtras().getString("URL"))).copy(Bitmap.Config.ARGB_8888, true));

					} else if (Integer.parseInt(data.getQueryParameter("CMD")) == CHOOSE_SAMPLE_REQUEST)
					{
						setBitmap(BitmapFactory.decodeStream(openRemoteStream(data.getQueryParameter("URL"))).copy(Bitmap.Config.ARGB_8888, true));

					}
				}

			}

		} catch (Exception e)
		{
			e.printStackTrace();
		}
		try
		{
			// Runs even when the sample load failed. Null extras throw here and are caught,
			// leaving the menu unchanged.
			menuLayout.changeLayout(intent.getExtras().getInt("VISIBLE_INDEX"));
		} catch (Exception e)
		{
			e.printStackTrace();
		}
		super.onNewIntent(intent);
	}

	@Override
	public void onResume()
	{

		super.onResume();
	}

	@Override
	public void onDestroy()
	{
		// Skipped when no picture was ever loaded, because m_liquifyC is then null.
		if (m_liquifyC != null)
			m_liquifyC.Terminate();
		super.onDestroy();
	}

	/** @return File a file in external memory storage directory. */
	public File getTempFile()
	{
		// Every capture uses one fixed file name, so each new camera picture overwrites the last
		// one. mkdir creates only the last directory level, and its result is ignored.
		File path = new File(GetStorageDirectory());
		if (!path.exists())
		{
			if (!path.mkdir())
			{
			}
		}
		return new File(path, "image.jpg");
	}

	/** @return String path to the external memory storage directory. */
	public String GetStorageDirectory()
	{
		// The returned path ends with a slash, so callers append names such as "temp.gif"
		// directly.
		return Environment.getExternalStorageDirectory().getPath() + "/PhotoWarp/";
	}

	/** handles click on back button on the interface.
	 * @param keyCode code of the pressed key
	 * @param event type of the event (e.g. pushing, releasing the button)
	 * @return boolean
	 * */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			// The menu is in the GifCreate state only while the GIF preview is shown. Back then
			// leaves the preview instead of the editor.
			if (MenuLayout.visibleIndex == R.id.buttonMenuGifCreate)
			{
				menuLayout.changeLayout(R.id.buttonMenuGifExit);
				container.removeView(webView);
				webView = null;
				System.gc();
				// Makes the same Morph(1.0f, true) call that ends GIF rendering.
				m_liquifyC.Morph(1.0f, true);
				return true;
			}
			// softBack 1 marks the hardware key. Without unsaved changes it finishes this
			// activity.
			backKeyEvent(1);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * With unsaved changes, a three-button dialog appears. Yes saves and always finishes, whatever
	 * softBack is. Cancel closes the dialog. No leaves the way softBack selects: 1 finishes, 0
	 * opens LaunchActivity.
	 */
	private void backKeyEvent(final int softBack)
	{
		if (changedPic)
		{
			final AlertDialog alertDialog = new AlertDialog.Builder(EditorActivity.this).create();
			alertDialog.setTitle(R.string.QuitDialogTitle);
			alertDialog.setMessage(getString(R.string.QuitDialogMessage));
			alertDialog.setButton(getString(R.string.Yes), new SaveAndQuitClickListener());
			alertDialog.setButton2(getString(R.string.Cancel), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					alertDialog.dismiss();
				}
			});
			alertDialog.setButton3(getString(R.string.No), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					if (softBack == 1)
						EditorActivity.this.finish();
					else
						startActivity(new Intent(EditorActivity.this, LaunchActivity.class));
				}
			});
			alertDialog.show();
		} else
		{
			if (softBack == 1)
				this.finish();
			else
				startActivity(new Intent(EditorActivity.this, LaunchActivity.class));
		}
	}

	/**
	 * Always returns true, so the view keeps receiving the rest of each gesture. Events are
	 * ignored while no picture is loaded or while mySurfaceView.onTouch() reports true.
	 */
	public boolean onTouch(View v, MotionEvent event)
	{
		synchronized(mySurfaceView.mLock)
		{
			if (m_liquifyC != null && !mySurfaceView.onTouch())
			{
				// finger lifted: apply the effect at the release point
				if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_OUTSIDE)
				{
					if (!m_panOrZoom)
					{
						// convert: screen coordinates --> original bitmap coordinates
						float xe = event.getX();
						// Maps a screen x to a bitmap column through the zoomed drawing rectangle.
						// For example, with bitmap width 1000, rectangle left 100 and width 500, a
						// touch at x 350 gives 1000*250/500 = 500.
						int x = (int)(m_liquifyC.GetBitmap().getWidth() *(xe - mySurfaceView.zoomedBitmapDest.left) / mySurfaceView.zoomedBitmapDest.width());
						int y = (int)(m_liquifyC.GetBitmap().getHeight()*(event.getY() - mySurfaceView.zoomedBitmapDest.top) / mySurfaceView.zoomedBitmapDest.height());

						// Touches outside the drawn picture map below 0 or past the size and
						// change nothing, but the view is still redrawn.
						if (x >= 0 && y >= 0 && x < m_liquifyC.GetBitmap().getWidth() && y < m_liquifyC.GetBitmap().getHeight())
						{
							changedPic = true;
							// A zero move vector applies the selected effect once at the lift
							// point.
							m_liquifyC.UpdateEffect(new Vector2D(x, y), new Vector2D(0.0f, 0.0f));
						}
						mySurfaceView.Draw();
					}
					// Cleared on every lift, so the next one-finger gesture warps again.
					m_panOrZoom = false;
				} else if (m_isMorph && event.getAction() == MotionEvent.ACTION_MOVE)
				{
					// Horizontal drag sets the morph factor: the last historical x minus the
					// current x, divided by 10. For example, 300 down to 250 calls Morph(5).
					int pointCount = event.getHistorySize();
					if (pointCount > 0)
						m_liquifyC.Morph((event.getHistoricalX(pointCount - 1)-event.getX()) / 10, true);
				} else
				{
					if (event.getPointerCount() == 1 && !m_panOrZoom && mySurfaceView.zoomedBitmapDest != null)
					{
						// handles move & swipe
						float xe = event.getX();
						int x = (int)(m_liquifyC.GetBitmap().getWidth() *(xe - mySurfaceView.zoomedBitmapDest.left) / mySurfaceView.zoomedBitmapDest.width());
						int y = (int)(m_liquifyC.GetBitmap().getHeight()*(event.getY() - mySurfaceView.zoomedBitmapDest.top) / mySurfaceView.zoomedBitmapDest.height());
						// The move vector is the previous sample minus the current one, in bitmap
						// pixels. For example, if the previous sample maps to column 480 and the
						// current to 500, intMoveX is -20.
						int pointCount = event.getHistorySize();
						int intMoveX = 0;
						int intMoveY = 0;
						if (pointCount > 0)
						{
							float moveX = event.getHistoricalX(pointCount - 1);
							intMoveX = (int)(m_liquifyC.GetBitmap().getWidth() *(moveX - mySurfaceView.zoomedBitmapDest.left) / mySurfaceView.zoomedBitmapDest.width()) - x;
							intMoveY = (int)(m_liquifyC.GetBitmap().getHeight()*(event.getHistoricalY(pointCount - 1) - mySurfaceView.zoomedBitmapDest.top) / mySurfaceView.zoomedBitmapDest.height()) - y;
						}
						// A stroke needs a nonzero move, so a MOVE event that stays on the same
						// bitmap pixel applies nothing.
						if (x >= 0 && y >= 0 && x < m_liquifyC.GetBitmap().getWidth() && y < m_liquifyC.GetBitmap().getHeight() && (intMoveX != 0 || intMoveY != 0))
						{
							changedPic = true;
							m_liquifyC.UpdateEffect(new Vector2D(x, y), new Vector2D(intMoveX, intMoveY));
						}
						mySurfaceView.Draw();
					} else if (event.getPointerCount() > 1)
					{
						// Any event with two or more pointers marks the gesture as pan or zoom
						// until the fingers lift.
						m_panOrZoom = true;
						// Stores the starting finger distance when the second pointer goes down,
						// so the first MOVE has a base to compare against.
						if (event.getAction() == MotionEvent.ACTION_POINTER_2_DOWN)
						{
							// store dist
							float x1 = event.getX(0);
							float y1 = event.getY(0);
							Vector2D vec = new Vector2D(event.getX(1) - x1, event.getY(1) - y1);
							m_prevDist = vec.GetLength();
						} else if (event.getAction() == MotionEvent.ACTION_MOVE)
						{
							// handles zooms & pan
							float x1 = event.getX(0);
							float y1 = event.getY(0);
							Vector2D vec = new Vector2D(event.getX(1) - x1, event.getY(1) - y1);
							float dist = vec.GetLength();

							// The zoom step is the change in finger distance divided by 240. For
							// example, fingers spreading from 200 to 320 pixels call Zoom(0.5).
							m_liquifyC.Zoom((dist - m_prevDist) / 240);

							int pointCount = event.getHistorySize();
							if (pointCount > 0)
							{
								float prevX1 = event.getHistoricalX(0, pointCount - 1);
								float prevY1 = event.getHistoricalY(0, pointCount - 1);
								// Pans by the first pointer's previous position minus its current
								// one. For example, dragging that finger 30 pixels right calls
								// Pan(-30, 0).
								m_liquifyC.Pan((int)(prevX1 - x1), (int)(prevY1 - y1));
							}
							// Saved so each MOVE zooms only by the change since the previous
							// event.
							m_prevDist = dist;

							mySurfaceView.Draw();
						}
					}
				}
			}
		}
		return true;
	}

	/**
	 * Most buttons follow the same order. The com.facebook.ads interstitial is shown if loaded,
	 * else the AdMob one, else the action runs at once with a StartApp ad. When an ad is shown,
	 * the action runs later from its dismiss or close callback, keyed by fbAdAction or googleAdAction.
	 */
	@SuppressLint("WrongConstant")
	public void onClick(View v)
	{
		switch (v.getId())
		{
			case R.id.buttonBack:

				// Back uses only the AdMob path, with code 0. When no ad is ready, it goes to
				// LaunchActivity or the save prompt at once.
				googleAdAction = 0;
				if (mInterstitialAd != null && mInterstitialAd.isLoaded())
				{
					mInterstitialAd.show();
				} else {

					// Runs the action first and then shows a StartApp ad, as the other direct
					// branches do.
					backKeyEvent(0);

					StartAppAd.showAd(this);

				}

				break;

			case R.id.buttonMenuCameraCamera:
				// fbAdAction is set before the check, but googleAdAction is set only on the AdMob
				// path, where camera is code 7.
				fbAdAction=0;
				if (interstitialAd != null && interstitialAd.isAdLoaded()) {
					interstitialAd.show();
				}
				else {

					if (mInterstitialAd != null && mInterstitialAd.isLoaded()) {
						googleAdAction = 7;
						mInterstitialAd.show();
					} else {
						Intent intentCamera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
						File tempFile = getTempFile();
						intentCamera.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(tempFile));
						intentCamera.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
						startActivityForResult(intentCamera, CAMERA_PIC_REQUEST);
						menuLayout.changeSmudge(1);
						StartAppAd.showAd(this);
					}
				}
				break;
			case R.id.buttonMenuCameraGallery:

				// Gallery has only the AdMob path, with code 1.
				googleAdAction = 1;

				if (mInterstitialAd != null && mInterstitialAd.isLoaded())
				{
					mInterstitialAd.show();
				} else {
					Intent intentGallery = new Intent(Intent.ACTION_GET_CONTENT);
					intentGallery.setType("image/*");
					startActivityForResult(Intent.createChooser(intentGallery, getString(R.string.ChooseFile)), SELECT_PICTURE);
					menuLayout.changeSmudge(1);
					StartAppAd.showAd(this);
				}
				break;
			case R.id.buttonMenuCameraRestore:
				fbAdAction=1;
				if (interstitialAd != null && interstitialAd.isAdLoaded()) {
					interstitialAd.show();
				} else {
					if (mInterstitialAd != null && mInterstitialAd.isLoaded()) {
						googleAdAction = 8;
						mInterstitialAd.show();
					} else {
						AlertDialog alertDialog = new AlertDialog.Builder(EditorActivity.this).create();
						alertDialog.setTitle(R.string.ResetDialogTitle);
						alertDialog.setMessage(getString(R.string.ResetDialogMessage));
						alertDialog.setButton(getString(R.string.Yes), new RestartClickListener());
						alertDialog.setButton2(getString(R.string.No), new NoClickListener());
						alertDialog.show();
						StartAppAd.showAd(this);
					}

				}
				break;

			case R.id.buttonMenuCameraSample:

				// Samples has only the AdMob path, with code 2. SamplesActivity is opened directly
				// when no ad is ready.
				googleAdAction = 2;
				if (mInterstitialAd != null && mInterstitialAd.isLoaded())
				{
					mInterstitialAd.show();
				} else {
					startActivity(new Intent(EditorActivity.this, SamplesActivity.class));
					StartAppAd.showAd(this);
				}
				break;

			case R.id.buttonMenuGifCreate:
				// GIF creation shows no interstitial. It renders on a worker thread behind a
				// non-cancelable progress dialog.
				if (m_liquifyC != null)
				{
					final ProgressDialog pbarDialog;

					pbarDialog = new ProgressDialog(this);
					pbarDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
					pbarDialog.setMessage(getString(R.string.rendering));
					// Frames per pass are 4*(speedType+1), so speed 0, 1 and 2 give 4, 8 and 12.
					// For loop type 0 with 8 frames, the forward pass adds 9 frames (0/8 to 8/8)
					// and the backward pass 7 (7/8 to 1/8), 16 in all, so playback returns to the
					// start without repeating either end.
					final int frameCount = 4 * (menuLayout.speedType  + 1);

					// loop type 0: play forward then backward
					if (menuLayout.loopType == 0)
						pbarDialog.setMax(2 * frameCount - 2);
					else
						pbarDialog.setMax(frameCount);

					pbarDialog.setCancelable(false);
					// The dismiss listener opens the preview once the worker dismisses the dialog,
					// whether or not the encoder started.
					pbarDialog.setOnDismissListener(new GifPreviewDismissListener());
					pbarDialog.show();
					Thread thread = new Thread(new Runnable() {
						public void run() {
							GifEncoder e = new GifEncoder();
							if (e.start(GetStorageDirectory() + "temp.gif"))
							{
								// The frame delay is in milliseconds. With speedType 1 and 8
								// frames it is 1000*2*0.5/8 = 125; for loop type 0 the divisor
								// becomes 14, giving 71.
								int delay = (int) (1000 * ((menuLayout.speedType  + 1) * 0.5 / frameCount));
								if (menuLayout.loopType == 0)
									delay = (int) (1000 * ((menuLayout.speedType  + 1) * 0.5 / (2 * frameCount - 2)));
								e.setDelay(delay);
								e.setRepeat(0);
								// The loop runs from 0 to frameCount inclusive, so the last
								// forward frame uses morph factor 1.0.
								for (int i = 0; i <= frameCount; i++)
								{
									pbarDialog.setProgress(i);
									m_liquifyC.Morph(i / (float)frameCount, false);
									e.addFrame(m_liquifyC.GetBitmap());
								}
								if (menuLayout.loopType == 0)
								{
									// The backward pass skips factors 1.0 and 0, which the forward
									// pass already wrote.
									for (int i = frameCount - 1; i >= 1; i--)
									{
										pbarDialog.setProgress(2 * frameCount - i);
										m_liquifyC.Morph(i / (float)frameCount, false);
										e.addFrame(m_liquifyC.GetBitmap());
									}
								}
								e.finish();
								// Returns the engine to factor 1.0 after the frames were rendered
								// with false.
								m_liquifyC.Morph(1.0f, true);
							}
							System.gc();
							// Dismissing the dialog triggers GifPreviewDismissListener.
							pbarDialog.dismiss();
						}
					});
					thread.start();
					StartAppAd.showAd(this);
				}
				break;

			case R.id.buttonMenuGifSave:

				// GIF save has only the AdMob path, with code 3. It copies temp.gif, so a GIF must
				// have been created first.
				googleAdAction = 3;
				if (mInterstitialAd != null && mInterstitialAd.isLoaded())
				{

					mInterstitialAd.show();
				} else
				{
					gifSave();
					Toast.makeText(this, R.string.AnimationSaved, Toast.LENGTH_LONG).show();
					StartAppAd.showAd(this);
				}

				break;
			case R.id.buttonMenuGifShare:
				// Audience network code 2 and AdMob code 9 both share the GIF copy.
				fbAdAction=2;
				if (interstitialAd != null && interstitialAd.isAdLoaded()) {
					interstitialAd.show();
				}
				else {
				if (mInterstitialAd != null && mInterstitialAd.isLoaded()) {

					googleAdAction = 9;
					mInterstitialAd.show();
				} else {
				Uri fileNameURI = Uri.parse("file://" + gifSave());
				if (fileNameURI != null)
				{
					Intent sendIntent = new Intent(Intent.ACTION_SEND);
					sendIntent.setType("image/gif");
					sendIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.EmailSubject));
					sendIntent.putExtra(Intent.EXTRA_STREAM, fileNameURI);
					sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.EmailBody));
					startActivity(Intent.createChooser(sendIntent, "Share"));
					StartAppAd.showAd(this);
				}
				}

				}
				break;
			case R.id.buttonMenuSaveSave:
				// Save has only the AdMob path, with code 4. The JPEG is written on a worker
				// thread while a dialog is shown.
				googleAdAction = 4;
				if (mInterstitialAd != null && mInterstitialAd.isLoaded())
				{
					mInterstitialAd.show();
				} else
				{
					new Handler().postDelayed(new EmptyRunnable(), 1000);

					final ProgressDialog pbarDialog = ProgressDialog.show(EditorActivity.this, "", "Save... ", false);

					Thread thread = new Thread(new Runnable() {
						public void run() {

							if (m_liquifyC != null)
							{

								m_liquifyC.UpdateOrigBitmap();
								SaveFile(m_liquifyC.GetOriginalBitmap());


							}
							pbarDialog.dismiss();
						}
					});
					thread.start();
					StartAppAd.showAd(this);
				}
				break;
			case R.id.buttonMenuSaveShare:
				// Unlike Save, Share writes the file on the UI thread, because the chooser needs
				// the resulting Uri.
				fbAdAction=3;
				if (interstitialAd != null && interstitialAd.isAdLoaded()) {
					interstitialAd.show();
				}
				else {
				if (mInterstitialAd != null && mInterstitialAd.isLoaded())
				{
					googleAdAction = 10;
					mInterstitialAd.show();
				} else
				{

					if (m_liquifyC != null)
					{

						m_liquifyC.UpdateOrigBitmap();
						// The chooser opens only if SaveFile produced a Uri.
						Uri fileNameURI = SaveFile(m_liquifyC.GetOriginalBitmap());
						if (fileNameURI != null)
						{
							Intent sendIntent = new Intent(Intent.ACTION_SEND);
							sendIntent.setType("image/jpeg");
							sendIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.EmailSubject));
							sendIntent.putExtra(Intent.EXTRA_STREAM, fileNameURI);
							sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.EmailBody));
							startActivity(Intent.createChooser(sendIntent, "Share"));
							StartAppAd.showAd(this);
						}
					}
				}}
				break;

			// Hardness 1 and 3 try both ad networks, while hardness 2 below uses AdMob only. Sizes
			// follow the same pattern.
			case R.id.buttonMenuSettingsHardness1:
				fbAdAction=4;
				if (interstitialAd != null && interstitialAd.isAdLoaded()) {
					interstitialAd.show();
				}
				else {
				if (mInterstitialAd != null && mInterstitialAd.isLoaded())
				{
					googleAdAction = 11;
					mInterstitialAd.show();
				} else
				{
					if (m_liquifyC != null)
					{
						m_liquifyC.m_strength = 1.0f;
					}
					menuLayout.changeHardness(1);
					StartAppAd.showAd(this);
				}}

				break;
			case R.id.buttonMenuSettingsHardness2:
				// AdMob code 5. Hardness 2 sets m_strength 1.5.
				googleAdAction = 5;
				if (mInterstitialAd != null && mInterstitialAd.isLoaded())
				{
					mInterstitialAd.show();
				} else
				{


					if (m_liquifyC != null)
					{
						m_liquifyC.m_strength = 1.5f;
					}
					menuLayout.changeHardness(2);
					StartAppAd.showAd(this);
				}
				break;
			case R.id.buttonMenuSettingsHardness3:
				fbAdAction=5;
				if (interstitialAd != null && interstitialAd.isAdLoaded()) {
					interstitialAd.show();
				}
				else {
				if (mInterstitialAd != null && mInterstitialAd.isLoaded())
				{
					googleAdAction = 12;
					mInterstitialAd.show();
				} else
				{
					if (m_liquifyC != null)
					{
						m_liquifyC.m_strength = 2.0f;
					}
					menuLayout.changeHardness(3);
					StartAppAd.showAd(this);
				}}
				break;

			case R.id.buttonMenuSettingsSize1:
				// Audience network code 6 and AdMob code 13. Size 1 sets m_radius 20.
				fbAdAction=6;
				if (interstitialAd != null && interstitialAd.isAdLoaded()) {
					interstitialAd.show();
				}
				else {
				if (mInterstitialAd != null && mInterstitialAd.isLoaded())
				{
					googleAdAction = 13;
					mInterstitialAd.show();
				} else
				{

					if (m_liquifyC != null)
					{
						m_liquifyC.m_radius = 20;
					}
					menuLayout.changeSize(1);
					StartAppAd.showAd(this);
				}}
				break;
			case R.id.buttonMenuSettingsSize2:
				googleAdAction = 6;
				if (mInterstitialAd != null && mInterstitialAd.isLoaded())
				{
					mInterstitialAd.show();
				} else
				{
					if (m_liquifyC != null)
					{
						m_liquifyC.m_radius = 40;
					}
					menuLayout.changeSize(2);
					StartAppAd.showAd(this);
				}

				break;
			case R.id.buttonMenuSettingsSize3:
				fbAdAction=7;
				if (interstitialAd != null && interstitialAd.isAdLoaded()) {
					interstitialAd.show();
				}
				else {
				if (mInterstitialAd != null && mInterstitialAd.isLoaded())
				{
					googleAdAction = 14;
					mInterstitialAd.show();
				} else
				{

					if (m_liquifyC != null)
					{
						m_liquifyC.m_radius = 60;
					}
					menuLayout.changeSize(3);
					StartAppAd.showAd(this);
				}}
				break;

			// The smudge buttons show no ads. Each one sets the engine effect and highlights its
			// menu entry: ArrowAll 1, Wide 2, Narrow 3, TwirlLeft 4, TwirlRight 5, Delete 6.
			case R.id.buttonMenuSmudgeArrowAll:
				if (m_liquifyC != null)
					m_liquifyC.m_selectedEffect = CLiquifyC.EffectType.ET_PIXELMOVE;
				menuLayout.changeSmudge(1);
				break;
			case R.id.buttonMenuSmudgeArrowNarrow:
				if (m_liquifyC != null)
					m_liquifyC.m_selectedEffect = CLiquifyC.EffectType.ET_MINIFY;
				menuLayout.changeSmudge(3);
				break;
			case R.id.buttonMenuSmudgeArrowWide:
				if (m_liquifyC != null)
					m_liquifyC.m_selectedEffect = CLiquifyC.EffectType.ET_MAGNIFY;
				menuLayout.changeSmudge(2);
				break;
			case R.id.buttonMenuSmudgeDelete:
				if (m_liquifyC != null)
					m_liquifyC.m_selectedEffect = CLiquifyC.EffectType.ET_UNDO;
				menuLayout.changeSmudge(6);
				break;
			case R.id.buttonMenuSmudgeTwirlLeft:
				if (m_liquifyC != null)
					m_liquifyC.m_selectedEffect = CLiquifyC.EffectType.ET_SWIRL_CCW;
				menuLayout.changeSmudge(4);
				break;
			case R.id.buttonMenuSmudgeTwirlRight:
				if (m_liquifyC != null)
					m_liquifyC.m_selectedEffect = CLiquifyC.EffectType.ET_SWIRL_CW;
				menuLayout.changeSmudge(5);
				break;
		}
	}

	/** @return String path to the saved file */
	private String gifSave()
	{
		// Clears changedPic, so back no longer prompts to save after a GIF is saved.
		changedPic = false;
		// The timestamp pattern begins with an underscore, so a second-resolution time follows the
		// fixed prefix. Two saves in the same second get the same name.
		String fileName = copyFile(GetStorageDirectory(), "PhotoWarp_" + new SimpleDateFormat("_yyyy-MM-dd_HH-mm-ss").format(new Date()) + ".gif");
		// Announces the new file so that gallery apps list it.
		scanMedia(fileName);
		return fileName;
	}
	/**
	 * Copies temp.gif of the given directory to a new file in the same directory.
	 * @param  path directory holding temp.gif
	 * @param outputFile name for the output file
	 * @return String with the full path and file name, or the directory if the copy failed
	 */
	private String copyFile( String path, final String outputFile)
	{
		// Copies temp.gif from the directory in 1 KB chunks. path gains the output name only after
		// both streams closed without error, so on failure the directory itself is returned.
		InputStream in = null;
		OutputStream out = null;
		try
		{
			File dir = new File (path);
			// Creates the directory, including any parents, when it is missing. If creation fails,
			// the method throws before opening anything.
			if(!dir.exists() && !dir.mkdirs())
				throw new FileNotFoundException();

			in = new FileInputStream(path + "temp.gif");
			// Opens the target, creating it or overwriting a file of the same name.
			out = new FileOutputStream(path + outputFile);

			byte[] buffer = new byte[1024];
			int read;
			while ((read = in.read(buffer)) != -1) {
				out.write(buffer, 0, read);
			}
			// Each stream is set to null after closing, so the finally block does not close it a
			// second time.
			in.close();
			in = null;

			out.flush();
			out.close();
			out = null;

			path += outputFile;

		} catch(FileNotFoundException fnfe1)
		{
			fnfe1.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally
		{
			try
			{
				if (in != null)
					in.close();
				if (out != null)
					out.close();
			} catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		// This value is the full file path on success, and only the directory on any failure.
		return path;
	}

	/** @param bMap Bitmap to draw
	 * */
	private void setBitmap(Bitmap bMap)
	{
		// A null bitmap is ignored and keeps the current engine. Otherwise the old engine is
		// recycled before the new bitmap is prepared, to free its memory.
		if (bMap != null)
		{
			if (m_liquifyC != null)
				m_liquifyC.Recycle();
			m_liquifyC = null;
			System.gc();
			int width = bMap.getWidth();
			int height = bMap.getHeight();
			// Scales the longer side down to maxPictureSize, keeping the aspect ratio. For
			// example, 3000x2000 has aspect 1.5 and becomes 1280x853; a portrait 1000x2000 becomes
			// 640x1280.
			float aspectRatio = width / (float)height;
			Bitmap mutableBitmap;
			if (width > height)
			{
				if (width > maxPictureSize)
					bMap = Bitmap.createScaledBitmap(bMap, maxPictureSize, (int)(maxPictureSize / aspectRatio), true);
				// The engine needs a mutable ARGB_8888 bitmap. Any other bitmap is copied and the
				// source recycled; a suitable one is used as-is and so becomes the engine's own.
				if (bMap.getConfig() != Bitmap.Config.ARGB_8888 || !bMap.isMutable())
				{
					mutableBitmap = bMap.copy(Bitmap.Config.ARGB_8888, true);
					bMap.recycle();
					System.gc();
				} else
					mutableBitmap = bMap;
			} else
			{
				if (height > maxPictureSize)
					bMap = Bitmap.createScaledBitmap(bMap, (int)(maxPictureSize * aspectRatio), maxPictureSize, true);
				if (bMap.getConfig() != Bitmap.Config.ARGB_8888 || !bMap.isMutable())
				{
					mutableBitmap = bMap.copy(Bitmap.Config.ARGB_8888, true);
					bMap.recycle();
					System.gc();
				} else
					mutableBitmap = bMap;
			}
			// The surface view then shows the engine's bitmap, not the input bitmap.
			m_liquifyC = new CLiquifyC(mutableBitmap, mySurfaceView);
			mySurfaceView.setBitmap(m_liquifyC.GetBitmap());
		}
	}

	/** @param imagePath setFile path to a bitmap
	 * @param displayName setFile name
	 * @param dateTaken date when save
	 * @return Uri object of the bitmap
	 * */
	Uri saveMediaEntry(String imagePath,String displayName,long dateTaken)
	{
		// Builds MediaStore image metadata for a saved JPEG. dateTaken is the same millisecond
		// value used for the added, taken and modified columns.
		Uri uri = null;
		ContentValues v = new ContentValues();
		v.put(MediaStore.Images.Media.TITLE, "Photo Warp");
		v.put(MediaStore.Images.Media.DISPLAY_NAME, displayName);
		v.put(MediaStore.Images.Media.DESCRIPTION, "Photo Warp Image");
		v.put(MediaStore.Images.Media.DATE_ADDED, dateTaken);
		v.put(MediaStore.Images.Media.DATE_TAKEN, dateTaken);
		v.put(MediaStore.Images.Media.DATE_MODIFIED, dateTaken);
		v.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
		v.put(MediaStore.Images.Media.ORIENTATION, 0);
		File f = new File(imagePath);
		if (f.exists())
			uri = Uri.fromFile(f);
		else
		{
			File parent = f.getParentFile();
			String path = parent.toString().toLowerCase();
			String name = parent.getName().toLowerCase();
			// The bucket id is the hashCode of the lowercased parent path string, and the bucket
			// name is the lowercased folder name.
			v.put(MediaStore.Images.ImageColumns.BUCKET_ID, path.hashCode());
			v.put(MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME, name);
			v.put(MediaStore.Images.Media.SIZE, f.length());
			v.put("_data", imagePath);
			ContentResolver c = this.getContentResolver();
			// Inserts a row pointing at the path through the "_data" column, and returns its
			// content Uri or the resolver's result.
			uri = c.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, v);
		}
		return uri;
	}

	/**
	 * Creates a file output stream to the file.
	 * @param fileName file name
	 * @return FileOutputStream to the file, or null if it cannot be opened
	 */
	FileOutputStream CreateStream(String fileName) {
		// Any failure to open, such as a missing directory, is swallowed, and null tells the
		// caller to use another route.
		FileOutputStream stream = null;
		try {
			stream = new FileOutputStream(fileName);
		} catch (Exception e) {
		}
		return stream;
	}

	/**
	 * Saves the current bitmap.
	 * @param bitmap Bitmap to save
	 * @return Uri of the saved image, or null if the save failed
	 */
	public Uri SaveFile(Bitmap bitmap){
		// Called from the UI thread and from the save worker thread. It returns null if nothing
		// was saved.
		Uri retVal = null;
		long milliVal = System.currentTimeMillis();
		String timeStamp = new SimpleDateFormat("_yyyy-MM-dd_HH-mm-ss").format(new Date());
		// GetStorageDirectory already ends with a slash, and another one is added here.
		String fileName = GetStorageDirectory() + "/" + "PhotoWarp" + timeStamp + ".jpg";
		// The mkdirs result is ignored. A directory that cannot be created shows up as a null
		// stream from CreateStream.
		new File(GetStorageDirectory()).mkdirs();
		FileOutputStream out = CreateStream(fileName);
		// Without a file stream, the bitmap goes straight into the MediaStore through insertImage.
		// A failure there leaves retVal null.
		if (out == null)
		{
			try {
				retVal = Uri.parse(MediaStore.Images.Media.insertImage(getContentResolver(), bitmap, "Photo Warp", "Photo Warp Image"));

			} catch (Exception e){
				e.printStackTrace();
			}
		}else {
			// Try-with-resources on the existing stream closes it even when compress throws.
			try (out) {
				if (bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out)) {
					// A Uri is produced only when JPEG compression at quality 95 succeeds.
					retVal = saveMediaEntry(fileName, "Photo Warp" + timeStamp + ".jpg", milliVal);
					out.flush();
					out.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// The scan broadcast is sent for the intended file path in every case.
		scanMedia(fileName);
		return retVal;
	}

	/**
	 * Creates an input stream to the file.
	 * @param u Uri of a file
	 * @return FileInputStream from the bitmap
	 * @exception FileNotFoundException if the file is not present
	 */
	FileInputStream getSourceStream(Uri u) throws FileNotFoundException {
		// Returns a FileInputStream for a content Uri. On KitKat and later it is built from a
		// read-only file descriptor.
		FileInputStream stream;
		if(Build.VERSION.SDK_INT<Build.VERSION_CODES.KITKAT)
		{
			ContentResolver contentResolver = getContentResolver();
			stream = (FileInputStream) contentResolver.openInputStream(u);
		}else {

			ParcelFileDescriptor parcelFileDescriptor = getContentResolver().openFileDescriptor(u, "r");
			if (parcelFileDescriptor == null)
				throw new FileNotFoundException();

			// AutoCloseInputStream closes the descriptor when the stream is closed, and it is
			// itself a FileInputStream.
			stream = new ParcelFileDescriptor.AutoCloseInputStream(parcelFileDescriptor);
		}

		return stream;
	}


	/** Finds the Uri origin (gallery, sample files etc.) and calls the appropriate function
	 *@param requestCode request code: CAMERA_PIC_REQUEST, CHOOSE_FILE_REQUEST, SELECT_PICTURE, SAVE_FILE_REQUEST
	 *@param resultCode result code of the called activity
	 *@param data the Intent sent from the calling activity
	 * */


	@SuppressLint("WrongConstant")
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{


		if (requestCode == CAMERA_PIC_REQUEST)
		{
			// Cancelling the camera closes an editor with no picture. On success, the picture is
			// loaded from the shared temp file and a copy is also saved.
			if (resultCode != Activity.RESULT_OK)
			{
				// Finishing only when no picture is loaded keeps an editor that already has a
				// picture open.
				if (m_liquifyC == null)
					finish();
			} else
			{
				// The camera was told to write to this same fixed file in every camera branch.
				File tempFile = getTempFile();
				if (m_liquifyC != null)
					m_liquifyC.Recycle();
				m_liquifyC = null;
				System.gc();
				// LoadBitmap bounds the size. setBitmap then wraps the result in a new engine and
				// shows it.
				Bitmap bMap = Utility.LoadBitmap(this, tempFile.getAbsolutePath(), Bitmap.Config.ARGB_8888, maxPictureSize);
				setBitmap(bMap);
				changedPic = false;
				SaveFile(m_liquifyC.GetOriginalBitmap());
			}
		} else if (requestCode == CHOOSE_FILE_REQUEST)
		{
			if (data != null)
			{
				if (resultCode == Activity.RESULT_OK)
				{
					String fileName = null;
					if (data.getExtras() != null)
					{
						fileName = data.getExtras().getString("fileName");
						if (fileName != null)
						{
							// Decodes bounds only, to check that the chosen file is a readable
							// image before the current picture is discarded.
							BitmapFactory.Options o = new BitmapFactory.Options();
							o.inJustDecodeBounds  = true;
							o.inPreferredConfig = Bitmap.Config.ARGB_8888;
							BitmapFactory.decodeFile(fileName, o);
							if(o.outWidth > maxPictureSize * 2)
								o.inSampleSize = o.outWidth / maxPictureSize;
							o.inJustDecodeBounds = false;
							// outWidth stays at 0 or below for a file that cannot be decoded,
							// which keeps the current picture.
							if (o.outWidth > 0)
							{
								if (m_liquifyC != null)
									m_liquifyC.Recycle();
								m_liquifyC = null;
								System.gc();
								setBitmap(Utility.LoadBitmap(this, fileName, Bitmap.Config.ARGB_8888, maxPictureSize));
								changedPic = false;
								Toast.makeText(this, R.string.FileLoaded, Toast.LENGTH_LONG).show();
							}
						}
					}
				}
			}
		} else if (requestCode == SELECT_PICTURE)
		{
			// When the pick was cancelled and no picture is loaded, the editor finishes, because
			// it was opened only to edit the picked image.
			if (data != null && resultCode == Activity.RESULT_OK)
			{

					Uri selectedImageUri = data.getData();
					// getPath turns document, content and file Uris into a filesystem path when it
					// can. Otherwise the Uri's own path is used.
					String selectedImagePath = getPath(getBaseContext(), selectedImageUri);
					if (selectedImagePath == null && selectedImageUri != null)
						selectedImagePath = selectedImageUri.getPath();


					try {

						// A path containing "http" is read from the Uri through the content
						// resolver instead of as a file. Any exception here falls through to the
						// file route below.
						if(selectedImagePath != null && selectedImagePath.contains("http")){
							InputStream inputStream = getSourceStream(selectedImageUri);
							Bitmap bMap = BitmapFactory.decodeStream(inputStream);
							inputStream.close();
							if (m_liquifyC != null)
								m_liquifyC.Recycle();
							m_liquifyC = null;
							System.gc();
							setBitmap(bMap);
							changedPic = false;
							return;
						}

					} catch (Exception e) {

						e.printStackTrace();
					}


					// Bounds-only decode of the path. A file that cannot be read leaves outWidth
					// at 0 or below, and nothing changes.
					BitmapFactory.Options o = new BitmapFactory.Options();
					o.inJustDecodeBounds  = true;
					o.inPreferredConfig = Bitmap.Config.ARGB_8888;

					BitmapFactory.decodeFile(selectedImagePath, o);
					// Picks the longer side when computing the sample size.
					if (o.outWidth > o.outHeight)
					{
						if(o.outWidth > maxPictureSize * 2)
							o.inSampleSize = o.outWidth / maxPictureSize;
					} else
					{
						if(o.outHeight > maxPictureSize * 2)
							o.inSampleSize = o.outHeight / maxPictureSize;
					}
					o.inJustDecodeBounds = false;
					// Only the outWidth check decides whether the picture is replaced. The load
					// itself goes through Utility.LoadBitmap.
					if (o.outWidth > 0)
					{
						if (m_liquifyC != null)
							m_liquifyC.Recycle();
						m_liquifyC = null;
						System.gc();
						setBitmap(Utility.LoadBitmap(this, selectedImagePath, Bitmap.Config.ARGB_8888, maxPictureSize));
						changedPic = false;
						Toast.makeText(this, R.string.FileLoaded, Toast.LENGTH_LONG).show();
					}
			} else if (m_liquifyC == null)
				finish();

		} else if (requestCode == SAVE_FILE_REQUEST)
		{
			if (data != null)
			{

				if (resultCode == Activity.RESULT_OK)
				{
					try
					{
						// Both missing extras and a missing "fileName" end in the FileNotSaved
						// toast through the catch below.
						if (data.getExtras() == null)
							throw new Exception("Null fileName");
						String fileName = data.getExtras().getString("fileName");
						if (fileName == null)
							throw new Exception("Null fileName");
						// Writes the engine's working bitmap, not the original bitmap, as JPEG at
						// quality 95 to the path the caller returned.
						FileOutputStream out = new FileOutputStream(fileName);
						try (out)
						{
							if(!m_liquifyC.GetBitmap().compress(Bitmap.CompressFormat.JPEG, 95, out))
								throw new Exception("Not saved");
							out.flush();
							out.close();
						}
						Toast.makeText(this, R.string.FileSaved, Toast.LENGTH_SHORT).show();
					} catch (Exception e)
					{
						e.printStackTrace();
						Toast.makeText(this, R.string.FileNotSaved, Toast.LENGTH_LONG).show();
					}
				}
			}
		}
	}



	public static int dpToPx(int dp)
	{
		// Scales by horizontal physical dpi over the default density, 160. For example, with xdpi
		// 320, 10 dp gives 20 px.
		return Math.round(dp * (resources.getDisplayMetrics().xdpi / DisplayMetrics.DENSITY_DEFAULT));
	}

	/**
	 * This method return the corresponding URI of the file.
	 * @param context of the file
	 * @param uri of the file to read its path
	 * @return the file path
	 */
	public static String getPath(Context context, Uri uri)
	{
		// Resolves a Uri to a filesystem path. It returns null when the Uri's form or provider is
		// not handled.
		boolean isKitKat = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
		if (isKitKat && DocumentsContract.isDocumentUri(context, uri))
		{
			// Document ids have the form "type:rest", for example "primary:DCIM/a.jpg" or
			// "image:42".
			String[] split = DocumentsContract.getDocumentId(uri).split(":");
			if (isExternalStorageDocument(uri))
			{
				// Only the primary volume is mapped. For example, "primary:DCIM/a.jpg" becomes the
				// external root plus "/DCIM/a.jpg". Other volumes fall through to null.
				if ("primary".equalsIgnoreCase(split[0]))
				{
					return Environment.getExternalStorageDirectory() + "/" + split[1];
				}

			} else if (isDownloadsDocument(uri))
			{
				// Download document ids are parsed as numbers. A non-numeric id throws
				// NumberFormatException to the caller.
				Uri contentUri = ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"), Long.valueOf(DocumentsContract.getDocumentId(uri)));
				return getDataColumn(context, contentUri, null, null);
			} else if (isMediaDocument(uri))
			{
				// The type prefix selects the images, video or audio table. Any other type leaves
				// contentUri null.
				String type = DocumentsContract.getDocumentId(uri).split(":")[0];
				Uri contentUri = null;
				if ("image".equals(type))
					contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
				else if ("video".equals(type))
					contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
				else if ("audio".equals(type))
					contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
				// Selects the row whose _id equals the part after the colon, for example 42 for
				// "image:42".
				String selection = "_id=?";
				String[] selectionArgs = new String[]
				{ split[1] };
				return getDataColumn(context, contentUri, selection, selectionArgs);
			}
		} else if (CONTENT.equalsIgnoreCase(uri.getScheme()))
		{
			// For this authority, the last path segment is returned as the path.
			if (isGooglePhotosUri(uri))
				return uri.getLastPathSegment();

			return getDataColumn(context, uri, null, null);
		} else if ("file".equalsIgnoreCase(uri.getScheme()))
		{
			// A file Uri already holds the path.
			return uri.getPath();
		}
		return null;
	}

	/**
	 * This method returns the appropriate path column
	 * @param context of the entity (the application context)
	 * @param uri of the file (location, but without any specific scheme)
	 * @param selection the where parameter in a SQL search
	 * @param selectionArgs an array of selection arguments (to avoid SQL injection)
	 * @return the value of the _data column, or null if not found
	 */

	public static String getDataColumn(Context context, Uri uri, String selection, String[] selectionArgs)
	{
		// Returns the "_data" value of the first matching row, or null when there is no row or no
		// cursor.
		Cursor cursor = null;
		String column = "_data";
		String sortOrder = null;
		String[] projection =
		{ column };
		try
		{
			cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs, sortOrder);
			if (cursor != null && cursor.moveToFirst())
			{
				// getColumnIndexOrThrow throws if the provider has no "_data" column, and the
				// exception reaches the caller.
				return cursor.getString(cursor.getColumnIndexOrThrow(column));
			}
		} finally
		{
			// The finally block closes the cursor even after the early return above.
			if (cursor != null)
				cursor.close();
		}
		return null;
	}

	/**
	 * @param uri of the file
	 * @return is the file is external
	 */
	public static boolean isExternalStorageDocument(Uri uri)
	{
		// Compares the Uri authority with the external storage documents provider.
		return "com.android.externalstorage.documents".equals(uri.getAuthority());
	}

	/**
	 * @param uri of the file
	 * @return is the file is downloads
	 */
	public static boolean isDownloadsDocument(Uri uri)
	{
		return "com.android.providers.downloads.documents".equals(uri.getAuthority());
	}

	/**
	 * @param uri of the file
	 * @return is the file is media
	 */
	public static boolean isMediaDocument(Uri uri)
	{
		return "com.android.providers.media.documents".equals(uri.getAuthority());
	}

	/**
	 * @param uri of the file
	 * @return is the file is google photos
	 */
	public static boolean isGooglePhotosUri(Uri uri)
	{
		return "com.google.android.apps.photos.content".equals(uri.getAuthority());
	}

	/**
	 * @param path to the external memory directory
	 * */
	private void scanMedia(String path)
	{
		// Asks the media scanner to index the file at this path through a broadcast with a file
		// Uri.
		File file = new File(path);
		Uri uri = Uri.fromFile(file);
		Intent scanFileIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri);
		sendBroadcast(scanFileIntent);
	}

	/**
	 * A Runnable whose run does nothing.
	 */
	class EmptyRunnable implements Runnable
	{
		public void run() {
		}
	}

	/**
	 * Runs when the GIF rendering dialog closes. It overlays a WebView showing temp.gif exactly
	 * over the picture's drawn rectangle and switches the menu into preview mode.
	 */
	class GifPreviewDismissListener implements DialogInterface.OnDismissListener
	{
		public void onDismiss(DialogInterface dialog)
		{
			// Held so that the overlay is built while no touch event is being handled.
			synchronized(mySurfaceView.mLock)
			{
				System.gc();
				webView = new WebView(mySurfaceView.m_activity);
				webView.clearAnimation();
				webView.clearCache(true);
				// A blank page is loaded first, then the page with the img tag.
				webView.loadDataWithBaseURL("", "<html><body /></<html>", "text/html", "utf-8", "");
				// The image is sized to bitmapDest. For example, a 600x400 rectangle gives an img
				// of width 600 and height 400, with the page margin and padding set to zero.
				webView.loadDataWithBaseURL("", "<html><head><meta name=\"viewport\" content=\"target-densitydpi=device-dpi\" /></head><body style=\"margin: 0; padding: 0\"><img src=\"file://" + GetStorageDirectory() + "temp.gif\" width=\"" + mySurfaceView.bitmapDest.width() + "\" height=\"" + mySurfaceView.bitmapDest.height() + "\"></body></html>", "text/html", "utf-8", "");
				RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
				// The margins place the WebView over bitmapDest. The right and bottom margins are
				// the distances from the rectangle's edges to the view's edges.
				p.leftMargin = mySurfaceView.bitmapDest.left;
				p.topMargin = mySurfaceView.bitmapDest.top;
				p.rightMargin = mySurfaceView.getWidth() - mySurfaceView.bitmapDest.right;
				p.bottomMargin = mySurfaceView.getHeight() - mySurfaceView.bitmapDest.bottom;
				// Index 0 adds the WebView as the container's first child.
				container.addView(webView, 0, p);
				// Enters the GifCreate menu state, which onKeyDown checks to close the preview.
				menuLayout.changeLayout(R.id.buttonMenuGifCreate);
			}
		}
	}
	/**
	 * Yes button of the reset dialog. It restarts the engine, redraws, and resets both the smudge
	 * menu and the effect to pixel move.
	 */
	class RestartClickListener implements DialogInterface.OnClickListener
	{
		public void onClick(DialogInterface dialog, int which)
		{
			if (m_liquifyC != null)
				m_liquifyC.Restart();
			mySurfaceView.Draw();
			menuLayout.changeSmudge(1);
			if (m_liquifyC != null)
				m_liquifyC.m_selectedEffect = CLiquifyC.EffectType.ET_PIXELMOVE;
		}
	}

	/**
	 * No button of the reset dialog. It does nothing, and the dialog closes on the press.
	 */
	class NoClickListener implements DialogInterface.OnClickListener
	{
		public void onClick(DialogInterface dialog, int which)
		{
		}
	}

	/**
	 * Yes button of the quit dialog. It saves the working bitmap and finishes in either case.
	 */
	class SaveAndQuitClickListener implements DialogInterface.OnClickListener
	{
		public void onClick(DialogInterface dialog, int which)
		{
			if (m_liquifyC != null)
			{
				// This path saves GetBitmap directly, while the menu saves call UpdateOrigBitmap
				// and save GetOriginalBitmap.
				Bitmap bitmap = m_liquifyC.GetBitmap();
				SaveFile(bitmap);
			}
			// Runs even when no picture is loaded and nothing was saved.
			finish();
		}
	}


}
