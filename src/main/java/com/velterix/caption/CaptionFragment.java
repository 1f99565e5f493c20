/*
 * Shows a swipeable pager of camera photos. Each photo is a JPEG that can carry a caption and an
 * embedded audio clip, and the fragment lets the user edit, copy or share the caption, and play,
 * record, share or delete the audio. The retained photo list holds the current position. Each time
 * the page changes, loadImage rebuilds the JPEG attachment and, if the photo has audio, a
 * RecordEngine for it. That engine reports back through onStateChanged, which moves onto the UI
 * thread to refresh the bars, labels, buttons and options menu. onViewCreated must set the photo
 * list before any page is shown, and a URI passed to setImageUri waits until onResume to be added.
 */
package com.velterix.caption;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

@SuppressWarnings("unused")
public class CaptionFragment extends RetainedDataFragment<CameraPhotoList> implements SeekBar.OnSeekBarChangeListener, StateListener {

	private static String TAG = "g";

	/**
	 * The retained photo list shared with the pager adapter and page listener. It is assigned in
	 * onViewCreated, so most handlers check it for null first.
	 */
	private CameraPhotoList imageList;
	/**
	 * Caption and audio wrapper for the photo on screen. loadImage replaces it, and it is null
	 * when no photo file exists at the current position.
	 */
	private JpegAudioAttachment attachment = null;
	/**
	 * Playback or recording engine for the current photo. It is null when the photo has no audio
	 * and nothing is being recorded, and it is dropped whenever the page changes.
	 */
	private RecordEngine audioController;

	/**
	 * Purchase state that decides whether captions are limited in editCaption. When it is null,
	 * editing is unrestricted.
	 */
	private BillingHelper restrictions;

	/**
	 * Bar showing playback position on the 0..MAX_PROGRESS scale. It is set from the engine's
	 * position and read back when the user releases it.
	 */
	private SeekBar positionBar;
	/**
	 * Bar range 0..1000.
	 */
	private final int MAX_PROGRESS = 1000;

	/**
	 * A URI handed in before the list may exist. onResume consumes it and clears it.
	 */
	private Uri pendingUri = null;

	private boolean ready = false;

	@Override
	public void releaseRetained() {
	}

	/**
	 * Decodes the file at a power-of-two reduction so that its longer side is at most dstSize. It
	 * reads the file twice: a bounds-only pass to learn the size, then the real decode.
	 */
	private Bitmap decodeScaledBitmap(File file, int dstSize) throws IOException {

		BitmapFactory.Options options = new BitmapFactory.Options();
		// With inJustDecodeBounds set, only outWidth and outHeight are filled in and no pixels are
		// allocated. That is why the stream is reopened below for the real decode.
		options.inJustDecodeBounds = true;
		InputStream instream = new FileInputStream(file);
		BitmapFactory.decodeStream(instream, null, options);
		instream.close();

		int maxSide = Math.max(options.outHeight, options.outWidth);
		if (maxSide > dstSize) {
			// Computes how many halvings reach dstSize. For maxSide 3000 and dstSize 500 this is
			// log2(6), about 2.58; the ceiling gives 3, so the sample size is 8 and the longer
			// side becomes 375. For maxSide 1000 the sample size is 2, giving exactly 500.
			double factor = Math.log((double) dstSize / maxSide) / Math.log(.5); // to the nearest power of two
			double sampleSize = Math.pow(2, (int)Math.ceil(factor));
			options.inSampleSize = (int)sampleSize;
		} else {
			options.inSampleSize = 1;
		}
		// A fresh Options object is used so that the bounds-only flag from the first pass does not
		// carry over and suppress the pixel decode.
		BitmapFactory.Options scaledOptions = new BitmapFactory.Options();
		scaledOptions.inSampleSize = options.inSampleSize;
		instream = new FileInputStream(file);
		Bitmap bitmap = BitmapFactory.decodeStream(instream, null, scaledOptions);
		instream.close();

		return bitmap;
	}

	////////////////////////////////////////////////////////////////////////////////////////////////////

	private void showConfirmDialog(String prompt, DialogInterface.OnClickListener onClickListener) {
		new AlertDialog.Builder(getActivity()).setMessage(prompt).setPositiveButton(android.R.string.ok, onClickListener)
				.setNegativeButton(android.R.string.cancel, null).create().show();

	}

	/**
	 * Refreshes the time label and, if asked, the seek bar from the engine's current position.
	 * Nothing happens while recording, and without a track the label is cleared to an empty
	 * string.
	 */
	private void updatePlaybackPosition(boolean updatePlaybackBar) {
		TextView tv = (TextView)getActivity().findViewById(R.id.audioPositionText);
		if (tv == null) {
			return;
		}
		String positionStr = "";
		if (audioController != null && audioController.track != null) {

			if (audioController.isRecording()) {
				return;
			}
			long fullDuration = audioController.track.getLength();
			long position = audioController.track.getPosition();
			// Scales position onto the bar range 0..MAX_PROGRESS. For
			// position 2500 of 10000 the result is 250. The max guards against a zero-length
			// stream.
			long prog = (position * MAX_PROGRESS) / Math.max(fullDuration, 1);

			// seekToProgress passes false so the bar the user just set is not overwritten by the
			// rounded-back value.
			if (updatePlaybackBar) {
				positionBar.setProgress((int)prog);
			}

			// The label shows the track position converted by getDuration, not the raw position
			// value used for the bar.
			long value = audioController.track.getDuration(audioController.track.getPosition());
			positionStr = FormatUtil.formatTime(value);
		}

		tv.setText(positionStr);

	}

	/**
	 * Returns true only when read access to storage is already granted. Otherwise it starts an
	 * asynchronous request and returns false, so the caller must retry after the user answers.
	 */
	private boolean checkStoragePermission() {

		int permissionCheck = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE);
		if (permissionCheck != PackageManager.PERMISSION_GRANTED) {

			// When the platform says a rationale is due, the request is made only if the user
			// confirms the explanation dialog; cancelling requests nothing.
			if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE)) {

				// Show an explanation to the user *asynchronously* -- don't block
				// this thread waiting for the user's response! After the user
				// sees the explanation, try again to request the permission.

				showConfirmDialog(getString(R.string.permission_external_storage_explain),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialogInterface, int i) {
								requestPermissions(new String[]{ Manifest.permission.READ_EXTERNAL_STORAGE,
										Manifest.permission.WRITE_EXTERNAL_STORAGE }, 669);
							}
						});
				return false;
			} else {
				// No explanation needed, we can request the permission.

				ActivityCompat.requestPermissions(getActivity(), new String[]{ Manifest.permission.READ_EXTERNAL_STORAGE,
						Manifest.permission.WRITE_EXTERNAL_STORAGE }, 669);
				return false;
			}
		}
		return true;
	}

	private boolean hasAudioSession() {
		return audioController != null;
	}

	/**
	 * Decides whether the copy menu item is enabled. It compares the displayed text with the
	 * no-caption placeholder, so a caption whose text equals that placeholder also counts as
	 * empty.
	 */
	private boolean hasCaptionText() {
		TextView tv = (TextView)getActivity().findViewById(R.id.caption);
		if (tv == null || attachment == null) {
			return false;
		}
		if (tv.getText().toString().equals(getString(R.string.noCaption))) {
			return false;
		}
		return true;
	}

	private boolean isAudioPlaying() {
		return (audioController != null && audioController.isPlaying());
	}

	private boolean isRecording() {
		return (audioController != null && audioController.isRecording());
	}

	/**
	 * The inverse of the bar scaling in updatePlaybackPosition. Progress 250 on a track of length
	 * 10000 seeks to 2500.
	 */
	private void seekToProgress() {
		if (audioController == null) {
			return;
		}

		long prog = positionBar.getProgress();
		long posn = (prog * audioController.track.getLength()) / MAX_PROGRESS;

		audioController.seekTo(posn);

		updatePlaybackPosition(false);
		updateLevelBar();

	}

	/**
	 * Menu visibility depends on the same engine state as the buttons, so the menu is invalidated
	 * here to rebuild it through onCreateOptionsMenu.
	 */
	private void updateControls() {
		updateButtonVisibility();
		getActivity().supportInvalidateOptionsMenu();
	}

	/**
	 * Shows the controls that fit the engine state. The branches are checked in this order: no
	 * engine, playing, recording, idle with a track. An engine with no track that is neither
	 * playing nor recording matches no branch, so visibility stays as it was.
	 */
	private void updateButtonVisibility() {
		Activity a = getActivity();

		if (audioController == null) {
			View v = a.findViewById(R.id.playbackBar);
			v.setVisibility(View.GONE);
			v = a.findViewById(R.id.recordBar);
			v.setVisibility(View.GONE);
			v = a.findViewById(R.id.level);
			v.setVisibility(View.GONE);

		} else if (audioController != null && audioController.isPlaying()) {
			View v = a.findViewById(R.id.playbackBar);
			v.setVisibility(View.VISIBLE);
			v = a.findViewById(R.id.recordBar);
			v.setVisibility(View.GONE);
			v = a.findViewById(R.id.level);
			v.setVisibility(View.VISIBLE);
			// The stop and play buttons are switched only in the playing and idle branches. The
			// branches with no engine and with recording hide their parent bars instead.
			v = a.findViewById(R.id.stop);
			v.setVisibility(View.VISIBLE);
			v = a.findViewById(R.id.play);
			v.setVisibility(View.GONE);

		} else if (audioController != null && audioController.isRecording()) {
			View v = a.findViewById(R.id.playbackBar);
			v.setVisibility(View.GONE);
			v = a.findViewById(R.id.recordBar);
			v.setVisibility(View.VISIBLE);
			v = a.findViewById(R.id.level);
			v.setVisibility(View.VISIBLE);

		} else if (audioController != null && audioController.track != null) {
			View v = a.findViewById(R.id.playbackBar);
			v.setVisibility(View.VISIBLE);
			v = a.findViewById(R.id.recordBar);
			v.setVisibility(View.GONE);
			v = a.findViewById(R.id.level);
			v.setVisibility(View.GONE);
			v = a.findViewById(R.id.stop);
			v.setVisibility(View.GONE);
			v = a.findViewById(R.id.play);
			v.setVisibility(View.VISIBLE);
		}
	}

	private void updateLevelBar() {
		ProgressBar prg = (ProgressBar)getActivity().findViewById(R.id.level);
		if (prg == null) {
			return;
		}

		// With no engine or no track the level stays 0, which empties the meter.
		int level = 0;
		if (audioController != null && audioController.track != null) {
			level = audioController.getLevelPercent();
		}
		prg.setProgress(level);
	}

	/**
	 * Writes the recorded size and total duration to the record bar and copies the duration to the
	 * playback duration label. Without a track the size and record duration are blanked, but the
	 * playback duration label is left as it was.
	 */
	private void updateRecordInfo() {
		// recordSize, recordDuration
		Activity a = getActivity();
		TextView tv = (TextView)a.findViewById(R.id.recordSize);
		TextView td = (TextView)a.findViewById(R.id.recordDuration);
		TextView ta = (TextView)a.findViewById(R.id.audioDurationText);
		String sizeStr = "";
		String durationStr = "";
		if (audioController != null && audioController.track != null) {
			long size = audioController.track.getSize();
			sizeStr = FormatUtil.formatSize(size);

			// The -1 argument asks for the duration at the end of the track, following its inline
			// note.
			long value = audioController.track.getDuration(-1/*last*/);
			durationStr = FormatUtil.formatTime(value);

			td.setText(durationStr);
			ta.setText(durationStr);

		} else {
			td.setText(durationStr);

		}
		tv.setText(sizeStr);

	}

	/**
	 * Builds the attachment for the photo at playPosition, shows its caption, and opens its
	 * embedded audio if there is any. This method never clears audioController, so showImageAt and
	 * onPageSelected drop the old engine before calling it.
	 */
	private void loadImage(final int playPosition) {

		Activity a = getActivity();
		TextView tv = (TextView)a.findViewById(R.id.caption);

		File imageFile = imageList.getFile(playPosition);

		// Past the end of the list there is no photo. The caption and attachment are cleared, so
		// the menu disables the caption, share, delete and record items.
		if (imageFile == null) {
			tv.setText("");
			attachment = null;
			updateControls();
			return;
		}

		String fn = imageFile.getPath();

		Log.d(TAG, "DisplayImageInfo " + fn);

		try {

			attachment = new JpegAudioAttachment(fn);

			String text = null;
			if (attachment != null) {
				text = attachment.getCaption();
			}

			// caption title
			if (text == null || text.length() == 0) {
				tv.setText(getString(R.string.noCaption));

			} else {
				tv.setText(text);

			}

			// The embedded clip is written to the app cache directory so that the engine can open
			// it as an ordinary file path.
			if (attachment.hasEmbeddedAudio()) {
				File cacheDir = getActivity().getCacheDir();
				File temp = attachment.extractAudio(cacheDir);

				// The fragment registers itself as the engine's StateListener, so the engine's
				// state changes come back through onStateChanged.
				audioController = new RecordEngine(CaptionFragment.this);

				if (!audioController.openFile(temp.getAbsolutePath())) {
					Toast.makeText(getActivity(), getString(R.string.error_audio_open), Toast.LENGTH_LONG).show();
				}
			}

		} catch (Exception e) {
			// Any failure while reading the JPEG or its audio is shown as a toast of the exception
			// text. updateControls still runs afterwards.
			Toast.makeText(getActivity(), e.toString(), Toast.LENGTH_LONG).show();
		}

		updateControls();
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
			final Bundle savedInstanceState) {

		Log.d(TAG, "onCreateView");

		if (getActivity() == null) {
			Log.d(TAG, "activity null in onCreateView");
		}
		if (getActivity().getApplicationContext() == null) {
			Log.d(TAG, "application context null in onCreateView");
		}

		// The view is not attached here; the framework adds it to the container itself.
		View view = inflater.inflate(R.layout.caption_fragment, container, false/* attach to root */);

		ExtendedViewPager imageView = (ExtendedViewPager)view.findViewById(R.id.picture);
		if (imageView != null) {
			// Note: Adjacent pages to the left and right are created, but their views will be nulled out
			// until they are within view again.
			imageView.setOffscreenPageLimit(1); // current page plus 'n' either side
		}

		positionBar = (SeekBar)view.findViewById(R.id.position);
		if (positionBar != null) {
			// Fixes the bar's scale to MAX_PROGRESS, which both position conversions depend on.
			positionBar.setMax(MAX_PROGRESS);
			positionBar.setOnSeekBarChangeListener(this); // use this for callbacks
			positionBar.setProgress(0);
		}

		// Each on-screen button calls the same handler as its options-menu item, with a null view
		// argument.
		TextView tv = (TextView)view.findViewById(R.id.caption);
		tv.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				editCaption(null);

			}
		});

		ImageButton bt = (ImageButton)view.findViewById(R.id.stopRecord);
		bt.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				stopRecording(null);

			}
		});

		bt = (ImageButton)view.findViewById(R.id.play);
		bt.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				playAudio(null);

			}
		});

		bt = (ImageButton)view.findViewById(R.id.stop);
		bt.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				stopAudio(null);

			}
		});

		bt = (ImageButton)view.findViewById(R.id.deleteAudio);
		bt.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				deleteAudio(null);

			}
		});

		setHasOptionsMenu(true);

		return view;
	}

	/**
	 * Keeps its own copy of the URI, parsed from its string form. A null URI leaves any earlier
	 * pending URI in place.
	 */
	public void setImageUri(Uri uri) {

		if (uri == null) {
			return;
		}

		this.pendingUri = Uri.parse(uri.toString());
	}

	/**
	 * Runs again each time updateControls invalidates the menu, so every item's state is
	 * recomputed from the current engine and attachment.
	 */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

		inflater.inflate(R.menu.caption_fragment_menu, menu);
		super.onCreateOptionsMenu(menu, inflater);

		// Audio items appear only when an engine exists and is not recording. Play and stop then
		// show as opposites, depending on whether playback is running.
		boolean hasAudio = hasAudioSession();
		hasAudio = hasAudio && !isRecording();

		menu.setGroupVisible(R.id.menu_group_caption_audio, hasAudio);

		if (hasAudio) {
			MenuItem m = menu.findItem(R.id.menu_play_audio);
			m.setVisible(!isAudioPlaying());

			m = menu.findItem(R.id.menu_stop_audio);
			m.setVisible(isAudioPlaying());

		}

		MenuItem m = menu.findItem(R.id.menu_copy);
		m.setEnabled(hasCaptionText());

		m = menu.findItem(R.id.menu_record);
		m.setVisible(!isRecording() && !isAudioPlaying());

		m = menu.findItem(R.id.menu_stop_record);
		m.setVisible(isRecording());

		// Items that need a loaded photo are disabled without an attachment. An alpha of 130 also
		// dims their icons.
		boolean enabled = attachment != null;

		m = menu.findItem(R.id.menu_edit_caption);
		m.setEnabled(enabled);

		m = menu.findItem(R.id.menu_deleteFile);
		m.getIcon().setAlpha(enabled ? 255 : 130);
		m.setEnabled(enabled);

		m = menu.findItem(R.id.menu_share);
		m.setEnabled(enabled);
		m.getIcon().setAlpha(enabled ? 255 : 130);

		// This sets enabled state on the record item, whose visibility was already set above from
		// the recording and playback state.
		m = menu.findItem(R.id.menu_record);
		m.setEnabled(enabled);
		m.getIcon().setAlpha(enabled ? 255 : 130);

	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {

		super.onViewCreated(view, savedInstanceState);

		// The permission result is passed to a newly created list. A list kept from an earlier
		// view is reused as it is, together with its saved position.
		boolean hasPermission = checkStoragePermission();

		if (getRetained() == null) {
			setRetained(new CameraPhotoList(getActivity(), hasPermission));
		}

		imageList = getRetained();

		// Restores the photo the retained list was last on, for example after the view is rebuilt.
		showImageAt(imageList.getPosition()); // show current image

	}

	public void setRestrictions(BillingHelper restrictions) {
		this.restrictions = restrictions;

	}

	// //////////////////////////////////////////////////////////
	// StateListener
	// //////////////////////////////////////////////////////////
	@Override
	public void onStateChanged(final State state) {
		// Engine callbacks may arrive off the UI thread, so all view updates are posted to it.
		Activity a = getActivity();
		a.runOnUiThread(new Runnable() {
			public void run() {
				// PACKET_STATE refreshes the level meter. While recording it updates the size and
				// duration and stops there; during playback it falls through to move the position
				// bar.
				if (state == State.PACKET_STATE) {
					if (audioController == null) {
						return;
					}

					Log.d(TAG, "audioNotify");

					updateLevelBar();

					if (audioController.isRecording()) {
						updateRecordInfo();
						return;
					}
				} else if (state == State.BUTTON_STATE) {
					updateControls();

					updateLevelBar();
					return;
				} else if (state == State.FILE_STATE) {
					updateRecordInfo();
				} else {
					return;
				}
				updatePlaybackPosition(true);
			}
		});
	}

	// //////////////////////////////////////////////////////////
	// Options Menu Handling
	// //////////////////////////////////////////////////////////
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		// Returning true for a null item treats it as handled, so nothing else receives it.
		if (item == null) {
			return true;
		}

		switch (item.getItemId()) {
		case R.id.menu_refresh: {
			refresh(null);
			return true;
		}
		case R.id.menu_copy: {
			copyCaption(null);
			return true;
		}
		case R.id.menu_share: {
			shareImage(null);
			return true;
		}
		case R.id.menu_edit_caption: {
			editCaption(null);
			return true;
		}
		case R.id.menu_deleteFile: {
			deleteImage(null);
			return true;
		}
		case R.id.menu_play_audio: {
			playAudio(null);
			return true;
		}
		case R.id.menu_stop_audio: {
			stopAudio(null);
			return true;
		}
		case R.id.menu_delete_audio: {
			deleteAudio(null);
			return true;
		}
		case R.id.menu_record: {
			startRecording(null);
			return true;
		}
		case R.id.menu_stop_record: {
			stopRecording(null);
			return true;
		}
		case R.id.menu_share_audio: {
			shareAudio(null);
			return true;
		}
		default: {
			return false;
		}
		}
	}

	// //////////////////////////////////////////////////////////
	// Message Handlers
	// //////////////////////////////////////////////////////////

	/**
	 * Edit the image caption for the current image.
	 * 
	 * @param view
	 */
	public void editCaption(View view) {

		// Caption editing needs a loaded attachment.
		if (attachment == null) {
			return;
		}

		final EditText input = new EditText(getActivity());
		input.setText((attachment != null) ? attachment.getCaption() : "");

		int edit_resource = R.string.enter_caption_text;
		// Captions are unrestricted when no purchase helper has been set or when its local
		// purchase string contains the given marker. Otherwise the dialog shows the restricted
		// prompt and limits the length.
		boolean licensed = restrictions == null || restrictions.getLocalPurchase().contains("Ujx");
		final boolean restricted = !licensed;
		if (restricted) {
			edit_resource = R.string.enter_caption_restricted_text;
		}
		new AlertDialog.Builder(getActivity()).setTitle(R.string.edit_caption).setMessage(edit_resource).setView(input)
				.setCancelable(true).setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, final int whichButton) {
						String value = input.getText().toString();
						// In restricted mode only the first 10 characters are saved, so a
						// 14-character entry keeps its first 10.
						if (restricted && value.length() > 10) {
							try {
								value = value.substring(0, 10);

							} catch (Exception e) {
								// ignore
							}
						}

						if (attachment != null) {
							attachment.setCaption(value);

							// update caption
							Activity a = getActivity();
							TextView tv = (TextView)a.findViewById(R.id.caption);
							// The label is reloaded from the attachment, so it shows the caption
							// exactly as stored.
							tv.setText(attachment.getCaption());
						}
					}
				}).setNegativeButton(getString(R.string.delete), new DialogInterface.OnClickListener() {

					// The negative button is labelled delete. It clears the stored caption and
					// puts the placeholder back.
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (attachment != null) {
							attachment.clearCaption();

							// update caption
							Activity a = getActivity();
							TextView tv = (TextView)a.findViewById(R.id.caption);
							tv.setText(R.string.noCaption);
						}
					}
				}).setNeutralButton(getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, final int whichButton) {
						// nothing
					}
				}).show();
	}

	/**
	 * Send the image with caption via the intent dialog
	 * 
	 * @param view
	 */
	public void shareImage(View view) {
		// Sends the current JPEG with its caption as the message text. When there is no caption,
		// the "sent from" line plus the app name is used instead.
		if (imageList == null) {
			return;
		}

		String captionStr = null;
		if (attachment == null) {
			return;
		}

		try {
			captionStr = attachment.getCaption();
		} catch (Exception e) {
			// ignore
		}
		if (captionStr == null || captionStr.length() < 1) {
			captionStr = getString(R.string.image_file_sent_from) + " " + getString(R.string.app_name);

		}

		// send intent to share file
		Intent intent = new Intent(android.content.Intent.ACTION_SEND);
		intent.setType("image/jpeg");
		intent.putExtra(android.content.Intent.EXTRA_SUBJECT, getString(R.string.image_file_sent_from) + " "
				+ getString(R.string.app_name));
		intent.putExtra(android.content.Intent.EXTRA_TEXT, captionStr);

		// The file is looked up again by the list's position rather than taken from the
		// attachment.
		File imageFile = imageList.getFile(imageList.getPosition());

		if (imageFile == null) {
			return;
		}

		// A file URI is sent, so the receiving app reads the file directly from its path.
		Uri uri = Uri.fromFile(imageFile);
		intent.putExtra(android.content.Intent.EXTRA_STREAM, uri);

		startActivity(android.content.Intent.createChooser(intent, getString(R.string.menu_share)));

	}

	/**
	 * The same grant-or-request pattern as checkStoragePermission, applied to audio recording. It
	 * returns false whenever a request is still pending.
	 */
	public boolean checkAudioPermission() {
		int permissionCheck = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.RECORD_AUDIO);
		if (permissionCheck != PackageManager.PERMISSION_GRANTED) {

			if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.RECORD_AUDIO)) {

				showConfirmDialog(getString(R.string.permission_audio_explain), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialogInterface, int i) {
						requestPermissions(new String[]{ Manifest.permission.RECORD_AUDIO }, 668);
					}
				});
				return false;
			} else {
				ActivityCompat.requestPermissions(getActivity(), new String[]{ Manifest.permission.RECORD_AUDIO }, 668);
				return false;
			}
		}
		return true;
	}

	/**
	 * Shows the photo at position. Any existing engine is stopped and dropped first, so audio from
	 * the previous photo cannot keep running.
	 */
	public void showImageAt(int position) {

		if (audioController != null) {
			audioController.stopRecording();
			audioController = null;
		}
		Activity a = getActivity();
		ExtendedViewPager imageView = (ExtendedViewPager)a.findViewById(R.id.picture);
		if (imageView != null) {
			// A new adapter is set each time so that the pager re-reads the list size and rebuilds
			// its pages after the list changes, such as after a deletion.
			imageView.setAdapter(new ImagePagerAdapter());
			imageView.setOnPageChangeListener(new PageChangeListener());
			imageView.setCurrentItem(position);
		}

		// The list's position is stored before loadImage, and later handlers such as share and
		// record read the current photo from it.
		imageList.setPosition(position);
		loadImage(position);
	}

	/**
	 * Delete the currently active image.
	 * 
	 * @param view
	 */
	public void deleteImage(View view) {
		if (imageList == null) {
			return;
		}

		if (imageList.size() <= 0) {
			return;
		}

		new AlertDialog.Builder(getActivity()).setTitle(R.string.delete_image)
				.setMessage(R.string.delete_are_you_sure_)
				.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, final int whichButton) {
						// delete current file
						File imageFile = imageList.getFile(imageList.getPosition());
						if (imageFile == null) {
							return;
						}

						File file = new File(imageFile.getPath());
						if (file == null) {
							return;
						}

						// If the delete fails, a toast is shown and the list and media store are
						// left untouched.
						if (!file.delete()) {
							Toast.makeText(getActivity(), R.string.could_not_delete_, Toast.LENGTH_LONG).show();
							return;
						}

						ExtendedViewPager imageView = (ExtendedViewPager)getActivity().findViewById(R.id.picture);
						if (imageView != null) {
							int position = imageView.getCurrentItem();

							// delete media db contents
							File currentImageFile = imageList.getFile(position);
							if (currentImageFile == null) {
								return;
							}

							ContentResolver resolver = getActivity().getContentResolver();
							// Removes the image rows in the media store whose file path equals
							// this path, one row uri at a time.
							Cursor rows = resolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[]{ MediaStore.Images.Media._ID },
									MediaStore.Images.Media.DATA + "=?", new String[]{ currentImageFile.getPath() }, null);
							while (rows != null && rows.moveToNext()) {
								resolver.delete(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, rows.getLong(0)), null, null);
							}
							if (rows != null) {
								rows.close();
							}

							// remove current file item from list
							imageList.removeAt(position);

							// The next photo slides into the deleted index and is shown. If the
							// last photo was deleted, the view wraps to the first: deleting index
							// 4 of 5 leaves 4 items, so index 0 is shown.
							if (imageList.size() > position) {
								showImageAt(position);
							} else {
								showImageAt(0);
							}
						}
					}
				}).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, final int whichButton) {
						// Canceled.
					}
				}).show();
	}

	@Override
	public void onResume() {
		super.onResume();

		// if there is a pending uri, load it.
		if (this.pendingUri != null) {
			// addUri returns the new item's index, or a negative value if nothing was added. In
			// that case the current photo stays on screen.
			int pos = imageList.addUri(getActivity(), this.pendingUri);
			this.pendingUri = null;
			if (pos >= 0) {
				showImageAt(pos);
			}
		}
	}

	/**
	 * Copy the caption to the clipboard.
	 * 
	 * @param view
	 */
	public void copyCaption(View view) {
		if (attachment == null) {
			return;
		}

		ClipboardHelper clip = new ClipboardHelper();

		try {
			// capture the current caption so it can be shared
			TextView tv = (TextView)getActivity().findViewById(R.id.caption);
			if (tv != null) {
				String caption = tv.getText().toString();

				clip.copyText(getActivity().getApplicationContext(), caption);
			}
		} catch (Exception e) {
			Log.d(TAG, "error copying to clipboard");
		}
	}

	//
	// activity lifecycle
	//

	@Override
	public void onPause() {
		// Stopping here also embeds an unfinished recording into the photo before the fragment
		// leaves the foreground.
		stopAudio(null);

		super.onPause();
	}

	/**
	 * Delete an image's audio attachment.
	 * 
	 * @param view
	 */
	public void deleteAudio(View view) {
		// The engine and its working file are discarded straight away, before the user confirms.
		if (audioController != null) {
			audioController.stopRecording();

			audioController.discardFile();
			audioController = null;
		}

		// The embedded clip is removed from the JPEG only if the user presses OK. Cancelling
		// leaves it in the file, although the engine for it is already gone.
		if (attachment != null && attachment.hasEmbeddedAudio()) {
			new AlertDialog.Builder(getActivity()).setTitle(R.string.delete_audio)
					.setMessage(R.string.delete_audio_are_you_sure_)
					.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, final int whichButton) {
							// delete current file
							attachment.removeAudio();
						}
					}).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, final int whichButton) {
							// Canceled.
						}
					}).show();
		}

		updateControls();
	}

	/**
	 * Reloads the list with the current storage permission state and goes back to the first photo.
	 */
	public void refresh(View view) {
		imageList.load(getActivity(), checkStoragePermission());

		showImageAt(0);
	}

	public void shareAudio(View view) {
		if (audioController != null) {
			audioController.stopRecording();
		}

		if (imageList == null) {
			return;
		}

		if (attachment == null) {
			return;
		}

		if (attachment.hasEmbeddedAudio()) {
			// The clip is extracted to the public music directory so the receiving app can read it
			// through a file URI. mkdirs creates the directory if it is missing.
			File path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);
			path.mkdirs();

			File temp;
			try {
				temp = attachment.extractAudio(path);
			} catch (Exception e) {
				return;
			}

			if (temp == null) {
				return;
			}

			// send intent to share file
			Intent intent = new Intent(android.content.Intent.ACTION_SEND);
			// A wildcard MIME type is used for the audio stream.
			intent.setType("*/*");
			intent.putExtra(android.content.Intent.EXTRA_SUBJECT, getString(R.string.audio_file_sent_from) + " "
					+ getString(R.string.app_name));

			String captionStr = null;
			try {
				captionStr = attachment.getCaption();
			} catch (Exception e) {
				// ignore
			}

			if (captionStr == null || captionStr.length() < 1) {
				captionStr = getString(R.string.audio_file_sent_from) + " " + getString(R.string.app_name);
			}
			intent.putExtra(android.content.Intent.EXTRA_TEXT, captionStr);

			Uri uri = Uri.fromFile(temp);
			intent.putExtra(android.content.Intent.EXTRA_STREAM, uri);

			startActivity(android.content.Intent.createChooser(intent, getString(R.string.menu_share_audio)));
		}
	}

	/**
	 * Permissions are checked first, and each check may start an asynchronous request and return.
	 * The user must then start the recording again once access has been granted.
	 */
	public void startRecording(View view) {
		if (!checkStoragePermission()) {
			return;
		}

		if (!checkAudioPermission()) {
			return;
		}

		if (attachment == null) {
			return;
		}

		if (imageList == null) {
			return;
		}

		// A second start while already recording is ignored.
		if (audioController != null && audioController.isRecording()) {
			return;
		}

		// A new engine is created only when none exists; an existing engine is reused with its
		// current track. The recording goes to a temporary .wav file in the cache, named after the
		// photo.
		if (audioController == null) {
			File currentFile = imageList.getFile(imageList.getPosition());
			if (currentFile == null) {
				return;
			}

			File path = getActivity().getCacheDir();
			if (path == null) {
				return;
			}

			File temp;
			try {
				temp = File.createTempFile(currentFile.getName(), ".wav", path);
			} catch (Exception e) {
				return;
			}
			String fn = temp.getAbsolutePath();
			// The rate is 8000 samples per second, following its inline note.
			WaveFormat wf = new WaveFormat(17, 1, 8000L/*8k*/, 0L);
			WaveStream wav = new WaveStream(fn, wf);
			if (!wav.open()) {
				return;
			}

			audioController = new RecordEngine(CaptionFragment.this);
			// The engine records into the wave stream that was just opened. stopAudio later embeds
			// that same track into the JPEG.
			audioController.track = wav;
		}

		audioController.startRecording();
	}

	public void stopAudio(View view) {

		if (audioController != null) {
			// The state is read before stopping, because isRecording no longer reports the
			// recording once it has stopped.
			boolean wasRecording = audioController.isRecording();
			audioController.stopRecording();

			// The track is embedded into the photo only when a recording was stopped. Stopping
			// playback embeds nothing.
			if (wasRecording && attachment != null) {
				// attach the attachment
				attachment.embedAudio(audioController.track);

			}
		}
	}

	public void stopRecording(View view) {
		stopAudio(view);
	}

	public void playAudio(View view) {
		if (audioController != null) {
			audioController.startPlayback();
		}
	}

	@Override
	public void onProgressChanged(SeekBar view, int progress, boolean fromUser) {
		// Dragging does not seek; the seek happens once in onStopTrackingTouch.
		if (!fromUser) {
			return;
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {

	}

	@Override
	public void onStopTrackingTouch(SeekBar view) {
		int id = view.getId();

		// The seek is applied only for the position bar. SeekBars with other IDs are ignored.
		if (id == R.id.position) {
			seekToProgress();
		}
	}

	@Override
	public void onDestroyView() {
		// The purchase helper is dropped along with the view, so setRestrictions must be called
		// again before limits apply to a new view.
		if (restrictions != null) {
			restrictions = null;
		}
		super.onDestroyView();
	}

	/**
	 * Builds one scaled image view per photo in the list. The page count is read live from the
	 * list on each call.
	 */
	class ImagePagerAdapter extends PagerAdapter {

		final int imageCount = (imageList == null) ? 0 : imageList.size();

		/*
		 * (non-Javadoc)
		 * 
		 * @see android.support.v4.view.PagerAdapter#getCount()
		 */
		@Override
		public int getCount() {
			return imageList.size();
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see android.support.v4.view.PagerAdapter#instantiateItem(android.view. ViewGroup, int)
		 */
		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// Pages are sized from the fragment's view. Before layout that size is 0, and 500 is
			// used instead.
			Scrollable iv = new Scrollable(getActivity().getApplicationContext());

			try {
				// load and scale down the picture

				int h = getView().getHeight();
				int w = getView().getWidth();
				// load bigger of the two dimensions
				int dimension = Math.max(w, h);
				if (dimension == 0) {
					dimension = 500;
				}

				File imageFile = imageList.getFile(position);
				if (imageFile == null) {
					// When no file exists at this position, or decoding throws, the method returns
					// null without adding a view to the container.
					return null;
				}

				Bitmap scaled = decodeScaledBitmap(imageFile, dimension);
				iv.setImageBitmap(scaled);

			} catch (Exception e) {
				return null;
			}

			container.addView(iv, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

			return iv;
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see android.support.v4.view.PagerAdapter#destroyItem(android.view. ViewGroup, int, java.lang.Object)
		 */
		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			ViewPager pager = (ViewPager)container;
			View view = (View)object;

			// Removes the page view that instantiateItem added, since the pager passes back that
			// same view as the object.
			pager.removeView(view);
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see android.support.v4.view.PagerAdapter#isViewFromObject(android. view.View, java.lang.Object)
		 */
		@Override
		public boolean isViewFromObject(View view, Object object) {
			// The object returned by instantiateItem is the view itself, so identity is the match
			// test.
			return view == object;
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see android.support.v4.view.PagerAdapter#saveState()
		 */
		@Override
		public Parcelable saveState() {
			// null since instantiateItem doesn't track second argument.
			return null;

		}

	}

	/**
	 * Handles a swipe to another photo. It stops audio, which embeds any recording into the old
	 * photo, drops the engine, stores the new position, and loads the newly selected photo.
	 */
	private class PageChangeListener extends ViewPager.SimpleOnPageChangeListener {

		/*
		 * (non-Javadoc)
		 * 
		 * @see android.support.v4.view.ViewPager.SimpleOnPageChangeListener#onPageSelected(int)
		 */
		@Override
		public void onPageSelected(int position) {
			if (imageList == null) {
				return;
			}

			// With an empty list the swipe is ignored and any audio keeps its current state.
			if (imageList.size() <= 0) {
				return;
			}

			stopAudio(null);
			audioController = null;
			imageList.setPosition(position);

			loadImage(position);

			super.onPageSelected(position);
		}
	}
}
