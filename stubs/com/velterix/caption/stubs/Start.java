// The start of the app under Robolectric: `mvn -q test -Dtest=Start -Dphotos=FOLDER` starts the app on
// the JPEG photos of FOLDER (Phone) and prints what the caption screen shows.
package com.velterix.caption.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.widget.TextView;

import com.velterix.caption.CameraPhotoList;
import com.velterix.caption.MainActivity;
import com.velterix.caption.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class Start {
	@Test
	public void run() throws Exception {
		MainActivity activity = Phone.start(new File(System.getProperty("photos", "."))).get();
		shadowOf(Looper.getMainLooper()).idle();
		ViewPager pager = activity.findViewById(R.id.picture);
		System.out.println("photos: " + new CameraPhotoList(activity, true).size());
		System.out.println("photo shown: " + (pager.getCurrentItem() + 1));
		System.out.println("caption: " + ((TextView) activity.findViewById(R.id.caption)).getText());
	}
}
