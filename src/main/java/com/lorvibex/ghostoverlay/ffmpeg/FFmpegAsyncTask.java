/*
 * Runs an ffmpeg command line as a child process on a background thread and reports the outcome to
 * a listener. The caller constructs the task with a listener, calls setCommand and optionally
 * setOutputPath, and then calls execute. runCommand reads the process output line by line and
 * turns each time stamp into a percentage through FFmpegProgressParser and publishProgress. The
 * process exit code is reduced to 0 or 1, which onPostExecute passes to notifyResult on the main
 * thread.
 */
package com.lorvibex.ghostoverlay.ffmpeg;

import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class FFmpegAsyncTask extends AsyncTask {
    private static final String TAG = FFmpegAsyncTask.class.getSimpleName();

    /**
     * Callback for when the ffmpeg command has completed
     */
    public interface OnFFmpegCompleteListener {
        /**
         * All three callbacks run on the main thread, because they are called from onPostExecute
         * and onProgressUpdate.
         */
        void onComplete(String outputPath);
        void onError();
        void onProgress(int progress);
    }

    private String[] command;
    /**
     * onComplete receives this empty string if setOutputPath was never called.
     */
    private String outputPath = "";
    private OnFFmpegCompleteListener listener;

    /**
     * The cast requires execute to be given a String array; OverlayVideoMaker passes one built by
     * its varargs helper.
     */
    protected Object doInBackground(Object[] arr) {
        return runCommand((String[])arr);
    }

    protected void onPostExecute(Object arr) {
          // runCommand's Long result is unboxed here, and only 0 or 1 ever reaches the listener.
          notifyResult((Long)arr);
    }
    protected void onProgressUpdate(Object[] arr) {
        // The cast works because runCommand publishes an explicit Integer array.
        reportProgress((Integer[])arr);
    }

    public FFmpegAsyncTask(OnFFmpegCompleteListener listener) {
        this.listener = listener;
    }

    /**
     * Starts the process from the array given to setCommand, so setCommand must be called before
     * execute.
     */
    protected Long runCommand(String... commands) {
        long startms = System.currentTimeMillis();
        // This stays 1 if starting, reading or waiting throws, so those failures reach onError.
        long result = 1L;
        Process process = null;
        try {
            // ffmpeg writes its status lines to stderr; merging that into stdout lets one reader
            // both see progress and drain all output, so the child does not block on a full pipe.
            process = new ProcessBuilder().command(command)
                    .redirectErrorStream(true).start();
            BufferedReader r = new BufferedReader(new InputStreamReader(process.getInputStream()));

            String line;
            StringBuilder sb = new StringBuilder();
            while ((line = r.readLine()) != null) {

                Log.d(TAG, line);
                try {
                    // For example, time=00:00:07.50 parses to 7500 ms, and 7500/15000*100 gives 50
                    // percent.
                    long progress = FFmpegProgressParser.parseProgressTime(line);
                    Log.e("progress1", "progress : " + progress);
                    Log.e("progress1", "progress % : " + (int) ((progress / 15000f) * 100));
                    // progress is the encoded time in ms, out of a 15 second clip
                    publishProgress(new Integer[]{(int) ((progress / 15000f) * 100)});
                }
                catch (NumberFormatException e) {

                };
                sb.append(line + "\n");
            }
            // waitFor comes only after the output is fully read, which is when the process has
            // closed its end of the stream.
            r.close();
            // 0 only when ffmpeg exits with success; notifyResult maps 0 to onComplete and 1 to
            // onError.
            result = process.waitFor() == 0 ? 0L : 1L;

        } catch (IOException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        } finally {
            // Kills the child if reading failed or waiting was interrupted; after a normal exit
            // this has no effect.
            if (process != null)
                process.destroy();
        }
        long endms = System.currentTimeMillis();
        Log.e("km", ""+(((float)(endms-startms))/1000f)+" secs elapsed");

        return result;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    /**
     * Runs on the main thread with the result from runCommand.
     */
    protected void notifyResult(Long result) {
        if (result == 0L) {
            listener.onComplete(outputPath);
        }
        else if (result == 1L) {
            listener.onError();
        }
    }

    // setters
    public void setCommand(String[] command) {
        this.command = command;
    }
    public void setOutputPath(String outputPath) {
        this.outputPath = outputPath;
    }

    protected void reportProgress(Integer... progress) {
        // Forwards only the first value; runCommand always publishes a one-element array.
        listener.onProgress(progress[0]);
        super.onProgressUpdate(progress);
    }
}
