/*
 * Resolves storage folders under the app's own external Documents directory and splits
 * '/'-separated path strings into directory, file name and extension. The static appSubDir, set by
 * init and "/" by default, is read by both folder methods, so init must run before them for a
 * different sub-folder to be used. getAppImageDirWithDate nests year, month and day folders and
 * puts a .nomedia marker in a day folder it creates. The string helpers never touch the file
 * system, and getExtension works on the result of getFilename.
 */
package kr.cylevia.recognitionlib.util;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

import org.joda.time.DateTime;

public class LocalPathHelper {
    public static String logTag = "LocalPathHelper";
    public static String appSubDir = "/";

    public static void init(String dir) {
        appSubDir = dir;
    }

    /**
     * Creates an empty ".nomedia" file in parentDir; an IOException is swallowed, so a failure
     * leaves no marker and raises nothing.
     */
    public static void createNoMediaFile(final File parentDir) {
        final File noMediaFile = new File(parentDir, ".nomedia");
        try {
            noMediaFile.createNewFile();
        } catch (IOException ex) {
            // ignore
        }
    }

    public static File getAppImageDir(Context c) {
        // getExternalFilesDir can return null when shared storage is not available.
        File rootDir = c.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS);
        final File targetDir = new File(rootDir, appSubDir);

        if (!targetDir.exists()) {
            DebugUtil.d(logTag, "creating app image directory = " + targetDir.getAbsolutePath());
            // A failed mkdirs is only logged and the File is still returned, so callers cannot
            // assume the folder exists.
            if (!targetDir.mkdirs()) {
                DebugUtil.d(logTag, "failed to create app image directory = " + targetDir.getAbsolutePath());
            }
        }

        return targetDir;
    }

    public static File getAppImageDirWithDate(Context c) {
        File rootDir =  c.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS);
        final File appDir = new File(rootDir, appSubDir);

        // Date parts come from the default time zone and are not zero-padded, so the fifth day of
        // the third month gives the path .../3/5.
        DateTime now = new DateTime();
        Integer year = now.getYear();
        Integer month = now.getMonthOfYear();
        Integer day = now.getDayOfMonth();

        final File yearDir = new File(appDir, year.toString());
        final File monthDir = new File(yearDir, month.toString());
        final File dayDir = new File(monthDir, day.toString());

        if (!dayDir.exists()) {
            // The mkdirs result is not checked, and the .nomedia marker is only written when the
            // day folder did not exist before this call.
            dayDir.mkdirs();
            createNoMediaFile(dayDir);
            DebugUtil.d(logTag, String.format(Locale.getDefault(), "create app image directory (date : %d/%d/%d) = %s", year, month, day, dayDir.getAbsolutePath()));
        }

        return dayDir;
    }

    /**
     * "B" gives "." and "" also gives "." because no slash is found. A null path throws on equals.
     */
    public static String getDirectory(String path) {
        /*
         * A/  : A/
         * A/B : A/
         * A/B/: A/B/
         */

        if (path.equals("/"))
            return path;
        else if (path.endsWith("/")) {
            // Searching from the last index finds the trailing slash itself, so "A/B/" comes back
            // unchanged.
            int lastSlashIndex = path.lastIndexOf('/', path.length() - 1);
            if (lastSlashIndex < 0) return ".";
            else return path.substring(0, lastSlashIndex + 1);
        } else {
            int lastSlashIndex = path.lastIndexOf('/');
            if (lastSlashIndex < 0) return ".";
            else return path.substring(0, lastSlashIndex + 1);
        }
    }

    /**
     * The result keeps the dot: "a/b.tar.gz" gives ".gz", "file." gives "" and ".bashrc" (last dot
     * at index 0) gives ".bashrc".
     */
    public static String getExtension(String path) {
        String filename = getFilename(path, true);

        int lastDotIndex = filename.lastIndexOf('.');
        if (lastDotIndex < 0) return "";
        else if (lastDotIndex == filename.length() - 1) return "";
        else return filename.substring(lastDotIndex);
    }

    /**
     * When the path ends in '/', withExtension is ignored, so "A/B.txt/" gives "B.txt" even with
     * false.
     */
    public static String getFilename(String path, boolean withExtension) {
        /*
         * A : A
         * A/B : B
         */

        if (path.equals("/"))
            return "";
        else if (path.endsWith("/")) {
            // Starting at length-2 skips the trailing slash: "A/B/" finds index 1 and returns
            // substring(2, 3), which is "B".
            int lastSlashIndex = path.lastIndexOf('/', path.length() - 2);
            if (lastSlashIndex < 0)
                return path.substring(0, path.length() - 1);
            else
                return path.substring(lastSlashIndex + 1, path.length() - 1);
        } else {
            int lastSlashIndex = path.lastIndexOf('/');
            if (lastSlashIndex < 0) {
                if (withExtension) return path;
                else {
                    // Only the part from the last dot is removed: "a.b.c" gives "a.b" and ".x"
                    // gives "".
                    int lastDotIndex = path.lastIndexOf('.');
                    if (lastDotIndex < 0) return path;
                    else return path.substring(0, lastDotIndex);
                }
            } else {
                String temp = path.substring(lastSlashIndex + 1);

                if (withExtension)
                    return temp;
                else {
                    int lastDotIndex = temp.lastIndexOf('.');
                    if (lastDotIndex < 0) return temp;
                    else return temp.substring(0, lastDotIndex);
                }
            }
        }
    }
}
