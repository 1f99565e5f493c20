// Stand-in for the phone that the app runs on under Robolectric. It does what the phone does before
// the app starts: the media scanner's part (the photos of a folder are copied into the camera folder
// of external storage and a media store row is inserted for each), the user's part (the storage and
// microphone permissions are granted), the Play Store's part (PlayBillingService is bound for the
// billing intent) and the microphone's part (Microphone). Then it starts MainActivity.
package com.velterix.caption.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.velterix.caption.CameraPhotoList;
import com.velterix.caption.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;

public class Phone {
	public static ActivityController<MainActivity> start(File photoFolder) throws IOException {
		Application application = RuntimeEnvironment.getApplication();
		File[] photos = photoFolder.listFiles();
		Arrays.sort(photos);
		for (File photo : photos) {
			String name = photo.getName().toLowerCase();
			if (name.endsWith(".jpg") || name.endsWith(".jpeg"))
				scan(application, photo);
		}
		shadowOf(application).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
				Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO);
		Intent billing = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
		shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(billing,
				new ComponentName("com.android.vending", "InAppBillingService"), new PlayBillingService());
		Microphone.install();
		return Robolectric.buildActivity(MainActivity.class).setup();
	}

	// adds a camera photo as the media scanner does: the store names the file, which then gets the photo's bytes
	public static File scan(Application application, File photo) throws IOException {
		ContentValues values = new ContentValues();
		values.put(MediaStore.Images.Media.DISPLAY_NAME, photo.getName());
		values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
		values.put(MediaStore.Images.Media.RELATIVE_PATH, "DCIM/Camera/");
		values.put(MediaStore.Images.Media.DATE_TAKEN, photo.lastModified());
		Uri uri = application.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
		String path;
		try (Cursor cursor = application.getContentResolver().query(uri, new String[] {MediaStore.Images.Media.DATA}, null, null, null)) {
			cursor.moveToFirst();
			path = cursor.getString(0);
		}
		File file = new File(path);
		file.getParentFile().mkdirs();
		Files.copy(photo.toPath(), file.toPath());
		file.setLastModified(photo.lastModified());
		values.clear();
		values.put(MediaStore.Images.Media.BUCKET_ID, CameraPhotoList.hashPath(file.getParent()));
		application.getContentResolver().update(uri, values, null, null);
		return file;
	}
}
