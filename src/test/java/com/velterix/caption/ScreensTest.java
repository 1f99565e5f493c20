package com.velterix.caption;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ImageView;

import com.velterix.caption.colorpickerpreference.ColorPickerDialogFragment;

import org.junit.Test;

public class ScreensTest extends RunningApp {

	private Fragment screen() {
		return activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
	}

	private SettingsFragment openSettings() {
		shadowOf(activity).clickMenuItem(2);
		idle();
		return (SettingsFragment) screen();
	}

	@Test
	public void aTappedGridPhotoShowsOnTheCaptionScreen() {
		shadowOf(activity).clickMenuItem(1);
		idle();
		GridView grid = activity.findViewById(R.id.photo_grid);
		assertEquals(2, grid.getAdapter().getCount());
		View item = grid.getAdapter().getView(1, null, grid);
		assertNotNull(((ImageView) item.findViewById(R.id.photo_item_image)).getDrawable());
		grid.performItemClick(item, 1, 0);
		idle();
		assertTrue(screen() instanceof CaptionFragment);
		assertEquals(1, pager().getCurrentItem());
		assertEquals(activity.getString(R.string.noCaption), text(R.id.caption));
		pager().setCurrentItem(0);
		openSettings();
		activity.onBackPressed();
		idle();
		assertEquals(0, pager().getCurrentItem());
	}

	@Test
	public void aRecycledGridRowIsBoundToItsNewPhoto() {
		shadowOf(activity).clickMenuItem(1);
		idle();
		GridView grid = activity.findViewById(R.id.photo_grid);
		View row = grid.getAdapter().getView(0, null, grid);
		ImageView image = row.findViewById(R.id.photo_item_image);
		Drawable first = image.getDrawable();
		assertSame(row, grid.getAdapter().getView(1, row, grid));
		assertNotNull(image.getDrawable());
		assertNotSame(first, image.getDrawable());
	}

	@Test
	public void aChosenListEntryShowsInTheSummaryAndBackKeepsThePhoto() {
		pager().setCurrentItem(1);
		SettingsFragment settings = openSettings();
		ListPreference action = (ListPreference) settings.findPreference("new_photo_action");
		action.setValue("Edit caption");
		assertEquals("Action on a new photo: Edit caption", action.getSummary().toString());
		action.setSummary("Chosen action");
		action.setValue("Speak caption");
		assertEquals("Chosen action", action.getSummary().toString());
		activity.onBackPressed();
		idle();
		assertEquals(1, pager().getCurrentItem());
	}

	@Test
	public void aboutOpensTheAboutPageWhoseWebLinksOpenTheBrowser() {
		SettingsFragment settings = openSettings();
		settings.findPreference("placeholder").performClick();
		idle();
		assertTrue(screen() instanceof SettingsFragment);
		settings.findPreference("about").performClick();
		idle();
		WebView web = activity.findViewById(R.id.webAbout);
		assertEquals("file:///android_asset/about.html", shadowOf(web).getLastLoadedUrl());
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://example.org/"));
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("https://example.org/", intent.getDataString());
	}

	@Test
	public void theColourPreferenceStoresTheColourChosenInItsDialog() {
		SettingsFragment settings = openSettings();
		Preference color = settings.findPreference("caption_color");
		color.performClick();
		idle();
		DialogFragment picker = (DialogFragment) settings.getFragmentManager()
				.findFragmentByTag("android.support.v7.preference.PreferenceFragment.DIALOG");
		assertTrue(picker instanceof ColorPickerDialogFragment);
		((AlertDialog) picker.getDialog()).getListView().performItemClick(null, 2, 2);
		idle();
		assertEquals(0xFFF44336, PreferenceManager.getDefaultSharedPreferences(activity).getInt("caption_color", 0));
	}
}
