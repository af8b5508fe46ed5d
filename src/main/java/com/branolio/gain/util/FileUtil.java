package com.branolio.gain.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import com.branolio.gain.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * File helpers for the app's temporary files (shared logos, photos) and the cache cleanup.
 */
public class FileUtil {

    /** Folder of the app's temporary files, below the external storage or the cache dir. */
    private static final String TEMP_DIR = "gcgain/temp";
    private static final String SHARE_LOGO_NAME = "share_logo.png";

    /**
     * The folder dirName below the external storage when it is mounted, otherwise below the app's
     * cache dir. The folder is not created here.
     */
    public static File getExternalCacheDir(Context context, String dirName) {
        File root = null;
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            root = Environment.getExternalStorageDirectory();
        }
        if (root == null) {
            root = context.getCacheDir();
        }
        return new File(root, dirName);
    }

    /** The file fileName inside the temporary folder (the folder is created if missing). */
    public static File getDiskDir(Context context, String fileName) {
        File dir = getExternalCacheDir(context, TEMP_DIR);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return new File(dir, fileName);
    }

    /**
     * A PNG of the app icon in the temporary folder, written on first use, to share when no other
     * picture is at hand.
     */
    public static File getLogoFileForShare(Activity activity) {
        File logo = getDiskDir(activity, SHARE_LOGO_NAME);
        if (!logo.exists() || logo.length() == 0) {
            Bitmap bmp = BitmapFactory.decodeResource(activity.getResources(), R.drawable.ic_launcher);
            if (bmp != null) {
                FileOutputStream fos = null;
                try {
                    fos = new FileOutputStream(logo);
                    bmp.compress(Bitmap.CompressFormat.PNG, 100, fos);
                    fos.flush();
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    if (fos != null) {
                        try {
                            fos.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
        return logo;
    }

    /** The current time formatted with pattern, e.g. "yyyyMMdd_kkmmss". */
    public static String getFileNameByTimeStamp(String pattern) {
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date());
    }

    /** Deletes file, or a folder with everything in it. */
    public static void RecursionDeleteFile(File file) {
        if (file == null || !file.exists()) {
            return;
        }
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    RecursionDeleteFile(child);
                }
            }
        }
        file.delete();
    }
}
