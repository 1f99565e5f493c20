package com.velterix.caption;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.EditText;

import com.velterix.caption.stubs.Phone;

import org.apache.commons.imaging.formats.jpeg.iptc.IptcRecord;
import org.apache.commons.imaging.formats.jpeg.iptc.IptcTypes;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

public class CaptionScreenTest extends RunningApp {

	private String shownCaption() {
		return text(R.id.caption);
	}

	private void editCaption(String text) {
		activity.findViewById(R.id.caption).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView()).setText(text);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	private Intent sharedIntent() {
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent intent = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, intent.getAction());
		return intent;
	}

	@Test
	public void swipingLoadsTheCaptionOfTheNewPage() {
		pager().setCurrentItem(1);
		idle();
		assertEquals(activity.getString(R.string.noCaption), shownCaption());
		pager().setCurrentItem(0);
		idle();
		assertEquals("Harbour at dawn", shownCaption());
	}

	@Test
	public void editWritesTheCaptionIntoThePhotoCutTo10CharactersWhileUnpaid() {
		editCaption("Boats in the harbour");
		assertEquals("Boats in t", shownCaption());
		assertEquals("Boats in t", new JpegAudioAttachment(shownPhoto().getPath()).getCaption());
		assertEquals(activity.getString(R.string.enter_caption_restricted_text),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void editFromTheMenuReplacesTheCaptionAndDeleteClearsIt() {
		shadowOf(activity).clickMenuItem(R.id.menu_edit_caption);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Harbour at dawn", ((EditText) shadowOf(dialog).getView()).getText().toString());
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		assertEquals(activity.getString(R.string.noCaption), shownCaption());
		assertEquals(null, new JpegAudioAttachment(shownPhoto().getPath()).getCaption());
	}

	@Test
	public void copyPutsTheCaptionOnTheClipboard() {
		shadowOf(activity).clickMenuItem(R.id.menu_copy);
		ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("Harbour at dawn", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
	}

	@Test
	public void shareSendsThePhotoWithItsCaptionOrTheSentFromText() {
		shadowOf(activity).clickMenuItem(R.id.menu_share);
		Intent intent = sharedIntent();
		assertEquals("Harbour at dawn", intent.getStringExtra(Intent.EXTRA_TEXT));
		assertEquals(Uri.fromFile(shownPhoto()), intent.getParcelableExtra(Intent.EXTRA_STREAM));
		pager().setCurrentItem(1);
		shadowOf(activity).clickMenuItem(R.id.menu_share);
		assertEquals(activity.getString(R.string.image_file_sent_from) + " " + activity.getString(R.string.app_name),
				sharedIntent().getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void deleteRemovesFileAndMediaStoreRowAndShowsTheNextPhoto() {
		File photo = shownPhoto();
		shadowOf(activity).clickMenuItem(R.id.menu_deleteFile);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertFalse(photo.exists());
		try (Cursor cursor = activity.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				null, MediaStore.Images.Media.DATA + "=?", new String[] {photo.getPath()}, null)) {
			assertEquals(0, cursor.getCount());
		}
		assertEquals(1, pager().getAdapter().getCount());
		assertEquals(activity.getString(R.string.noCaption), shownCaption());
		shadowOf(activity).clickMenuItem(R.id.menu_refresh);
		assertEquals(1, pager().getAdapter().getCount());
	}

	@Test
	public void refreshShowsANewCameraPhoto() throws Exception {
		File photo = CameraPhotos.write(folder.newFolder(), "IMG_3.jpg", 3000000L, CameraPhotos.caption("New"));
		Phone.scan(activity.getApplication(), photo);
		shadowOf(activity).clickMenuItem(R.id.menu_refresh);
		idle();
		assertEquals(3, pager().getAdapter().getCount());
		assertEquals("New", shownCaption());
	}

	@Test
	public void captionRoundTripKeepsTheOtherIptcRecords() throws Exception {
		File photo = CameraPhotos.write(folder.newFolder(), "IMG_4.jpg", 1000L,
				new IptcRecord(IptcTypes.BYLINE, "Ann"), CameraPhotos.caption("Old"));
		JpegAudioAttachment attachment = new JpegAudioAttachment(photo.getPath());
		assertTrue(attachment.setCaption("First"));
		assertTrue(attachment.setCaption("Second"));
		JpegAudioAttachment reread = new JpegAudioAttachment(photo.getPath());
		assertEquals("Second", reread.getCaption());
		int captions = 0, bylines = 0;
		for (IptcRecord record : ((org.apache.commons.imaging.formats.jpeg.JpegImageMetadata)
				org.apache.commons.imaging.Imaging.getMetadata(photo)).getPhotoshop().photoshopApp13Data.getRecords()) {
			captions += record.iptcType == IptcTypes.CAPTION_ABSTRACT ? 1 : 0;
			bylines += record.iptcType == IptcTypes.BYLINE && record.getValue().equals("Ann") ? 1 : 0;
		}
		assertEquals(1, captions);
		assertEquals(1, bylines);
	}
}
