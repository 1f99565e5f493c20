package com.velterix.caption;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.widget.TextView;

import com.velterix.caption.stubs.Phone;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void opensOnTheNewestPhotoWithItsCaption() throws Exception {
		CameraPhotos.write(folder.getRoot(), "IMG_1.jpg", 1000000L);
		CameraPhotos.write(folder.getRoot(), "IMG_2.jpg", 2000000L, CameraPhotos.caption("Harbour at dawn"));
		MainActivity activity = Phone.start(folder.getRoot()).get();
		shadowOf(Looper.getMainLooper()).idle();
		ViewPager pager = activity.findViewById(R.id.picture);
		assertEquals(2, pager.getAdapter().getCount());
		assertEquals(0, pager.getCurrentItem());
		assertEquals("Harbour at dawn", ((TextView) activity.findViewById(R.id.caption)).getText().toString());
	}
}
