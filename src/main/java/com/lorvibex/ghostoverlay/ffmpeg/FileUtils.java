/*
 * Deletion helpers for filesystem paths. deletePath sends a file to deleteFile and a directory to
 * deleteDirectory. deleteDirectory first empties the folder through clearDirectory and then
 * removes the folder itself. clearDirectory calls deleteDirectory again for each subfolder, which
 * makes the whole removal recursive.
 */
package com.lorvibex.ghostoverlay.ffmpeg;

import java.io.File;

public class FileUtils {

    public static boolean deleteDirectory(String deleteFilePath) {
        boolean flag = true;
        //clean dir
        flag = clearDirectory(deleteFilePath);
        // clearDirectory returns false for a missing path or a non-directory, so in those cases
        // nothing is deleted.
        if (!flag)
            return false;
        //del node
        File file = new File(deleteFilePath);
        return file.delete();
    }

    public static boolean deleteFile(String deleteFile) {
        boolean flag = false;
        File file = new File(deleteFile);
        if (file.isFile() && file.exists()) {
            file.delete();
            flag = true;
        }
        return flag;
    }

    public static boolean clearDirectory(String deleteFilePath) {
        boolean flag = false;

        //fix path
        if (!deleteFilePath.endsWith(File.separator)) {
            deleteFilePath = deleteFilePath + File.separator;
        }
        File file = new File(deleteFilePath);
        if (!file.exists() || !file.isDirectory()) {
            return false;
        }


        flag = true;
        File[] files = file.listFiles();
        //del sub files and dirs
        for (int i = 0; i < files.length; i++) {
            if (files[i].isFile()) {
                flag = deleteFile(files[i].getAbsolutePath());
                if (!flag)
                    break;
            } else {
                flag = deleteDirectory(files[i].getAbsolutePath());
                if (!flag)
                    break;
            }
        }
        return flag;
    }


    public static boolean deletePath(String deleteFilePath) {
        File file = new File(deleteFilePath);
        // A path that does not exist gives false, not true.
        if (!file.exists()) {
            return false;
        }

        if (file.isFile())
            return deleteFile(deleteFilePath);
        else
            return deleteDirectory(deleteFilePath);
    }


    public static String getFileName(String strPath) {
        File file = new File(strPath);
        // Returns only the last path element, so /a/b/c.mp4 gives c.mp4.
        return file.getName();
    }

}
