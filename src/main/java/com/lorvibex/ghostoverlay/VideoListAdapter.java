/*
 * Lists saved videos from the Pictures/GhostOverVideo folder, one row per file name, with each row
 * showing the file's last-modified time and a video thumbnail. The caller supplies bare file names
 * through the constructor or setFilenames, and getView resolves each one against that folder. Each
 * call to getView starts a background task that gets the thumbnail from the static loadThumbnail.
 * That method tries MediaMetadataRetriever first and falls back to ThumbnailUtils. The ImageView
 * tag links a late result to the row that asked for it.
 */
package com.lorvibex.ghostoverlay;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.process.BitmapProcessor;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class VideoListAdapter extends BaseAdapter {


    Context context;
    private LayoutInflater inflater;
    private ArrayList<String> filenames;
    private DisplayImageOptions displayOptions;
    private ImageLoader imageLoader;

    public VideoListAdapter(Context context, ArrayList<String> rowItems) {
        this.context = context;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The adapter keeps the caller's list object rather than a copy, so changes the caller
        // makes to that list appear at the next redraw.
        this.filenames = rowItems;

        // display loader options
        this.imageLoader = ImageLoader.getInstance();

        // Every bitmap the shared loader decodes with these options is scaled to 200x200 without
        // filtering, so non-square images are stretched; the scaled result is cached in memory.
        displayOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(android.R.drawable.ic_menu_gallery)
                .showImageOnFail(android.R.drawable.ic_menu_gallery)
                .cacheInMemory(true)
                .postProcessor( new BitmapProcessor() {

                    @Override
                    public Bitmap process(Bitmap bitmap) {
                        return Bitmap.createScaledBitmap(bitmap, 200, 200, false);
                    }
                })
                .build();

    }

    /**
     * Only the reference is swapped; call notifyDataSetChanged afterwards so the list redraws with
     * the new count and rows.
     */
    public void setFilenames(ArrayList<String> filenames) {
        this.filenames = filenames;
    }

    @Override
    public int getCount() {
        return filenames.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return filenames.size();
    }

    public View getView(final int position, View convertView, ViewGroup parent) {


        // Inflate only when there is no recycled row. A reused view keeps the previous file's
        // text, image and tag until they are overwritten below. Inflating with a null parent drops
        // the root element's layout_* attributes.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.adapter_viewbook, null);
        }

        // show the file's last-modified date
        TextView filedateView = convertView.findViewById(R.id.textView_filename);
        Calendar gc = Calendar.getInstance();

        // Names are relative to Pictures/GhostOverVideo, the folder
        // OverlayVideoMaker.newOutputPath writes into; lastModified returns 0 when the file is
        // missing.
        File f = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + "/GhostOverVideo",filenames.get(position));
        long filedate = f.lastModified();
        gc.setTimeInMillis(filedate);
        Date d = gc.getTime();


        // The pattern gives the abbreviated month, the day, 12-hour time and an AM/PM marker in
        // the default locale; a new formatter is created for every row.
        SimpleDateFormat sdf = new SimpleDateFormat("MMM dd hh:mm aaa");
        String dateString = sdf.format(d);

        filedateView.setText(dateString);
        final ImageView iv = convertView.findViewById(R.id.imageView1);
        // Read here on the main thread, where the list is refilled; the row remembers which file
        // it now shows, so a late thumbnail for a recycled row is dropped.
        final String filename = filenames.get(position);
        iv.setTag(filename);

        // A new task runs on every bind, so scrolling back to a row decodes its thumbnail again.
        // Until the task finishes, a recycled view still shows the previous row's image.
        new AsyncTask<Void,Void,Bitmap>() {

            @Override
            protected Bitmap doInBackground(Void... params) {
                return loadThumbnail(params);
            }

            @Override
            protected void onPostExecute(Bitmap bitmap) {
                showThumbnail(bitmap);
                super.onPostExecute(bitmap);
            }

            protected Bitmap loadThumbnail(Void... v) {
                // Rebuilds the same folder path as the date lookup above, so both read the same
                // file.
                return VideoListAdapter.loadThumbnail(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)+"/GhostOverVideo/" + filename));
            }

            protected void showThumbnail(Bitmap bitmap) {
                if (filename.equals(iv.getTag()))
                    iv.setImageBitmap(bitmap);
            }
        }.execute();

        return convertView;
    }


    /**
     * Returns null when the file does not exist or when both extraction methods produce nothing.
     */
    public static Bitmap loadThumbnail(File inputFile) {
        Bitmap b = null;
        if (inputFile.exists()) {
            // The retriever path is used only above API level 8; older devices go straight to
            // ThumbnailUtils.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO) {
                try {
                    // try an alternate method
                    MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                    retriever.setDataSource(inputFile.getAbsolutePath());
                    String fheight = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
                    String fwidth = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
                    // The time is in microseconds, so this asks for the first sync frame at or
                    // after 20 seconds. If no frame comes back, b stays null and the fallback
                    // below runs.
                    b = retriever.getFrameAtTime(20000000, MediaMetadataRetriever.OPTION_NEXT_SYNC);
                    retriever.release();
                } catch (RuntimeException ex) {
                    Log.e("km", ex.getMessage() + " for " + inputFile.getAbsolutePath());
                } catch (Exception e) {
                    Log.e("km", e.getMessage() + " for " + inputFile.getAbsolutePath());
                }
                if (b == null) {
                    // Reached when the retriever threw or returned no frame; MICRO_KIND asks for
                    // the smallest thumbnail kind.
                    b = ThumbnailUtils.createVideoThumbnail(inputFile.getAbsolutePath(), MediaStore.Video.Thumbnails.MICRO_KIND);
                }
            } else if (b == null) {
                b = ThumbnailUtils.createVideoThumbnail(inputFile.getAbsolutePath(), MediaStore.Video.Thumbnails.MICRO_KIND);
            }

        }
        return b;
    }



}
