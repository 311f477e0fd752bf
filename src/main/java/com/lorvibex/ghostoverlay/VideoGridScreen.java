/*
 * Shows a grid of the .mp4 files in a folder under the public Pictures directory, newest first,
 * and opens ShareActivity with the path of the tapped file. The list is rebuilt on every onResume,
 * so a video deleted in ShareActivity is gone on return. loadVideoNames clears and refills one
 * shared list, and the adapter holds that same list, so clearing it also clears the grid. When no
 * file qualifies, an empty-state message is shown instead.
 */
package com.lorvibex.ghostoverlay;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import com.dexati.adclient.AdClient;
import com.lorvibex.ghostoverlay.ffmpeg.MediaUtils;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

public class VideoGridScreen extends AppCompatActivity implements AdapterView.OnItemClickListener {
    VideoListAdapter adapter;
    ArrayList<String> videoNames;
    GridView gridView;
    /**
     * The accepted files from the last scan, sorted and then reduced to names.
     */
    File[] videoFiles;

    /**
     * One list reused by every scan, so it and the adapter's data are the same object.
     */
    ArrayList<String> loadedVideoNames = new ArrayList<String>();
    TextView emptyMessage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_grid);

        android.support.v7.widget.Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitleTextColor(ContextCompat.getColor(this, R.color.white));
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        gridView = findViewById(R.id.gridview_books);
        emptyMessage = findViewById(R.id.textViewNoVideoMSG);

        if (AdClient.shouldShowAd(getApplication())) AdClient.showAd();
    }

    @Override
    protected void onResume() {

        // Rescans on each return to the screen, picking up new recordings and deletions.
        refreshVideoList();

        super.onResume();
    }

    private void refreshVideoList() {

        videoNames = loadVideoNames();

        if (videoNames != null && videoNames.size() > 0) {

            emptyMessage.setVisibility(View.GONE);

            // The adapter is created on the first non-empty scan. Later scans pass it the list and
            // notify it to redraw.
            if (adapter ==  null) {
                adapter = new VideoListAdapter(this, videoNames);
                gridView.setAdapter(adapter);
            } else {
                adapter.setFilenames(videoNames);
                adapter.notifyDataSetChanged();
            }
            gridView.setOnItemClickListener(this);

        } else {

            emptyMessage.setVisibility(View.VISIBLE);
            // The adapter holds the same, now empty, list: its rows go too.
            if (adapter != null)
                adapter.notifyDataSetChanged();

        }
    }


    @Override
    public void onBackPressed() {
        if (AdClient.shouldShowAd(getApplication())) AdClient.showAd();
        super.onBackPressed();
    }

    public ArrayList<String> loadVideoNames(){
        // Clearing first stops a rescan from appending duplicates of the previous result.
        loadedVideoNames.clear();

        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + "/GhostOverVideo");
        // If the folder does not exist, the returned list stays empty and the empty message
        // appears.
        if (dir.isDirectory())
        {
            // only .mp4 files of at least 15 seconds
            videoFiles = dir.listFiles(new FileFilter() {

                @Override
                public boolean accept(File file) {
                    if (file.getAbsolutePath().endsWith(".mp4")) {
                        if(MediaUtils.getVideoDuration(file.getAbsolutePath()) >= 15) {
                            return true;
                        }
                    }
                    return false;
                }


            });

            // newest first
            Arrays.sort(videoFiles, new Comparator()
            {
                @Override
                public int compare(Object o1, Object o2)
                {

                    return compareLastModified((File)o1, (File)o2);
                }

                public int compareLastModified(File f1, File f2) {

                    // Compares f2 against f1, giving descending order. Example: f1 modified at
                    // 2000 and f2 at 5000 gives a positive result, so f1 sorts after f2.
                    return Long.valueOf(f2.lastModified()).compareTo(f1.lastModified());
                }


            });


            // Only names are kept; onItemClick rebuilds the full path from the same folder.
            for( File f : videoFiles) {
                loadedVideoNames.add(f.getName());
            }

        }


        return loadedVideoNames;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {
        // The grid position indexes videoNames, the list the adapter shows.
        String videoName = videoNames.get(position);

        Uri uri = Uri.parse(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + "/GhostOverVideo/" + videoName);

        Intent intent = new Intent(this, ShareActivity.class);
        intent.putExtra("videoPath",uri.toString());
        startActivity(intent);
    }
}
