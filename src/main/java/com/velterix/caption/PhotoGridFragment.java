/*
 * Shows a grid of photo thumbnails and hands the chosen photo to the host activity. onCreateView()
 * inflates the layout, gets the photo files from a CameraPhotoList and binds them to the grid
 * through PhotoAdapter, whose rows are decoded by loadThumbnail(). A click looks up the File at
 * the clicked position in the same list and passes its file Uri to the activity as a
 * PhotoSelectedListener.
 */
package com.velterix.caption;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Debug;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class PhotoGridFragment extends Fragment implements
        GridView.OnItemClickListener {
    /**
     * Callback the host activity implements to receive the file Uri of a tapped photo.
     */
    public interface PhotoSelectedListener {
        void onPhotoSelected(Uri selectedUri);
    }

    /**
     * Set in onCreateView(); the adapter and onItemClick() share this list, so grid positions map
     * to the same files.
     */
    private ArrayList<File> photoFiles;

    /**
     * Decodes the file twice, first only its bounds and then at a power-of-two subsample that
     * brings the longer side to 100 pixels or less. Throws IOException if the file cannot be
     * opened.
     */
    private Bitmap loadThumbnail(File file) throws IOException {
        Bitmap b;
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        FileInputStream fis = new FileInputStream(file);
        BitmapFactory.decodeStream(fis, null, o);
        fis.close();

        int scale = 1;
        int IMAGE_MAX_SIZE = 100;
        // Images of 100 pixels or less on both sides decode at full size with scale 1.
        if (o.outHeight > IMAGE_MAX_SIZE || o.outWidth > IMAGE_MAX_SIZE) {
            // The exponent is the number of halvings needed: for a 1600-pixel side,
            // log(100/1600)/log(0.5) is 4, so scale is 16 and the thumbnail is 100 pixels; for
            // 1000 pixels it is about 3.32, rounded up to 4, giving about 62.
            scale = (int) Math.pow(
                    2,
                    (int) Math.ceil(Math.log(IMAGE_MAX_SIZE / (double) Math.max(o.outHeight, o.outWidth)) / Math.log(0.5)));
        }

        BitmapFactory.Options o2 = new BitmapFactory.Options();
        o2.inSampleSize = scale;
        fis = new FileInputStream(file);
        b = BitmapFactory.decodeStream(fis, null, o2);
        fis.close();
        return b;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                  Bundle savedInstanceState) {
        // Waits only when a debugger is already attached, so it never blocks without one.
        if (Debug.isDebuggerConnected())
            Debug.waitForDebugger();
        View view = inflater.inflate(
                R.layout.photo_array_fragment, container, false);
        CameraPhotoList photoList = new CameraPhotoList(getActivity(), true);
        photoFiles = photoList.getFiles();
        GridView grid = (GridView) view.findViewById(R.id.photo_grid);
        if (grid != null) {
            grid.setAdapter(new PhotoAdapter(getActivity(), photoFiles));
            grid.setOnItemClickListener(this);
        }
        return view;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {
        Toast.makeText(getActivity(), position + "#Selected",
                Toast.LENGTH_SHORT).show();
        File file = photoFiles.get(position);
        PhotoSelectedListener listener;
        try {
            // Whatever getActivity() returns must implement PhotoSelectedListener. Otherwise every click
            // throws a RuntimeException.
            listener = (PhotoSelectedListener) getActivity();
        } catch (ClassCastException e) {
            throw new RuntimeException(getActivity().getClass()
                    .getSimpleName()
                    + " must implement the  listener PhotoSelectedListener to use this fragment", e);
        }
        listener.onPhotoSelected(Uri.fromFile(file));
    }

    public class PhotoAdapter extends BaseAdapter {
        private Context context;
        private List<File> photos;

        public PhotoAdapter(Context c, List<File> p) {
            context = c;
            photos = p;
        }

        @Override
        public int getCount() {
            return photos.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new row is inflated only when no convertView is passed in; either way the row is
            // bound to the photo at this position.
            View v = convertView;
            File file = photos.get(position);
            if (v == null) {
                LayoutInflater vi = (LayoutInflater) context
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(R.layout.photo_array_item, null);
            }
            TextView text = (TextView) v
                    .findViewById(R.id.photo_item_caption);
            ImageView img = (ImageView) v
                    .findViewById(R.id.photo_item_image);
            img.setScaleType(ImageView.ScaleType.CENTER_CROP);
            // The thumbnail is decoded on the calling thread each time a row is bound; any failure
            // leaves the image empty instead of failing the row.
            try {
                img.setImageBitmap(loadThumbnail(file));
            } catch (Exception e) {
                img.setImageBitmap(null);
            }
            // The caption view is cleared on every bind, so a reused row never keeps earlier text.
            text.setText("");
            return v;
        }
    }
}
