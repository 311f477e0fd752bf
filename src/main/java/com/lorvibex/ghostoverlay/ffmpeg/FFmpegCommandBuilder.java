/*
 * Builds argument arrays for the ffmpeg binary stored in the app cache directory. One array
 * chroma-keys an overlay clip and composites it onto a scaled background video, which can be
 * mirrored. The other extracts a single keyed frame as an image. FFmpegAsyncTask runs these arrays
 * through ProcessBuilder without a shell, so each element is one argument and needs no quoting.
 */
package com.lorvibex.ghostoverlay.ffmpeg;

import android.content.Context;
import android.graphics.RectF;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class FFmpegCommandBuilder {

    private String ffmpegPath;

    public FFmpegCommandBuilder(Context context) {
        // The binary must already exist at this path and be executable; this class only builds
        // strings.
        ffmpegPath = new File(context.getCacheDir(), "ffmpeg").getAbsolutePath();
    }

    public String[] buildOverlayCommand(String videoSrc, String videoOverlay, String videoOut, int outputWidth, int outputHeight,
                                        RectF pos, float bgAlpha, boolean isUseBgAudio , final String chromaColor, int mirrorVid) throws IOException {
        List<String> commands = new ArrayList<String>();
        float x = 0;
        float y = 0;
        // Without pos, the overlay is stretched to the full output at 0,0. With pos left 10, top
        // 20, right 110, bottom 220, it is scaled to 100x200 and placed at 10,20. Floats appear in
        // the filter text as, for example, 100.0.
        float popupWidth = outputWidth;
        float popupHeight = outputHeight;
        if(pos != null) {
            x = pos.left;
            y = pos.top;
            popupWidth = pos.width();
            popupHeight = pos.height();
            Log.e("km", "pos after map=" + pos.toString());
        }
        Log.e("km","video size ="+outputWidth+"x"+outputHeight);

        commands.add(ffmpegPath);
        commands.add("-y");

        // input file
        commands.add("-i");
        // getCanonicalPath can throw IOException, which the caller must handle.
        commands.add(new File(videoSrc).getCanonicalPath());

        // overlay file
        commands.add("-i");
        commands.add(new File(videoOverlay).getCanonicalPath());

        // Caps the output at 15 seconds, the same length FFmpegAsyncTask uses to turn the time
        // stamp into a percentage.
        commands.add("-t");
        commands.add("00:00:15");

        // work on input frames
        commands.add("-filter_complex");

        // In every branch, input 1 is scaled to the popup size and keyed with chromakey (color,
        // similarity 0.4, blend 0.1). Input 0 is scaled to the output size, and the keyed clip is
        // overlaid on it at x:y. This branch mixes the audio of both inputs for the length of the
        // longer one, so both inputs need an audio stream.
        if (isUseBgAudio == true) {

            // Mirroring flips only the background with hflip; the ghost overlay keeps its
            // orientation.
            if(mirrorVid==1) {
            commands.add("[1:v]scale=w=" + popupWidth + ":h=" + popupHeight + "[scaled];" +
                    "[scaled]chromakey=" + chromaColor + ":0.4:0.1[ckout];" +
                    "[0:v]scale=w=" + outputWidth + ":h=" + outputHeight + "[bscaled];[bscaled]hflip[flipped];[flipped][ckout]overlay=" + x + ":" + y + ",format=yuva420p[out];" +
                    "[0:a][1:a] amix=inputs=2:duration=longest[mixa]");
        } else {
        commands.add("[1:v]scale=w=" + popupWidth + ":h=" + popupHeight + "[scaled];" +
                "[scaled]chromakey=" + chromaColor + ":0.4:0.1[ckout];" +
                "[0:v]scale=w=" + outputWidth + ":h=" + outputHeight + "[bscaled];[bscaled][ckout]overlay=" + x + ":" + y + ",format=yuva420p[out];" +
                "[0:a][1:a] amix=inputs=2:duration=longest[mixa]");
        }

        } else {

            // Only input 0's audio passes through a one-input amix, so the source video must have
            // an audio track for [0:a] to resolve.
            if(mirrorVid==1) {

                commands.add("[1:v]scale=w=" + popupWidth + ":h=" + popupHeight + "[scaled];" +
                        "[scaled]chromakey=" + chromaColor + ":0.4:0.1[ckout];" +

                        "[0:v]scale=w=" + outputWidth + ":h=" + outputHeight + "[bscaled];[bscaled]hflip[flipped];[flipped][ckout]overlay=" + x + ":" + y + ",format=yuva420p[out];" +
                        "[0:a] amix=inputs=1:duration=first[mixa]");

            }

            else {
                commands.add("[1:v]scale=w=" + popupWidth + ":h=" + popupHeight + "[scaled];" +
                        "[scaled]chromakey=" + chromaColor + ":0.4:0.1[ckout];" +

                        "[0:v]scale=w=" + outputWidth + ":h=" + outputHeight + "[bscaled];[bscaled][ckout]overlay=" + x + ":" + y + ",format=yuva420p[out];" +
                        "[0:a] amix=inputs=1:duration=first[mixa]");
            } // not mirroring


        } // not useaudio

        // These two maps select the labelled video and audio graph outputs as the output file's
        // streams.
        commands.add("-map");
        commands.add("[out]");
        commands.add("-map");
        commands.add("[mixa]");
        commands.add("-c:v");
        commands.add("libx264");
        commands.add("-strict");
        commands.add("experimental");
        commands.add("-c:a");
        commands.add("aac");
        // Caps the video bitrate and sets the rate-control buffer to the same 10000k.
        commands.add("-maxrate");
        commands.add("10000k");
        commands.add("-bufsize");
        commands.add("10000k");
        commands.add("-b:a");
        commands.add("128k");
        commands.add("-ar"); // sampling rate
        commands.add("44100");
        commands.add("-f");
        commands.add("mp4");
        commands.add("-r");
        commands.add("30");

        // Ends the output when its shortest stream ends.
        commands.add("-shortest");

        // output file
        commands.add(new File(videoOut).getCanonicalPath());
        // Each list entry becomes one separate argv element for the process.
        return commands.toArray(new String[commands.size()]);
    }

    // extracts one chroma-keyed frame of the video as an image
    public  String[] buildKeyedFrameCommand (String vidPath, String outPath, final String chromaColor) throws IOException {

        List<String> commands = new ArrayList<String>();

        commands.add(ffmpegPath);
        commands.add("-y");
        // Placing -ss before -i seeks the input, so the frame is taken from half a second in.
        commands.add("-ss");
        commands.add("00:00:0.5");
        commands.add("-i");
        commands.add(new File(vidPath).getCanonicalPath());
        // work on input frames
        commands.add("-filter_complex");
        // iw/1 and ih/1 keep the input size, and format=argb keeps the key's transparency in the
        // output image.
        commands.add("[0:v]scale=w=iw/1:h=ih/1[scaled];[scaled]chromakey=" + chromaColor + ":0.4:0.1,format=argb[ckout]");

        commands.add("-map");
        commands.add("[ckout]");
        // Stops after writing one frame, so the output is a single image file.
        commands.add("-frames:v");
        commands.add("1");
        commands.add("-f");
        commands.add("image2");
        commands.add(new File(outPath).getCanonicalPath());

        return commands.toArray(new String[commands.size()]);
    }

}
