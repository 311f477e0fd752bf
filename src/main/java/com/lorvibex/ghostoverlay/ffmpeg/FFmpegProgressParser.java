/*
 * Converts the time= field of an ffmpeg status line into milliseconds, which FFmpegAsyncTask then
 * turns into a percentage.
 */
package com.lorvibex.ghostoverlay.ffmpeg;

import java.util.StringTokenizer;

public class FFmpegProgressParser {

    public static long parseProgressTime(String line) {
        // The result stays -1 when the line is null, does not start with frame=, or has no time=
        // token.
        long currentTime = -1;
        if (null != line && line.startsWith("frame=")) {
            StringTokenizer tokenizer = new StringTokenizer(line);
            while (tokenizer.hasMoreTokens()) {
                String current = tokenizer.nextToken();
                if (null != current && current.contains("time=")) {
                    currentTime = 0;
                    // For example, time=00:01:02.50 splits into 00, 01 and 02.50, giving 0 + 60000
                    // + 2500 = 62500 ms.
                    StringTokenizer stringTokenizer = new StringTokenizer(current.replace("time=", ""), ":");
                    if (stringTokenizer.hasMoreTokens()) {
                        String hours = stringTokenizer.nextToken();
                        // A non-numeric field throws NumberFormatException here, and the exception
                        // goes to the caller.
                        currentTime += Integer.parseInt(hours) * 1000 * 60 * 60;
                    }
                    if (stringTokenizer.hasMoreTokens()) {
                        String min = stringTokenizer.nextToken();
                        currentTime += Integer.parseInt(min) * 1000 * 60;
                    }
                    if (stringTokenizer.hasMoreTokens()) {
                        String sec = stringTokenizer.nextToken();
                        // The compound assignment converts the sum back to long, so fractions of a
                        // millisecond are truncated.
                        currentTime += Float.parseFloat(sec) * 1000;
                    }
                    break;
                }
            }
        }

        return currentTime;
    }
}
