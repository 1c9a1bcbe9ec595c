package com.obvaza.adminv2.arsenal;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * App-private selfie folders: one picture per user, and the compressed captures waiting for upload.
 */
public class SelfieStorage {

    private static String dir(Context context, String name) {
        File dir = new File(context.getFilesDir(), name);
        // Called on every access. An existing folder is fine and the result is not checked.
        dir.mkdirs();
        // The trailing separator lets callers append a file name directly.
        return dir.getAbsolutePath() + File.separator;
    }

    private static String save(String dir, byte[] bytes, String name) {
        // A file with the same name is overwritten.
        File file = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
        } catch (IOException e) {
            // A write failure is only logged. The path is still returned, though the file may be
            // missing or partial.
            e.printStackTrace();
        }
        return file.getAbsolutePath();
    }

    /** Ends with a separator: the user's picture is this + userId + ".jpg". */
    public static String getUserSelfiesDir(Context context) {
        return dir(context, "selfies");
    }

    public static String getCompressedDir(Context context) {
        return dir(context, "compressed");
    }

    public static void saveUserSelfie(Context context, byte[] bytes, String name) {
        save(getUserSelfiesDir(context), bytes, name);
    }

    /** Returns the saved file's path. */
    public static String saveCompressedSelfie(Context context, byte[] bytes, String name) {
        return save(getCompressedDir(context), bytes, name);
    }
}
