package com.velterix.caption;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.widget.TextView;

import com.velterix.caption.stubs.Phone;

import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;

/** The app started as the start starts it, on two camera photos: the newest has a caption. */
@RunWith(RobolectricTestRunner.class)
public abstract class RunningApp {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	protected ActivityController<MainActivity> controller;
	protected MainActivity activity;

	@Before
	public void start() throws Exception {
		CameraPhotos.write(folder.getRoot(), "IMG_1.jpg", 1000000L);
		CameraPhotos.write(folder.getRoot(), "IMG_2.jpg", 2000000L, CameraPhotos.caption("Harbour at dawn"));
		controller = Phone.start(folder.getRoot());
		activity = controller.get();
		idle();
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected ViewPager pager() {
		return activity.findViewById(R.id.picture);
	}

	protected File shownPhoto() {
		return new CameraPhotoList(activity, true).getFile(pager().getCurrentItem());
	}

	protected String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}
}
