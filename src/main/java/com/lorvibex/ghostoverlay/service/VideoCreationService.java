/*
 * Runs one overlay-video job per start command and reports its progress through the status bar.
 * Start extras become fields, and those fields are handed to
 * OverlayVideoMaker.generateOverlayVideo with this service as the listener. FFmpegAsyncTask then
 * calls back into onProgress, onComplete or onError. The processing, progress and share
 * notifications all share id 711, so each replaces the one before it. RecordingStatus is set
 * running only once a task exists, and it is cleared on error, on completion and in onDestroy. The
 * recorded input file is deleted after success and again when the service is destroyed.
 */
package com.lorvibex.ghostoverlay.service;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.provider.MediaStore;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.util.Log;

import com.lorvibex.ghostoverlay.MainActivity;
import com.lorvibex.ghostoverlay.R;
import com.lorvibex.ghostoverlay.ShareActivity;
import com.lorvibex.ghostoverlay.ffmpeg.FFmpegAsyncTask;
import com.lorvibex.ghostoverlay.ffmpeg.FileUtils;
import com.lorvibex.ghostoverlay.ffmpeg.GhostAssets;
import com.lorvibex.ghostoverlay.ffmpeg.OverlayVideoMaker;
import com.lorvibex.ghostoverlay.ffmpeg.RecordingStatus;

import java.io.File;

public class VideoCreationService extends Service implements FFmpegAsyncTask.OnFFmpegCompleteListener {
    /**
     * Parameters of the latest job, copied from the start intent; each start command with a
     * non-null intent overwrites them.
     */
    private String userVideoPath;
    private String overlayVideoPath;
    private RectF overlayPosition;
    private RectF srcSize;
    private float overlayRotation;
    /**
     * Task of the latest job, or null when generateOverlayVideo returned none; onDestroy cancels
     * it if it is still live.
     */
    private FFmpegAsyncTask processorTask;
    /**
     * Highest percentage shown so far; it is reset to 0 for each job, so the progress text only
     * moves forward.
     */
    private int lastProgress;
    private Point userVideoSize;
    private boolean overlayHasAudio;
    private int cameraId;
    private String chromaColor;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent starts no job and leaves the fields of any earlier job untouched.
        if (intent != null) {
            userVideoPath = intent.getStringExtra("user_video");
            overlayVideoPath = intent.getStringExtra("overlay_video");
            overlayPosition = intent.getParcelableExtra("overlay_position");
            srcSize = intent.getParcelableExtra("src_size");
            overlayRotation = intent.getFloatExtra("overlay_rotation", 0);
            lastProgress = 0;
            userVideoSize = intent.getParcelableExtra("user_video_size");
            overlayHasAudio = intent.getBooleanExtra("overlayHasAudio", false);
            // Camera id defaults to 1 when the extra is absent.
            cameraId =  intent.getIntExtra("camera_id",1);
            chromaColor =  intent.getStringExtra("chroma_color");
            // Without a chroma_color extra, the first entry of GhostAssets.colors is used.
            if (chromaColor == null)
                chromaColor = GhostAssets.colors[0];
            // Passing this as the listener routes the job's progress, completion and error
            // callbacks to the methods below.
            processorTask = OverlayVideoMaker.generateOverlayVideo(userVideoPath, overlayVideoPath,overlayPosition, srcSize, overlayRotation, userVideoSize, overlayHasAudio, this, chromaColor,cameraId);
            // A null task has already been reported to onError.
            if (processorTask != null) {
                showProcessingNotification();

                RecordingStatus.setRunning(this, true);
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onError() {
        // The job is over: a new recording may start, and the progress notification goes.
        RecordingStatus.setRunning(this, false);
        NotificationManagerCompat.from(this).cancel(711);
    }

    @Override
    public void onProgress(int progress) {
        Log.e("km","onFFmpegProgress "+progress);

        // Only new highs in 1..100 are shown: after 45, a report of 30 is dropped, and so are 0
        // and 101.
        if(progress>0 && progress<=100 && progress>lastProgress) {

            showProgressNotification(progress);
            lastProgress=progress;
        }

    }

    @Override
    public void onComplete(String videoPath) {
        RecordingStatus.setRunning(this, false);

        try {
            // The recorded input is deleted only after success. If this throws, the MediaStore
            // insert is skipped, but the share notification below still appears.
            FileUtils.deleteFile(userVideoPath);

            File file = new File(videoPath);


            ContentValues values = new ContentValues();
            // The row is keyed by the file path, with the file's modification time as its capture
            // time.
            values.put(MediaStore.Video.Media.DATA, file.getPath());
            values.put(MediaStore.Video.Media.DATE_TAKEN, file.lastModified());
            values.put(MediaStore.Video.Media.BUCKET_ID,"GhostOverVideo");

            getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
            // Signals the change on the output's file URI after the row is inserted.
            getContentResolver().notifyChange(Uri.parse("file://" + file.getPath()), null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Outside the try, so the user is offered the result even when the gallery steps failed.
        showShareNotification(videoPath);
    }

    private void showShareNotification(String videoPath) {
        Intent i = new Intent(this, ShareActivity.class);
        i.putExtra("videoPath", videoPath);
        // The shared id goes along with the path, so the activity receives the id of the
        // notification it was opened from.
        i.putExtra("notif_id", 711);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Request code 0 and FLAG_UPDATE_CURRENT reuse the existing PendingIntent for
        // ShareActivity and refresh its extras with this path.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);

        Notification notification = new NotificationCompat.Builder(this)
                .setSmallIcon(getNotificationIcon())
                .setContentTitle(getString(R.string.app_name))
                .setAutoCancel(true)
                .setOngoing(false)
                .setContentIntent(pendingIntent)
                .setContentText(getString(R.string.tap_to_view))
                .build();

        // The assignment replaces every flag the builder set with FLAG_AUTO_CANCEL alone.
        notification.flags = Notification.FLAG_AUTO_CANCEL;

        NotificationManagerCompat.from(this).notify(711, notification);
    }

    private void showProcessingNotification() {
        // A tap on the processing notice opens MainActivity.
        Intent i = new Intent(this, MainActivity.class);

        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);

        Notification notification = new NotificationCompat.Builder(this)
                .setSmallIcon(getNotificationIcon())
                .setContentTitle(getString(R.string.app_name))
                .setAutoCancel(true)
                .setOngoing(false)
                .setContentIntent(pendingIntent)
                .setContentText(getString(R.string.processing_video, FileUtils.getFileName(userVideoPath)))
                .build();

        notification.flags = Notification.FLAG_AUTO_CANCEL;
        NotificationManagerCompat.from(this).notify(711, notification);
    }

    private void showProgressNotification(int progress) {
        Intent i = new Intent();

        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // FLAG_CANCEL_CURRENT drops the previous PendingIntent and builds a new one on each
        // progress update.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, i, PendingIntent.FLAG_CANCEL_CURRENT);

        Notification notification = new NotificationCompat.Builder(this)
                .setSmallIcon(getNotificationIcon())
                .setContentTitle(getString(R.string.app_name))
                .setAutoCancel(false)
                .setOngoing(true)
                .setContentIntent(pendingIntent)
                .setContentText(getString(R.string.processing_video, FileUtils.getFileName(userVideoPath)))
                .setContentInfo(progress+" %")
                .build();

        notification.flags = Notification.FLAG_AUTO_CANCEL;
       NotificationManagerCompat.from(this).notify(711, notification);
    }

    private int getNotificationIcon() {
        // Lollipop and later get ic_video; earlier releases use the launcher icon.
        boolean useWhiteIcon = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP);
        return useWhiteIcon ? R.drawable.ic_video : R.drawable.ic_launcher;
    }

    @Override
    public void onDestroy() {
        RecordingStatus.setRunning(this, false);

        // Cancels with interruption allowed, unless the task is already cancelled.
        if (processorTask != null && !processorTask.isCancelled()) {
            processorTask.cancel(true);
        }

        try {
            // Runs even after onComplete has already deleted the input; any failure here is only
            // printed.
            FileUtils.deleteFile(userVideoPath);
        } catch (Exception e) {
            e.printStackTrace();
        }

        super.onDestroy();
    }
}
