package com.lorvibex.ghostoverlay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class YourVideosTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The folder the grid is expected to read. savedVideo writes every test video here.
     */
    private final File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "GhostOverVideo");

    @Before
    public void setUp() {
        Device.setUp();
        // Both read and write are granted, so the grid can list the videos and the share screen
        // can delete one.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    private File savedVideo(String name, long modified) {
        File video = Device.makeVideo(new File(folder, name), 320, 240, 1);
        // The modified time is set after the file is written, since writing sets it to the current
        // time. The grid orders and labels rows by this value.
        video.setLastModified(modified);
        return video;
    }

    /** An app that takes shared videos. */
    private void install(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        shadowOf(app.getPackageManager()).installPackage(info);
        ComponentName share = new ComponentName(packageName, packageName + ".Share");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(share);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        try {
            filter.addDataType("video/*");
        } catch (IntentFilter.MalformedMimeTypeException e) {
            throw new IllegalStateException(e);
        }
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(share, filter);
    }

    private ShareActivity openShare(File video) {
        return Robolectric.buildActivity(ShareActivity.class,
                new Intent(app, ShareActivity.class).putExtra("videoPath", video.getPath())).setup().get();
    }

    /**
     * Clicks one button of the newest dialog, then idles the main looper so the click's work is
     * done before the caller checks.
     */
    private static void answer(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void videosAreListedNewestFirstAndOneSharesToAnInstalledApp() throws Exception {
        // The two modified times are 1.0e11 ms apart, so the order is unambiguous. GhostOverVideo2
        // is the newer file and must come first.
        File older = savedVideo("GhostOverVideo1.mp4", 1_700_000_000_000L);
        File newer = savedVideo("GhostOverVideo2.mp4", 1_800_000_000_000L);
        VideoGridScreen grid = Robolectric.buildActivity(VideoGridScreen.class).setup().get();
        GridView list = grid.findViewById(R.id.gridview_books);
        // Waits until both rows exist and the second row's thumbnail is set.
        Device.waitFor(() -> list.getChildCount() == 2 && ((ImageView) list.getChildAt(1).findViewById(R.id.imageView1)).getDrawable() != null);
        assertEquals(View.GONE, grid.findViewById(R.id.textViewNoVideoMSG).getVisibility());
        String newest = ((TextView) list.getChildAt(0).findViewById(R.id.textView_filename)).getText().toString();
        // Rows are labelled by modified time in the form MMM dd hh:mm aaa, not by file name.
        assertEquals(new java.text.SimpleDateFormat("MMM dd hh:mm aaa").format(new java.util.Date(newer.lastModified())), newest);

        list.performItemClick(list.getChildAt(0), 0, 0);
        Intent open = shadowOf(grid).getNextStartedActivity();
        assertEquals(newer.getPath(), open.getStringExtra("videoPath"));

        install("com.whatsapp");
        // The intent the grid started is passed unchanged to ShareActivity, so the videoPath extra
        // is exactly what the grid sent.
        ShareActivity share = Robolectric.buildActivity(ShareActivity.class, open).setup().get();
        VideoView player = share.findViewById(R.id.video_view_morph);
        assertEquals(newer.getPath(), shadowOf(player).getVideoURIString());
        // This button shows only because install made com.whatsapp a receiver of video sends.
        assertEquals(View.VISIBLE, share.findViewById(R.id.lyt_whatsapp).getVisibility());
        share.findViewById(R.id.lyt_whatsapp).performClick();
        Intent sent = shadowOf(share).getNextStartedActivity();
        assertEquals("com.whatsapp", sent.getPackage());
        // The stream is a content URI under the app's fileProvider authority and videos path, not
        // a file path. The receiving app therefore needs the read grant checked next.
        assertEquals(Uri.parse("content://com.lorvibex.ghostoverlay.fileProvider/videos/GhostOverVideo2.mp4"),
                sent.getParcelableExtra(Intent.EXTRA_STREAM));
        assertTrue((sent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // Sharing leaves the other video in place.
        assertTrue(older.exists());
    }

    @Test
    public void withNoVideosTheGridSaysSo() {
        VideoGridScreen grid = Robolectric.buildActivity(VideoGridScreen.class).setup().get();
        assertEquals(View.VISIBLE, grid.findViewById(R.id.textViewNoVideoMSG).getVisibility());
        // With no videos, the grid's adapter is never set.
        assertEquals(null, ((GridView) grid.findViewById(R.id.gridview_books)).getAdapter());
    }

    @Test
    public void appsThatAreNotInstalledHaveNoButtonAndShareOffersEveryApp() {
        ShareActivity share = openShare(savedVideo("GhostOverVideo3.mp4", 1_800_000_000_000L));
        // With no sharing app installed, every one of the five app buttons is GONE.
        for (int id : new int[]{R.id.lyt_fb, R.id.lyt_insta, R.id.lyt_twitter, R.id.lyt_whatsapp, R.id.lyt_snapchat}) {
            assertEquals(View.GONE, share.findViewById(id).getVisibility());
        }
        share.findViewById(R.id.share_btn).performClick();
        Intent sent = shadowOf(share).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        // The share button sends ACTION_SEND with no package, so any app that accepts it can
        // receive it.
        assertEquals(null, sent.getPackage());
        assertNotNull(sent.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void deleteAsksAndOnlyYesDeletesTheVideoAndCloses() throws Exception {
        File video = savedVideo("GhostOverVideo4.mp4", 1_800_000_000_000L);
        org.robolectric.android.controller.ActivityController<VideoGridScreen> grid = Robolectric.buildActivity(VideoGridScreen.class).setup();
        GridView list = grid.get().findViewById(R.id.gridview_books);
        Device.waitFor(() -> list.getChildCount() == 1);
        // The grid is paused and stopped, as it would be with ShareActivity on top, so the restart
        // and resume below bring it back.
        grid.pause().stop();
        ShareActivity share = openShare(video);
        shadowOf(share).clickMenuItem(R.id.action_delete);
        // No keeps both the file and the screen.
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(video.exists());
        assertFalse(share.isFinishing());

        shadowOf(share).clickMenuItem(R.id.action_delete);
        answer(DialogInterface.BUTTON_POSITIVE);
        assertFalse(video.exists());
        assertTrue(share.isFinishing());
        // back in the grid, the deleted video's row is gone
        grid.restart().resume();
        Device.waitFor(() -> true);
        assertEquals(0, list.getChildCount());
        assertEquals(View.VISIBLE, grid.get().findViewById(R.id.textViewNoVideoMSG).getVisibility());

        // opened with no video: Yes deletes nothing and the screen stays
        ShareActivity bare = Robolectric.buildActivity(ShareActivity.class).setup().get();
        // Opened with no videoPath extra, Yes has no file to remove, and the screen must not
        // finish.
        shadowOf(bare).clickMenuItem(R.id.action_delete);
        answer(DialogInterface.BUTTON_POSITIVE);
        assertFalse(bare.isFinishing());
    }
}
