/*
 * Runs when the app process starts: it stores itself in a static field, configures the global
 * ImageLoader, and copies the ffmpeg binary and each bundled sample video from raw resources into
 * the cache directory. Both installers skip the copy when the final file already exists, write new
 * copies to a name ending in .part that is renamed only after a successful copy, and then mark the
 * final path executable on every start.
 */
package com.lorvibex.ghostoverlay;

import android.app.Application;
import android.util.Log;

import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.lorvibex.ghostoverlay.ffmpeg.GhostAssets;
import com.lorvibex.ghostoverlay.ffmpeg.MediaUtils;

import java.io.File;
import java.io.IOException;

public class ApplicationController extends Application {

    /**
     * A singleton instance of the application class
     */
    private static ApplicationController instance = null;


    public static final String TAG = ApplicationController.class
            .getSimpleName();

    @Override
    public void onCreate() {
        super.onCreate();

        // initialize the singleton
        instance = this;

        // build and apply the library's global configuration
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getApplicationContext())
                .threadPoolSize(3)
                .threadPriority(3).memoryCacheSize(1500000)
                        .denyCacheImageMultipleSizesInMemory()
                .diskCacheFileNameGenerator(new Md5FileNameGenerator())
                .build();
        // The configuration allows three loader threads, caps the memory cache at 1500000, keeps a
        // single cached size of each image in memory and names disk cache files by an MD5 hash;
        // init has to run before the ImageLoader displays anything.
        ImageLoader.getInstance().init(config);

        //copy ffmpeg
        installFfmpeg();
        //copy sample Videos
        for (int i = 0; i < GhostAssets.rawIds.length; i++) {
            // GhostAssets.rawIds and GhostAssets.names must be index-aligned: resource i is saved
            // as names[i] plus .mp4, so a name of ghost1 becomes ghost1.mp4 in the cache
            // directory.
            installSampleVideo(GhostAssets.rawIds[i], GhostAssets.names[i]+".mp4");
        }

    }


    public void installFfmpeg() {

        File file = new File(getCacheDir(), "ffmpeg");
        Log.d("KM","ffmpeg install path: " + file.toString());

        // An existing file counts as complete, so the copy runs once per cache lifetime; after the
        // cache is cleared, the next start copies again.
        if (!file.exists()) {
            // Written under another name first, so a copy that fails or is cut off never stands as
            // the installed file, and the next start copies again.
            File part = new File(getCacheDir(), "ffmpeg.part");
            try {
                part.createNewFile();
                Log.v("KM", "Created FFMPEG File. Need to write to it");
            } catch (IOException e) {
                Log.e("KM", "Failed to create new file!",e);
            }

            if (MediaUtils.copyRawResourceToFile(this, R.raw.ffmpeg, part))
                part.renameTo(file);


        } else {
            Log.d("KM", "It was already installed");
        }
        // This runs whether or not the copy succeeded; if the rename never happened, the file is
        // absent and the call changes nothing.
        file.setExecutable(true);

        Log.d("KM", String.valueOf(file.canExecute()));

    }

    public void installSampleVideo(int res, String filename) {

        File file = new File(getCacheDir(), filename);
        Log.d("KM","sampleFile install path: " + file.toString());

        if (!file.exists()) {
            File part = new File(getCacheDir(), filename + ".part");
            try {
                part.createNewFile();
                Log.v("KM", "Created sampleFile File. Need to write to it");
            } catch (IOException e) {
                Log.e("KM", "Failed to create new file!",e);
            }

            if (MediaUtils.copyRawResourceToFile(this, res, part))
                part.renameTo(file);


        } else {
            Log.d("KM", "It was already installed");
        }
        file.setExecutable(true);

        Log.d("KM", String.valueOf(file.canExecute()));

    }

}
