/*
 * Opens pictures in the editor by every route it accepts: gallery results with several kinds of
 * uri, EXIF-rotated and oversized JPEGs, camera shots, extras from sister apps, and file-request
 * results. Each test reads the loaded original through loaded and checks its size and the colour
 * of one pixel. Provider serves a single JPEG for any uri under the authorities it is registered
 * with, and its static file must be set before an editor opens such a uri.
 */
package hu.zaldetra.android;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.support.media.ExifInterface;

import gypsum.photowrap.editor.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.OutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Pictures opened from the gallery, the camera, the sister apps and file results. */
public class OpeningTest extends AppHost
{
	/** Another app's provider, as the host has it: a row with the file's _data path, and the file's stream. */
	public static class Provider extends ContentProvider
	{
		static File file;

		public boolean onCreate() { return true; }

		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order)
		{
			// Returns one row with a _data column, whatever the uri, projection or selection.
			MatrixCursor cursor = new MatrixCursor(new String[] { "_data" });
			cursor.addRow(new Object[] { file.getPath() });
			return cursor;
		}

		public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException
		{
			// The stream path, for readers that open the uri instead of asking for its file path.
			return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
		}

		public String getType(Uri uri) { return null; }

		public Uri insert(Uri uri, ContentValues values) { return null; }

		public int delete(Uri uri, String selection, String[] args) { return 0; }

		public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}

	static EditorActivity galleryResult(Uri uri)
	{
		EditorActivity editor = editor(new Intent().putExtra("CMD", EditorActivity.SELECT_PICTURE));
		shadowOf(editor).receiveResult(shadowOf(editor).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(uri));
		return editor;
	}

	static Bitmap loaded(EditorActivity editor)
	{
		return editor.m_liquifyC.GetOriginalBitmap();
	}

	@Test
	public void galleryLoadsFileContentAndDocumentUris() throws Exception
	{
		Provider.file = jpeg(halves(600, 400, RED, BLUE), "DCIM/shot.jpg");
		// Registers the provider under four authorities, so content uris of each one reach it.
		for (String authority : new String[] { "gallery", "media", "downloads", "com.google.android.apps.photos.content" })
			Robolectric.setupContentProvider(Provider.class, authority);
		// Resolve entries for DocumentsContract.PROVIDER_INTERFACE make these authorities count as
		// document providers, which document uris depend on.
		for (String authority : new String[] { "com.android.externalstorage.documents", "com.android.providers.downloads.documents", "com.android.providers.media.documents" })
		{
			ResolveInfo info = new ResolveInfo();
			info.providerInfo = new ProviderInfo();
			info.providerInfo.authority = authority;
			shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
					.addResolveInfoForIntent(new Intent(DocumentsContract.PROVIDER_INTERFACE), info);
		}
		// The external-storage id names DCIM/shot.jpg under external storage, where jpeg wrote the
		// file; ids such as 12 and image:7 need no real rows, because the provider answers every
		// uri with the same file.
		Uri[] uris = { Uri.fromFile(Provider.file), Uri.parse("content://gallery/images/7"),
				DocumentsContract.buildDocumentUri("com.android.externalstorage.documents", "primary:DCIM/shot.jpg"),
				DocumentsContract.buildDocumentUri("com.android.providers.downloads.documents", "12"),
				DocumentsContract.buildDocumentUri("com.android.providers.media.documents", "image:7"),
				Uri.parse("content://com.google.android.apps.photos.content/0/" + Uri.encode("https://photos.example/shot.jpg")) };
		for (Uri uri : uris)
		{
			EditorActivity editor = galleryResult(uri);
			// The uri is the failure message, naming the kind of uri that did not load.
			assertEquals(uri.toString(), 600, loaded(editor).getWidth());
			// (590, 10) is in the blue right half, so the picture was loaded with no turn.
			assertTrue(near(loaded(editor).getPixel(590, 10), BLUE));
		}
	}

	@Test
	public void exifOrientationIsApplied() throws Exception
	{
		// Each row holds an EXIF orientation and the position of a pixel that must be red once the
		// turn is applied.
		int[][] turns = { { ExifInterface.ORIENTATION_ROTATE_90, 200, 10 }, { ExifInterface.ORIENTATION_ROTATE_180, 590, 200 }, { ExifInterface.ORIENTATION_ROTATE_270, 200, 590 } };
		for (int[] turn : turns)
		{
			File file = jpeg(halves(600, 400, RED, BLUE), "turned.jpg");
			ExifInterface exif = new ExifInterface(file.getPath());
			exif.setAttribute(ExifInterface.TAG_ORIENTATION, Integer.toString(turn[0]));
			exif.saveAttributes();
			Bitmap bitmap = loaded(galleryResult(Uri.fromFile(file)));
			// Quarter turns swap the sides of the 600 x 400 file, so only the 180 turn keeps the
			// width at 600.
			assertEquals(turn[0] == ExifInterface.ORIENTATION_ROTATE_180 ? 600 : 400, bitmap.getWidth());
			// the red left half turns to the top (90), the right (180) or the bottom (270)
			assertTrue(near(bitmap.getPixel(turn[1], turn[2]), RED));
		}
	}

	@Test
	public void aLargePictureIsScaledTo1280OnItsLongSide() throws Exception
	{
		Bitmap bitmap = loaded(galleryResult(Uri.fromFile(jpeg(halves(1500, 2000, RED, BLUE), "large.jpg"))));
		// The 2000 px long side scales by 1280 / 2000 = 0.64, so the 1500 px width becomes 960.
		assertEquals(960, bitmap.getWidth());
		assertEquals(1280, bitmap.getHeight());
	}

	@Test
	public void cancellingTheGalleryOrTheCameraFinishesAnEditorWithNoPictureOnly() throws Exception
	{
		for (int command : new int[] { EditorActivity.SELECT_PICTURE, EditorActivity.CREATE_PICTURE })
		{
			EditorActivity editor = editor(new Intent().putExtra("CMD", command));
			shadowOf(editor).receiveResult(shadowOf(editor).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
			// Cancelling the first pick of an editor that has no picture yet finishes that editor.
			assertTrue(editor.isFinishing());
		}
		EditorActivity editing = wide();
		for (int button : new int[] { R.id.buttonMenuCameraGallery, R.id.buttonMenuCameraCamera })
		{
			editing.findViewById(button).performClick();
			shadowOf(editing).receiveResult(shadowOf(editing).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
			// Cancelling from the menu buttons of an editor that already has a picture leaves it
			// open.
			assertTrue(!editing.isFinishing());
		}
	}

	@Test
	public void cameraShotIsLoadedAndACopySaved() throws Exception
	{
		EditorActivity editor = editor(new Intent().putExtra("CMD", EditorActivity.CREATE_PICTURE));
		// Discards the activity opened by the CREATE_PICTURE start, so the next started activity
		// is the one from the button.
		shadowOf(editor).getNextStartedActivity();
		editor.findViewById(R.id.buttonMenuCameraCamera).performClick();
		Intent capture = shadowOf(editor).getNextStartedActivity();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
		Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		// The camera is told to write image.jpg in the storage folder; the test writes a 400 x 600
		// JPEG there itself and returns OK with no data.
		assertEquals(new File(editor.GetStorageDirectory(), "image.jpg").getPath(), output.getPath());
		Bitmap shot = halves(400, 600, RED, BLUE);
		shot.compress(Bitmap.CompressFormat.JPEG, 100, new java.io.FileOutputStream(output.getPath()));
		shadowOf(editor).receiveResult(capture, Activity.RESULT_OK, null);
		assertEquals(400, loaded(editor).getWidth());
		// Besides loading the shot, the editor keeps a PhotoWarp_ copy of it at the full 600 px
		// height.
		File[] copies = new File(editor.GetStorageDirectory()).listFiles((dir, name) -> name.startsWith("PhotoWarp_"));
		assertEquals(600, BitmapFactory.decodeFile(copies[0].getPath()).getHeight());
	}

	@Test
	public void sisterAppsHandTheirPictureOver() throws Exception
	{
		String wide = jpeg(halves(600, 400, RED, BLUE), "wide.jpg").getPath(), tall = jpeg(halves(400, 600, RED, BLUE), "tall.jpg").getPath();
		assertEquals(600, loaded(editor(new Intent().putExtra("fromPlacarder", wide).putExtra("CMD", 0))).getWidth());
		// With both extras present, fromFaceOff wins: the tall 400 px picture loads, not the wide
		// one.
		assertEquals(400, loaded(editor(new Intent().putExtra("fromFaceOff", tall).putExtra("fromPlacarder", wide).putExtra("CMD", 0))).getWidth());
		// "/internal": the other app's private file, read where that app is installed
		PackageInfo faceOff = new PackageInfo();
		faceOff.packageName = "hu.zaldetra.facechanger";
		faceOff.applicationInfo = new ApplicationInfo();
		faceOff.applicationInfo.packageName = faceOff.packageName;
		// A temporary data folder lets the installed package's private FaceChanger.jpg be written
		// through createPackageContext.
		faceOff.applicationInfo.dataDir = java.nio.file.Files.createTempDirectory("facechanger").toString();
		Context app = RuntimeEnvironment.getApplication();
		shadowOf(app.getPackageManager()).installPackage(faceOff);
		try (OutputStream out = app.createPackageContext(faceOff.packageName, 0).openFileOutput("FaceChanger.jpg", 0))
		{
			halves(500, 300, RED, BLUE).compress(Bitmap.CompressFormat.JPEG, 100, out);
		}
		// "/internal" in fromFaceOff reads that package's FaceChanger.jpg; in fromPlacarder it
		// loads nothing and leaves m_liquifyC null.
		assertEquals(500, loaded(editor(new Intent().putExtra("fromFaceOff", "/internal").putExtra("CMD", 0))).getWidth());
		assertNull(editor(new Intent().putExtra("fromPlacarder", "/internal").putExtra("CMD", 0)).m_liquifyC);
	}

	@Test
	public void fileResultsLoadAndSaveThePicture() throws Exception
	{
		EditorActivity editor = galleryResult(Uri.fromFile(jpeg(halves(600, 400, RED, BLUE), "wide.jpg")));
		File tall = jpeg(halves(400, 600, RED, BLUE), "tall.jpg");
		// CHOOSE_FILE_REQUEST loads the path in the fileName extra and shows the FileLoaded toast.
		editor.onActivityResult(EditorActivity.CHOOSE_FILE_REQUEST, Activity.RESULT_OK, new Intent().putExtra("fileName", tall.getPath()));
		assertEquals(400, loaded(editor).getWidth());
		assertEquals(editor.getString(R.string.FileLoaded), ShadowToast.getTextOfLatestToast());

		File out = new File(tall.getParent(), "out.jpg");
		// SAVE_FILE_REQUEST writes the picture to fileName, and the JPEG read back is 640 px tall.
		editor.onActivityResult(EditorActivity.SAVE_FILE_REQUEST, Activity.RESULT_OK, new Intent().putExtra("fileName", out.getPath()));
		assertEquals(editor.getString(R.string.FileSaved), ShadowToast.getTextOfLatestToast());
		assertEquals(640, BitmapFactory.decodeFile(out.getPath()).getHeight());

		EditorActivity empty = editor(new Intent().putExtra("CMD", EditorActivity.SELECT_PICTURE));
		// An editor that never received a picture answers a save request with FileNotSaved.
		empty.onActivityResult(EditorActivity.SAVE_FILE_REQUEST, Activity.RESULT_OK, new Intent().putExtra("fileName", out.getPath()));
		assertEquals(empty.getString(R.string.FileNotSaved), ShadowToast.getTextOfLatestToast());
	}
}
