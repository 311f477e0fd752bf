package com.lorvibex.ghostoverlay.ffmpeg;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.RectF;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.IOException;

public class OverlayVideoMaker {

    /**
     * Creates Pictures/GhostOverVideo if needed and names the file GhostOverVideo<millis>.mp4, so
     * calls in different milliseconds never clash.
     */
    public static String newOutputPath() {
        File outdir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + "/GhostOverVideo/");

        if (!outdir.exists()) {
            outdir.mkdirs();
        }


            File file = new File(outdir, "GhostOverVideo" +  System.currentTimeMillis() + ".mp4");

        return file.getAbsolutePath();
    }


    /**
     *
     * @param videoSrcPath  is the input video
     * @param overlaySrcPath is the mp4 with ghost
     * @param bgRect        is position of the overlay on viewFinder. map this pos to output video dimensions.
     * @param androidView   bounds of the viewFinder
     * @param alpha    not used
     * @param outputSize    size of the input video
     * @param isUseBgAudio  mix the audio of both videos
     * @param context       must implement FFmpegAsyncTask.OnFFmpegCompleteListener
     * @param chromaColor   color to make transparent in the overlay
     * @param mirrorVidFlag 1 to mirror the input video horizontally
     * @return the started task, or null when the command could not be built
     */
    public static FFmpegAsyncTask generateOverlayVideo(final String videoSrcPath, String overlaySrcPath, RectF bgRect, RectF androidView, float alpha, Point outputSize, boolean isUseBgAudio, Context context , final String chromaColor, int mirrorVidFlag) {

        FFmpegAsyncTask task;
        float q = 1.0f;

        // If either side is over 1000, both are halved: 1920x1080 becomes 960x540, while 1000x1000
        // stays the same.
        if ((outputSize.x > 1000) || (outputSize.y > 1000)) { // hack to downsize 1080p to 540p.
            q = 0.5f;
        }

        int outputW = (int) (outputSize.x * q);
        int outputH = (int) (outputSize.y * q);

        RectF outputSpace = new RectF(0, 0,outputW, outputH);

        Log.e("km", "view ="+androidView.toString());
        Log.e("km", "pos before map ="+bgRect.toString());
        Matrix matrix = new Matrix();
        // CENTER keeps the aspect ratio and centers the view inside the output space. mapRect
        // changes the caller's bgRect in place.
        matrix.setRectToRect(androidView, outputSpace, Matrix.ScaleToFit.CENTER);
        matrix.mapRect(bgRect);

        FFmpegCommandBuilder commandBuilder = new FFmpegCommandBuilder(context);

        String[] commands = null;

        String outputPath = newOutputPath();

        try {
            commands = commandBuilder
                    .buildOverlayCommand(
                            videoSrcPath, overlaySrcPath,
                            outputPath,
                            outputW, outputH,
                            bgRect, alpha,
                            isUseBgAudio,
                            chromaColor, mirrorVidFlag);
        } catch (IOException e) {
            e.printStackTrace();
            // No command to run: the caller hears of the failure and gets no task.
            ((FFmpegAsyncTask.OnFFmpegCompleteListener) context).onError();
            return null;
        }

        StringBuilder sb = new StringBuilder();
        for (String s : commands) {
            sb.append(s + " ");
        }
        Log.e("slideCommand", "generateOverlayVideo: " + sb.toString());

        // The context must implement the listener, or IllegalArgumentException is thrown after the
        // output directory has been created.
        if (context instanceof FFmpegAsyncTask.OnFFmpegCompleteListener) {
            task = new FFmpegAsyncTask((FFmpegAsyncTask.OnFFmpegCompleteListener) context);
        } else {
            throw new IllegalArgumentException("calling class must implement FFmpegAsyncTask.OnFFmpegCompleteListener");
        }
        task.setCommand(commands);
        task.setOutputPath(outputPath);
        // The process runs the command array set above.
        task.execute(arr("sh"));
        return task;
    }

    private static String[] arr(String ...str) {
        return str;
    }
}
