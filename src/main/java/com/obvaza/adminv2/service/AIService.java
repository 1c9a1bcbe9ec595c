/*
 * Uploads selfie files in the background. With a "path" extra it sends that one file, otherwise
 * every file in the compressed-selfie directory, one blocking multipart POST at a time on the
 * IntentService worker thread. Each request carries the image and an anykey JSON part built from
 * the file name and the stored institute settings.
 */
package com.obvaza.adminv2.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import com.koushikdutta.ion.Ion;
import com.obvaza.adminv2.arsenal.SelfieStorage;

import org.json.JSONObject;

import java.io.File;

import app.prefs2.AppPreferences;

/**
 * Uploads compressed selfies ("classId_userId_date_time.jpg") as multipart to {base}UserAttendance/AIIndex,
 * with the parts of the screens' own upload; a file is deleted once the server answers.
 */
public class AIService extends IntentService {

    public AIService() {
        super("AIService");
    }

    public static void startSingleUpload(Context context, String imagePath) {
        context.startService(new Intent(context, AIService.class).putExtra("path", imagePath));
    }

    /** Uploads every file in SelfieStorage.getCompressedDir. */
    public static void startMultiUpload(Context context) {
        context.startService(new Intent(context, AIService.class));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String path = intent.getStringExtra("path");
        File[] files = path != null ? new File[]{new File(path)} : new File(SelfieStorage.getCompressedDir(this)).listFiles();
        AppPreferences config = new AppPreferences(this);
        for (File file : files) {
            try {
                JSONObject key = new JSONObject();
                // The user id is the second underscore-separated part of the name, so
                // "C1_7_2024-03-05_0905.jpg" sends "7"; a name without an underscore throws, and
                // that file is skipped.
                key.put("uyhsUn", file.getName().split("_")[1]);
                key.put("KidYhE", config.getInstId());
                key.put("AidtUj", path != null ? "12456754456,4567778999" : "13456");
                key.put("dbinf", config.getDbName());
                String reply = Ion.with(getApplicationContext()).load("POST", config.getText() + "UserAttendance/AIIndex")
                        .setMultipartFile("image", "image/jpeg", file)
                        .setMultipartParameter("anykey", key.toString()).asString().get();
                // Any answer counts as delivered. On an exception the file stays and the loop
                // moves on, so a later multi-upload tries it again.
                if (reply != null) file.delete();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
