package com.lorvibex.ghostoverlay;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaMetadataRetriever;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

/**
 * The host's part of a phone under Robolectric, for the start and the tests (not the app):
 * mounted shared storage, a back and a front camera with their camcorder profiles, a recorder that
 * writes a real clip, a media store, media metadata, frames and playback read from real files with
 * the machine's ffmpeg, GIF movies decoded with javax.imageio, surfaces that appear, and background
 * tasks that run when the caller says. The shadows here are named in robolectric.properties.
 */
public class Device {

    private static final Deque<Runnable> background = new ArrayDeque<>();

    public static void setUp() {
        // shared storage is mounted, and its public folders lie in it, as on a phone
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowEnvironment.setExternalStorageDirectory(
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getParentFile().toPath());
        // each test is a new process: the file provider forgets the storage of the one before
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
        ShadowCamera.clearCameraInfo();
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK, 90);
        addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT, 270);
        DataSource.setFileDescriptorTransform((fd, offset) -> pathOf(fd));
        ShadowMediaPlayer.setMediaInfoProvider(source ->
                new ShadowMediaPlayer.MediaInfo(Integer.parseInt(probe(ReflectionHelpers.getField(source, "dataSource"))[0]), 0));
        Recorder.noFrames = false;
        background.clear();
        ShadowPausedAsyncTask.overrideExecutor(background::add);
        mediaStore.clear();
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, new MediaStoreProvider());
    }

    /** The rows that the media store was given. */
    public static final List<ContentValues> mediaStore = new ArrayList<>();

    /**
     * The media store as a device gives it to an app that targets SDK 28: it takes the file path
     * (_data) of what it is told of, which Robolectric's own fake refuses for every app.
     */
    static class MediaStoreProvider extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            mediaStore.add(values);
            return ContentUris.withAppendedId(uri, mediaStore.size());
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    private static void addCamera(int id, int facing, int orientation) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        info.orientation = orientation;
        ShadowCamera.addCameraInfo(id, info);
        for (int quality : new int[]{CamcorderProfile.QUALITY_LOW, CamcorderProfile.QUALITY_HIGH}) {
            ShadowCamcorderProfile.addProfile(id, quality, ShadowCamcorderProfile.createProfile(30, quality,
                    MediaRecorder.OutputFormat.MPEG_4, MediaRecorder.VideoEncoder.H264, 3000000, 30, 640, 480,
                    MediaRecorder.AudioEncoder.AAC, 96000, 44100, 1));
        }
    }

    /** Runs the background tasks queued so far, and those they queue, on this thread. */
    public static void runBackground() {
        while (!background.isEmpty()) {
            background.poll().run();
        }
    }

    /** Runs the main looper and background tasks until the condition holds (at most 30 s). */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            runBackground();
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(20);
        }
    }

    /** The window system's part: each surface of the activity is created at its view's size. */
    public static void showSurfaces(Activity activity) {
        showSurfaces(activity.getWindow().getDecorView());
    }

    private static void showSurfaces(View view) {
        int w = Math.max(view.getWidth(), 1), h = Math.max(view.getHeight(), 1);
        if (view instanceof SurfaceView) {
            ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) view).getFakeSurfaceHolder();
            for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
                callback.surfaceCreated(holder);
                callback.surfaceChanged(holder, PixelFormat.RGBA_8888, w, h);
            }
        } else if (view instanceof TextureView && ((TextureView) view).getSurfaceTextureListener() != null) {
            SurfaceTexture texture = new SurfaceTexture(false);
            ReflectionHelpers.setField(view, "mSurface", texture);
            ((TextureView) view).getSurfaceTextureListener().onSurfaceTextureAvailable(texture, w, h);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                showSurfaces(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    /** The file that an open descriptor reads. */
    static String pathOf(FileDescriptor fd) {
        try {
            int n = ReflectionHelpers.getField(fd, "fd");
            return Files.readSymbolicLink(Paths.get("/proc/self/fd/" + n)).toString();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs a command of the machine's, failing unless it succeeds; returns what it printed. */
    static String run(String... command) {
        try {
            Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
            String out = new String(process.getInputStream().readAllBytes());
            if (process.waitFor() != 0) {
                throw new IllegalStateException(String.join(" ", command) + "\n" + out);
            }
            return out;
        } catch (IOException | InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Makes a clip of the given length with a moving grey picture and a tone, as a camera would. */
    public static File makeVideo(File file, int width, int height, double seconds) {
        file.getParentFile().mkdirs();
        run("ffmpeg", "-y", "-loglevel", "error", "-f", "lavfi", "-t", String.valueOf(seconds), "-i",
                "life=size=" + width + "x" + height + ":rate=30:mold=10:ratio=0.3",
                "-f", "lavfi", "-i", "sine=frequency=300:duration=" + seconds,
                "-c:v", "libx264", "-preset", "ultrafast", "-pix_fmt", "yuv420p", "-c:a", "aac", "-shortest",
                file.getPath());
        return file;
    }

    /** Duration (ms), width, height and whether there is sound ("yes" or null) of a media file. */
    public static String[] probe(String path) {
        String out = run("ffprobe", "-v", "error", "-show_entries", "format=duration:stream=codec_type,width,height",
                "-of", "default=noprint_wrappers=1", path);
        String[] result = new String[4];
        for (String line : out.split("\n")) {
            String[] kv = line.split("=", 2);
            if (kv[0].equals("duration")) {
                result[0] = String.valueOf(Math.round(Double.parseDouble(kv[1]) * 1000));
            } else if (kv[0].equals("width") && result[1] == null) {
                result[1] = kv[1];
            } else if (kv[0].equals("height") && result[2] == null) {
                result[2] = kv[1];
            } else if (line.equals("codec_type=audio")) {
                result[3] = "yes";
            }
        }
        return result;
    }

    /** The device's recorder: on stop it leaves a real clip as long as the recording ran. */
    @Implements(MediaRecorder.class)
    public static class Recorder extends ShadowMediaRecorder {
        /** Set when the camera delivers no frames: stop then fails, as a device's recorder does. */
        public static boolean noFrames;
        private long startedAt;

        @Override
        @Implementation
        protected void start() {
            super.start();
            startedAt = SystemClock.uptimeMillis();
        }

        @Override
        @Implementation
        protected void stop() {
            super.stop();
            if (noFrames) {
                throw new RuntimeException("stop failed");
            }
            makeVideo(new File(getOutputPath()), getVideoWidth(), getVideoHeight(),
                    (SystemClock.uptimeMillis() - startedAt) / 1000.0);
        }
    }

    /** The device's metadata retriever: it reads the real file through ffprobe and ffmpeg. */
    @Implements(MediaMetadataRetriever.class)
    public static class Retriever extends ShadowMediaMetadataRetriever {
        private String path;

        @Override
        @Implementation
        protected void setDataSource(String path) {
            read(path);
            super.setDataSource(path);
        }

        @Override
        @Implementation
        protected void setDataSource(FileDescriptor fd, long offset, long length) {
            read(pathOf(fd));
            super.setDataSource(fd, offset, length);
        }

        private void read(String path) {
            this.path = path;
            if (!new File(path).isFile()) {
                return;
            }
            String[] info = probe(path);
            int[] keys = {MediaMetadataRetriever.METADATA_KEY_DURATION, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH,
                    MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO};
            for (int i = 0; i < keys.length; i++) {
                if (info[i] != null) {
                    addMetadata(path, keys[i], info[i]);
                }
            }
        }

        /** The frame at the time, or the last one for a time past the end. */
        @Override
        @Implementation
        protected Bitmap getFrameAtTime(long timeUs, int option) {
            if (path == null || !new File(path).isFile()) {
                return null;
            }
            double last = Integer.parseInt(probe(path)[0]) / 1000.0 - 0.1;
            File png = new File(System.getProperty("java.io.tmpdir"), "frame" + System.nanoTime() + ".png");
            run("ffmpeg", "-y", "-loglevel", "error", "-ss", String.valueOf(Math.max(0, Math.min(timeUs / 1e6, last))),
                    "-i", path, "-frames:v", "1", png.getPath());
            Bitmap bitmap = BitmapFactory.decodeFile(png.getPath());
            png.delete();
            return bitmap;
        }

        @Implementation
        protected Bitmap getFrameAtTime(long timeUs, int option, MediaMetadataRetriever.BitmapParams params) {
            return getFrameAtTime(timeUs, option);
        }

        @Implementation
        protected Bitmap getScaledFrameAtTime(long timeUs, int option, int w, int h, MediaMetadataRetriever.BitmapParams params) {
            Bitmap frame = getFrameAtTime(timeUs, option);
            return frame == null ? null : Bitmap.createScaledBitmap(frame, w, h, true);
        }
    }

    /** GIF movies, decoded frame by frame with javax.imageio. */
    @Implements(Movie.class)
    public static class GifMovie {
        private final List<Bitmap> frames = new ArrayList<>();
        private final List<Integer> ends = new ArrayList<>();
        private int time;

        @Implementation
        protected static Movie decodeStream(InputStream in) throws IOException {
            Movie movie = ReflectionHelpers.callConstructor(Movie.class,
                    ReflectionHelpers.ClassParameter.from(long.class, 1L));
            GifMovie gif = org.robolectric.shadow.api.Shadow.extract(movie);
            try (ImageInputStream stream = ImageIO.createImageInputStream(in)) {
                ImageReader reader = ImageIO.getImageReadersByFormatName("gif").next();
                reader.setInput(stream);
                int end = 0;
                for (int i = 0; i < reader.getNumImages(true); i++) {
                    BufferedImage image = reader.read(i);
                    org.w3c.dom.NodeList control = ((org.w3c.dom.Element) reader.getImageMetadata(i)
                            .getAsTree("javax_imageio_gif_image_1.0")).getElementsByTagName("GraphicControlExtension");
                    end += control.getLength() > 0
                            ? Integer.parseInt(((org.w3c.dom.Element) control.item(0)).getAttribute("delayTime")) * 10 : 100;
                    int[] pixels = image.getRGB(0, 0, image.getWidth(), image.getHeight(), null, 0, image.getWidth());
                    gif.frames.add(Bitmap.createBitmap(pixels, image.getWidth(), image.getHeight(), Bitmap.Config.ARGB_8888));
                    gif.ends.add(end);
                }
            }
            return gif.frames.isEmpty() ? null : movie;
        }

        @Implementation
        protected int width() {
            return frames.get(0).getWidth();
        }

        @Implementation
        protected int height() {
            return frames.get(0).getHeight();
        }

        @Implementation
        protected int duration() {
            return ends.get(ends.size() - 1);
        }

        @Implementation
        protected boolean setTime(int time) {
            boolean changed = frame(time) != frame(this.time);
            this.time = time;
            return changed;
        }

        private int frame(int time) {
            int i = 0;
            while (i < ends.size() - 1 && time >= ends.get(i)) {
                i++;
            }
            return i;
        }

        @Implementation
        protected void draw(Canvas canvas, float x, float y, Paint paint) {
            canvas.drawBitmap(frames.get(frame(time)), x, y, paint);
        }

        @Implementation
        protected void draw(Canvas canvas, float x, float y) {
            draw(canvas, x, y, null);
        }
    }
}
