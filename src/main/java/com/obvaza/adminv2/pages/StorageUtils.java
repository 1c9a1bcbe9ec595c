/*
 * Resolves the absolute path of a named app-specific folder on external storage, returning an
 * empty string whenever external storage is not in the mounted state.
 */
package com.obvaza.adminv2.pages;

import android.content.Context;
import android.os.Environment;

public class StorageUtils {

    public static String getExternalDirPath(String folder, Context context) {
        return isExternalStorageReady()
                ? context.getExternalFilesDir(folder).getAbsolutePath()
                : "";
    }

    /* Checks if external storage is mounted */
    public static boolean isExternalStorageReady() {

        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }


}
