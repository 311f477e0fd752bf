/*
 * Static media helpers. One copies a raw resource to a file and marks it executable by running the
 * chmod command. Others read a video's width and height, duration in milliseconds, and whether it
 * has audio, all through MediaMetadataRetriever.
 */
package com.lorvibex.ghostoverlay.ffmpeg;

import android.content.Context;
import android.graphics.Point;
import android.media.MediaMetadataRetriever;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class MediaUtils {

    /**
     * Copies a raw resource to outFile, then makes it executable. Does nothing if outFile cannot
     * be opened. Returns whether the whole resource was written.
     */
    public static boolean copyRawResourceToFile(Context context, int id, File outFile) {
        InputStream in = context.getResources().openRawResource(id);
        OutputStream os = openOutputStream(outFile);
        boolean copied = false;
        if (in != null && os != null) {
            copied = copyStream(in,os);
            try {
                in.close();
                os.close();
            } catch (IOException e) {
                Log.e("KM","Failed to close streams!",e);
                copied = false;
            }
            chmod(outFile,777);
        } else if (in != null) {
            try {
                in.close();
            } catch (IOException e) {
                Log.e("KM","Failed to close streams!",e);
            }
        }
        return copied;
    }


    public static OutputStream openOutputStream(File dstFile) {
        OutputStream out = null;
        try {
            out = new FileOutputStream(dstFile);
        } catch (FileNotFoundException e) {
            Log.e("KM","File not found attempting to stream file.",e);
        }
        return out;
    }

    /**
     * Copies in 1 KB chunks until read returns -1 at end of stream. It does not close either
     * stream; the caller must close them.
     */
    public static boolean copyStream(InputStream in, OutputStream out) {
        int read;
        try {
            byte[] buffer = new byte[1024];
            while ((read = in.read(buffer)) > 0) {
                out.write(buffer, 0, read);
            }
        } catch (IOException e) {
            Log.e("KM","Error writing stream.",e);
            return false;
        }
        return true;
    }

    public static void chmod(File path, int mode) {
        // The mode is written out as decimal digits, so 777 becomes the text 777, which chmod
        // reads as octal. exec splits the command on whitespace and does not wait for chmod to
        // finish.
        String cmd = "chmod" + ' ' + mode + ' '
                + path.getAbsolutePath();
        try {
            Runtime.getRuntime().exec(cmd);
        } catch (IOException e) {
            Log.e("KM","Error performing chmod",e);
        }
    }

    public static Point getVideoSize(String videoPath) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            FileInputStream inputStream = new FileInputStream(videoPath);
            // The retriever reads from the file descriptor, and the stream is closed once
            // setDataSource returns.
            retriever.setDataSource(inputStream.getFD());
            inputStream.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        String wStr = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);

        String hStr = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
        try {
            retriever.release(); // declared to throw IOException from API 29
        } catch (IOException e) {
            e.printStackTrace();
        }

        // If the width or height string is null, Integer.parseInt throws NumberFormatException to
        // the caller.
        int w = Integer.parseInt(wStr);
        int h = Integer.parseInt(hStr);
        return new Point(w, h);
    }

    /**
     * Duration in milliseconds; 0 if the file cannot be opened or setDataSource throws a
     * RuntimeException.
     */
    public static int getVideoDuration(String videoPath) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            FileInputStream inputStream = new FileInputStream(videoPath);
            retriever.setDataSource(inputStream.getFD());
            inputStream.close();
        } catch (RuntimeException e) {
            e.printStackTrace();
            return 0;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return 0;
        } catch (IOException e) {
            e.printStackTrace();
            return 0;
        }
        String sDuration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
        try {
            retriever.release(); // declared to throw IOException from API 29
        } catch (IOException e) {
            e.printStackTrace();
        }

        // For example, the string 15000 gives 15000 ms; a null string throws
        // NumberFormatException.
        int duration = Integer.parseInt(sDuration);

        return  duration;

    }

    public static boolean hasAudioTrack(String videoPath) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        // Unlike the other readers, this one passes the path directly, and an
        // IllegalArgumentException from a bad path is not caught.
        retriever.setDataSource(videoPath);

        String value = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO);
        try {
            retriever.release(); // declared to throw IOException from API 29
        } catch (IOException e) {
            e.printStackTrace();
        }

        // The has-audio key returns a value only when the file has an audio track, so a non-null
        // value means audio is present.
        return value != null;
    }

}
