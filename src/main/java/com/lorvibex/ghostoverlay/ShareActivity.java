/*
 * Plays a video passed in by path, loops it, and lets the user share it to a chosen app or delete
 * it. The path is read only in initVideoPlayer, and that runs only once read and write storage
 * permission are held: either at once from onCreate, or later from onRequestPermissionsResult
 * under request code 127. Until then videoPath stays null, and every share and delete action does
 * nothing. Each share button is shown only if its target package is installed. Each shareTo method
 * sends the file through a FileProvider URI in an ACTION_SEND intent, pinned to the first matching
 * resolved activity where one exists.
 */
package com.lorvibex.ghostoverlay;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.Toast;
import android.widget.VideoView;

import com.dexati.adclient.AdClient;

import java.io.File;
import java.util.List;

public class ShareActivity extends AppCompatActivity {

    private VideoView videoView;
    /**
     * Raw string from the launching intent's "videoPath" extra. It is set only by initVideoPlayer,
     * so it is null without storage permission or extras, and the share, delete and player code
     * all hinge on it.
     */
    private String videoPath;
    /**
     * Rows for the five share targets, shown or hidden by updateShareButtons according to whether
     * the matching package is installed.
     */
    private LinearLayout facebookLayout,instagramLayout,twitterLayout,whatsappLayout,snapchatLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.share_activity);

        android.support.v7.widget.Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitleTextColor(ContextCompat.getColor(this, R.color.white));
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        // Starts the player now only if both permissions are already held; otherwise the player
        // starts later from onRequestPermissionsResult, or not at all.
        requestStoragePermissions(127);

        // These rows must be found before updateShareButtons runs below, because it calls
        // setVisibility on each of them.
        facebookLayout = findViewById(R.id.lyt_fb);
        instagramLayout = findViewById(R.id.lyt_insta);
        twitterLayout = findViewById(R.id.lyt_twitter);
        whatsappLayout = findViewById(R.id.lyt_whatsapp);
        snapchatLayout = findViewById(R.id.lyt_snapchat);

        updateShareButtons();

        if (AdClient.shouldShowAd(getApplication())) AdClient.showAd();
    }

    private void initVideoPlayer() {

        // The view is looked up even when the method returns early, so it is non-null after any
        // call.
        videoView = findViewById(R.id.video_view_morph);

        // Without an intent or extras the method returns before a source is set, leaving videoPath
        // null and the player empty.
        if (getIntent() != null) {
            if (getIntent().getExtras() != null)
                videoPath = getIntent().getExtras().getString("videoPath");
            else
                return;
        } else {

            return;
        }

        Uri vidUri = Uri.parse(videoPath);
        videoView.setVideoURI(vidUri);

        // The controller is bound to the VideoView as its player and anchored over it, so its play
        // and seek controls act on this video.
        MediaController vidControl = new MediaController(this);
        vidControl.setMediaPlayer(videoView);
        vidControl.setAnchorView(videoView);
        videoView.setMediaController(vidControl);

        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

            @Override
            public void onPrepared(MediaPlayer mp)
            {
                // Looping is set on the prepared player, so the preview restarts at the end until
                // the user leaves.
                mp.setLooping(true);
                videoView.start();
            }
        });
    }

    @Override
    public void onBackPressed() {
        if (AdClient.shouldShowAd(getApplication())) AdClient.showAd();
        super.onBackPressed();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_share_screen, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            // Close and the toolbar's home button both go through onBackPressed, so the ad check
            // there runs on every way out.
            case R.id.action_close:
                onBackPressed();
                break;
            case R.id.action_delete:
                showDeleteDialog();
                break;
            case android.R.id.home:
                onBackPressed();
                break;
        }
        // The superclass result is returned even for the items handled above.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Visibility follows installation state when this runs: GONE removes an absent app's row from
     * the layout entirely, and VISIBLE restores it.
     */
    public void updateShareButtons() {
        if (isFacebookInstalled()) {
            facebookLayout.setVisibility(View.VISIBLE);
        } else {
            facebookLayout.setVisibility(View.GONE);
        }

        if (isInstagramInstalled()) {
            instagramLayout.setVisibility(View.VISIBLE);
        } else {
            instagramLayout.setVisibility(View.GONE);
        }

        if (isTwitterInstalled()) {
            twitterLayout.setVisibility(View.VISIBLE);
        } else {
            twitterLayout.setVisibility(View.GONE);
        }

        if (isWhatsappInstalled()) {
            whatsappLayout.setVisibility(View.VISIBLE);
        } else {
            whatsappLayout.setVisibility(View.GONE);
        }

        if (isSnapchatInstalled()) {
            snapchatLayout.setVisibility(View.VISIBLE);
        } else {
            snapchatLayout.setVisibility(View.GONE);
        }
    }

    public Boolean isFacebookInstalled(){
        // The starting true is always overwritten: getPackageInfo either returns, meaning
        // installed, or throws NameNotFoundException, meaning absent.
        Boolean isAvailable = true;
        PackageManager packageManager = getPackageManager();
        try {
            packageManager.getPackageInfo("com.facebook.katana", PackageManager.GET_ACTIVITIES);
            isAvailable = true;
        } catch (PackageManager.NameNotFoundException e) {
            isAvailable = false;
        }
        return isAvailable;
    }

    public void shareToFacebook() {
        String fb_package_name = "com.facebook.katana";
        String fb_package_name_lite = "com.facebook.orca";

        try
        {
            // With no path there is nothing to share, and the click is silently ignored.
            if (videoPath != null)
            {

                File smallMp4 = new File(videoPath);

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                // The authority is the app's package name plus ".fileProvider". If the file lies
                // outside the provider's configured paths, getUriForFile throws, and the catch
                // below swallows it, so nothing opens.
                Uri uri = FileProvider.getUriForFile(this,getApplicationContext().getPackageName() + ".fileProvider" , smallMp4);

                // The read grant lets the receiving app open the content URI without storage
                // permission of its own.
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                // The caption is the shared-via prefix, the app name and a store link built from
                // this app's package name.
                intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_activity_shared_via_app_prefix) + " : " + getString(R.string.app_name) + " " + "https://play.google.com/store/apps/details?id=" + getApplicationContext().getPackageName());

                intent.putExtra(Intent.EXTRA_STREAM, uri);
                intent.setType("video/*");

                final PackageManager pm = getPackageManager();
                // The query lists every activity that can take this video send. The loop below
                // narrows the intent to one of them.
                final List<ResolveInfo> lract = pm.queryIntentActivities(intent, 0);

                for (final ResolveInfo ri : lract)
                {
                    final String packageName = ri.activityInfo.packageName.toLowerCase();
                    // Each entry is tested against both prefixes in turn, so whichever matching
                    // package comes first in the query result wins. If none match, no package is
                    // set, and startActivity leaves the choice to the system.
                    if (packageName.startsWith(fb_package_name))
                    {
                        intent.setPackage(ri.activityInfo.packageName);
                        break;
                    }
                    else if (packageName.startsWith(fb_package_name_lite))
                    {
                        intent.setPackage(ri.activityInfo.packageName);
                        break;
                    }
                }

                // FLAG_ACTIVITY_NEW_TASK was set with setFlags before the read grant was added, so
                // both flags remain. Failures such as ActivityNotFoundException land in the catch
                // and are only printed.
                startActivity(intent);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public Boolean isTwitterInstalled(){
        // Same install check as isFacebookInstalled, for the package checked here.
        Boolean isAvailable = true;
        PackageManager packageManager = getPackageManager();
        try {
            packageManager.getPackageInfo("com.twitter.android", PackageManager.GET_ACTIVITIES);
            isAvailable = true;
        } catch (PackageManager.NameNotFoundException e) {
            isAvailable = false;
        }
        return isAvailable;
    }

    /**
     * Same flow as shareToFacebook, but with a single package prefix to match.
     */
    public void shareToTwitter() {
        String twitter_package_name = "com.twitter.android";

        try
        {
            if (videoPath != null)
            {
                File smallMp4 = new File(videoPath);

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                Uri uri = FileProvider.getUriForFile(this,getApplicationContext().getPackageName() + ".fileProvider" , smallMp4);

                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_activity_shared_via_app_prefix) + " : " + getString(R.string.app_name) + " " + "https://play.google.com/store/apps/details?id=" + getApplicationContext().getPackageName());

                intent.putExtra(Intent.EXTRA_STREAM, uri);
                intent.setType("video/*");

                final PackageManager pm = getPackageManager();
                final List<ResolveInfo> lract = pm.queryIntentActivities(intent, 0);

                for (final ResolveInfo ri : lract)
                {
                    final String packageName = ri.activityInfo.packageName.toLowerCase();
                    if (packageName.startsWith(twitter_package_name))
                    {
                        intent.setPackage(ri.activityInfo.packageName);
                        break;
                    }

                }

                startActivity(intent);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Same install check as isFacebookInstalled, for this package.
     */
    public Boolean isInstagramInstalled(){
        Boolean isAvailable = true;
        PackageManager packageManager = getPackageManager();
        try {
            packageManager.getPackageInfo("com.instagram.android", PackageManager.GET_ACTIVITIES);
            isAvailable = true;
        } catch (PackageManager.NameNotFoundException e) {
            isAvailable = false;
        }
        return isAvailable;
    }

    /**
     * Same flow as shareToFacebook, narrowed to the one prefix below, with the system resolving
     * the intent when it is absent.
     */
    public void shareToInstagram() {
        String insta_package_name = "com.instagram.android";
        try
        {
            if (videoPath != null)
            {
                File shareFile = new File(videoPath);

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                Uri uri = FileProvider.getUriForFile(this,getApplicationContext().getPackageName() + ".fileProvider" , shareFile);

                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_activity_shared_via_app_prefix) + " : " + getString(R.string.app_name) + " " + "https://play.google.com/store/apps/details?id=" + getApplicationContext().getPackageName());

                intent.putExtra(Intent.EXTRA_STREAM, uri);

                intent.setType("video/*");

                final PackageManager pm = getPackageManager();
                final List<ResolveInfo> lract = pm.queryIntentActivities(intent, 0);

                for (final ResolveInfo ri : lract)
                {
                    final String packageName = ri.activityInfo.packageName.toLowerCase();
                    if (packageName.startsWith(insta_package_name))
                    {
                        intent.setPackage(ri.activityInfo.packageName);
                        break;
                    }
                }

                startActivity(intent);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Same install check as isFacebookInstalled, for this package.
     */
    public Boolean isWhatsappInstalled(){
        Boolean isAvailable = true;
        PackageManager packageManager = getPackageManager();
        try {
            packageManager.getPackageInfo("com.whatsapp", PackageManager.GET_ACTIVITIES);
            isAvailable = true;
        } catch (PackageManager.NameNotFoundException e) {
            isAvailable = false;
        }
        return isAvailable;
    }

    /**
     * Same flow as shareToFacebook, narrowed to the one package prefix below.
     */
    public void shareToWhatsapp() {
        String whatsapp_package_name = "com.whatsapp";
        try
        {
            if (videoPath != null)
            {
                File shareFile = new File(videoPath);
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                Uri uri = FileProvider.getUriForFile(this,getApplicationContext().getPackageName() + ".fileProvider" , shareFile);

                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_activity_shared_via_app_prefix) + " : " + getString(R.string.app_name) + " " + "https://play.google.com/store/apps/details?id=" + getApplicationContext().getPackageName());
                intent.putExtra(Intent.EXTRA_STREAM, uri);
                intent.setType("video/*");
                final PackageManager pm = getPackageManager();
                final List<ResolveInfo> lract = pm.queryIntentActivities(intent, 0);

                for (final ResolveInfo ri : lract)
                {
                    final String packageName = ri.activityInfo.packageName.toLowerCase();
                    if (packageName.startsWith(whatsapp_package_name))
                    {
                        intent.setPackage(ri.activityInfo.packageName);
                        break;
                    }
                }
                startActivity(intent);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Same install check as isFacebookInstalled, for this package.
     */
    public Boolean isSnapchatInstalled(){
        Boolean isAvailable = true;
        PackageManager packageManager = getPackageManager();
        try {
            packageManager.getPackageInfo("com.snapchat.android", PackageManager.GET_ACTIVITIES);
            isAvailable = true;
        } catch (PackageManager.NameNotFoundException e) {
            isAvailable = false;
        }
        return isAvailable;
    }

    /**
     * Same flow as shareToFacebook, narrowed to the one package prefix below.
     */
    public void shareToSnapchat() {
        String snapchat_package_name = "com.snapchat.android";
        try
        {
            if (videoPath != null)
            {
                File shareFile = new File(videoPath);

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                Uri uri = FileProvider.getUriForFile(this,getApplicationContext().getPackageName() + ".fileProvider" , shareFile);

                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_activity_shared_via_app_prefix) + " : " + getString(R.string.app_name) + " " + "https://play.google.com/store/apps/details?id=" + getApplicationContext().getPackageName());
                intent.putExtra(Intent.EXTRA_STREAM, uri);
                intent.setType("video/*");
                final PackageManager pm = getPackageManager();
                final List<ResolveInfo> lract = pm.queryIntentActivities(intent, 0);

                for (final ResolveInfo ri : lract)
                {
                    final String packageName = ri.activityInfo.packageName.toLowerCase();
                    if (packageName.startsWith(snapchat_package_name))
                    {
                        intent.setPackage(ri.activityInfo.packageName);
                        break;
                    }
                }

                startActivity(intent);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Generic share. It sends the same caption and stream as the targeted methods but sets no
     * package, so the system offers every app that handles the video send.
     */
    public void onShareClick(View v) {

        // Logs the path at error level, as "null" when no path was read.
        Log.e("Share",""+videoPath);

        if (videoPath != null) {
            try {
                File smallMp4 = new File(videoPath);
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                Uri uri = FileProvider.getUriForFile(this,getApplicationContext().getPackageName() + ".fileProvider" , smallMp4);
                sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_activity_shared_via_app_prefix) + " : " + getString(R.string.app_name) + " " + "https://play.google.com/store/apps/details?id=" + getApplicationContext().getPackageName());
                sendIntent.putExtra(Intent.EXTRA_STREAM, uri);
                sendIntent.setType("video/*");
                startActivity(sendIntent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * These handlers take a View, the signature a layout onClick attribute needs, and each
     * forwards to its shareTo method.
     */
    public void onFbClick(View view) {
        shareToFacebook();
    }

    public void onInstaClick(View view) {
        shareToInstagram();
    }

    public void onTwitterClick(View view) {
        shareToTwitter();
    }

    public void onWhatsappClick(View view) {
        shareToWhatsapp();
    }

    public void onSnapchatClick(View view) {
        shareToSnapchat();
    }

    /**
     * Asks before deleting. Only the positive button acts; the negative button has no listener and
     * just dismisses the dialog.
     */
    public void showDeleteDialog() {
        new AlertDialog.Builder(this, R.style.main_AlertDialogStyle)
                .setIconAttribute(android.R.attr.alertDialogIcon)
                .setTitle(getString(R.string.share_activity_delete_dialog_title))
                .setMessage(getString(R.string.share_activity_delete_dialog_delete_msg))
                .setPositiveButton(getString(R.string.share_activity_delete_dialog_yes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // No path was read (no storage permission yet, or no extras): nothing to delete.
                        if (videoPath == null)
                            return;
                        File fdelete = new File(videoPath);
                        boolean deleteResult = fdelete.delete();
                        // The change is reported on a file URI built from the path, so content
                        // observers can refresh. This happens whether or not the delete succeeded.
                        getContentResolver().notifyChange(Uri.parse("file://"+fdelete.getPath()), null);
                        // The activity closes only after a successful delete. On failure the
                        // dialog closes and the video stays on screen, with no message.
                        if (deleteResult) {
                            Toast.makeText(ShareActivity.this, getString(R.string.share_activity_delete_dialog_delete_confirmation), Toast.LENGTH_SHORT).show();
                            finish();
                        }
                    }
                })
                .setNegativeButton(getString(R.string.share_activity_delete_dialog_no), null)
                .show();
    }

    /**
     * Three cases. With both permissions held, the player starts at once, but only for code 127.
     * If the system wants a rationale, an indefinite snackbar asks first and requests on tap.
     * Otherwise permission is requested directly, and the answer arrives in
     * onRequestPermissionsResult with the same code.
     */
    private void requestStoragePermissions(final int requestCode) {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            switch(requestCode) {
                case 127:
                    initVideoPlayer();
                    break;
            }

        } else if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE)
                || ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            // The snackbar is anchored to R.id.LinearLayout1, so that view must exist in the
            // share_activity layout.
            Snackbar.make(findViewById(R.id.LinearLayout1), R.string.permissions_not_granted_rw, Snackbar.LENGTH_INDEFINITE)
                    .setAction(R.string.done, new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            ActivityCompat.requestPermissions(ShareActivity.this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
                        }
                    })
                    .show();
        } else {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
            {
                ActivityCompat.requestPermissions(ShareActivity.this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        // Only write permission is checked here, not the grantResults array. If it is missing, a
        // snackbar links to app settings and the player stays uninitialised. Otherwise the player
        // starts.
        switch (requestCode) {
            case 127: {
                if (!hasWritePermission()) {
                    Snackbar.make(findViewById(R.id.LinearLayout1), R.string.permissions_not_granted_rw, Snackbar.LENGTH_INDEFINITE)
                            .setAction(R.string.goToPermissionSetting, new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    ShareActivity.openAppSettings(ShareActivity.this);
                                }
                            })
                            .show();
                    break;
                }

                initVideoPlayer();
                break;
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    private boolean hasWritePermission() {
        // checkCallingOrSelfPermission also accepts permission held by the caller of an IPC, which
        // here is this app itself.
        return (checkCallingOrSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);
    }

    /**
     * Opens the system details screen for this app's package, where the user can grant permissions
     * by hand. FLAG_ACTIVITY_NEW_TASK lets any Activity passed in launch it.
     */
    public static void openAppSettings(final Activity context) {
        Intent myAppSettings = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS
                , Uri.fromParts("package", context.getPackageName(), null));
        myAppSettings.addCategory(Intent.CATEGORY_DEFAULT);
        myAppSettings.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(myAppSettings);
    }
}
