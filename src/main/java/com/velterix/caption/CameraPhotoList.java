/*
 * Builds a newest-first list of JPEG files from the media store. It looks in the camera folder's
 * bucket first and, when that yields nothing, in all external images. More images can be added by
 * content or file URI; a file already listed keeps its index. load rebuilds the list, and position
 * is only an index stored for callers.
 */
package com.velterix.caption;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.util.ArrayList;

public class CameraPhotoList {
	private final String [] dataColumns = {MediaStore.Images.Media.DATA};
	private final String bucketSelection = MediaStore.Images.Media.BUCKET_ID+" = ?";
	public static final String cameraDir = Environment.getExternalStorageDirectory ().toString () + "/DCIM/Camera";
	/**
	 * The lowercased path's String.hashCode as decimal text; load matches it against BUCKET_ID.
	 */
	public static final String cameraDirKey = hashPath (cameraDir);
	private final String [] bucketArgs = new String [] {cameraDirKey};
	private ArrayList <File> files;
	private final String sortOrder = MediaStore.Images.Media.DATE_TAKEN+" DESC", jpgExtension = ".jpg", jpegExtension = ".jpeg";
	private int position = 0;
	
	public CameraPhotoList (Context context, boolean useCamera) {
		load (context, useCamera);
	}
	
	public static String hashPath (String value) {
		String lowerCase = value.toLowerCase ();
		return String.valueOf (lowerCase.hashCode ());
	}
	
	public int getPosition () {
		return position;
	}
	
	/**
	 * Returns the image's index, adding it if new. Returns -1 when the scheme is neither content
	 * nor file, when the path cannot be resolved, or when the file does not exist.
	 */
	public int addUri (Context context, Uri uri) {
		if ("content".equals (uri.getScheme ())) {
			String [] columns = {MediaStore.Images.Media.DATA};
			ContentResolver resolver = context.getContentResolver ();
			Cursor cursor = resolver.query (uri, columns, null, null, sortOrder);
			String path = null;
			// A null cursor or an empty result throws here; the catch leaves path null, so the
			// method returns -1.
			try {
				cursor.moveToFirst ();
				path = cursor.getString (0);
			} catch (Exception e) {}
			if (cursor != null)
				cursor.close ();
			if (path == null)
				return -1;
			int index = indexOf (new File (path));
			if (index >= 0)
				return index;
			files.add (new File (path));
		} else if ("file".equals (uri.getScheme ())) {
			File file = new File (uri.getPath ());
			if (file == null)
				return -1;
			if (!file.exists() || !file.isFile ())
				return -1;
			int index = indexOf (file);
			if (index >= 0)
				return index;
			files.add (file);
		} else
			return -1;
		return files.size () - 1;
	}
	
	public int indexOf (File value) {
		for (int index = 0; index < files.size (); index++) {
			// Matches by abstract path name through File.compareTo.
			if (value.compareTo (files.get (index)) == 0)
				return index;
		}
		return -1;
	}
	
	public void setPosition (int value) {
		position = value;
	}
	
	public void load (Context context, boolean useCamera) {
		Cursor cursor;
		String jpgLower;
		files = null;
		if (!useCamera) {
			files = new ArrayList <>();
			return;
		}
		int size;
		// Fetches only the DATA column, newest photos first.
		cursor = context.getContentResolver ().query (MediaStore.Images.Media.EXTERNAL_CONTENT_URI, dataColumns, bucketSelection, bucketArgs, sortOrder);
		try {
			// A null cursor ends up in the catch and is treated like an empty result.
			size = cursor.getCount ();
		} catch (Exception e) {
			size = -1;
		}
		if (size < 1) { // retry with searching whole device
			if (cursor != null)
				cursor.close ();
			cursor = context.getContentResolver ().query (MediaStore.Images.Media.EXTERNAL_CONTENT_URI, dataColumns, null, null, sortOrder);
			try {
				size = cursor.getCount ();
			} catch (Exception e) {
				size = -1;
			}
			if (size <= 0) { // if it has nothing either, give up
				files = new ArrayList<>();
				if (cursor != null)
					cursor.close ();
				return;
			}
		}
		files = new ArrayList <> (size);
		if (cursor.moveToFirst ()) {
			int columnIndex = cursor.getColumnIndexOrThrow (MediaStore.Images.Media.DATA);
			do {
				String value = cursor.getString (columnIndex); // DATA is a full file path
				// Inside a do-while, continue jumps to the moveToNext condition, so rows with a
				// null path are skipped.
				if (value == null)
					continue;
				jpgLower = value.toLowerCase ();
				if (jpgLower.endsWith (jpgExtension) || jpgLower.endsWith (jpegExtension))
					files.add (new File (value));
			} while (cursor.moveToNext ());
		}
		cursor.close ();
	}
	
	public int size () {
		return files.size ();
	}
	
	public File getFile (int index) {
		// Returns null when the list is empty or the index is past the end.
		if (count () > 0 && index < count ())
			return files.get (index);
		return null;
	}
	
	public int count () {
		return files.size ();
	}
	
	public void removeAt (int index) {
		files.remove (index);
	}
	
	public ArrayList<File> getFiles () {
		return files;
	}
}
