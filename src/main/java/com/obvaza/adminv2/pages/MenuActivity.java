/*
 * Base activity that supplies the shared options menu: settings, help, upload, and an un-uploaded
 * item whose visibility and count come from the local database. onCreate sets context and database
 * for subclasses. When the menu is created, a background thread reads the attendance records not
 * yet uploaded. It then updates that menu item on the UI thread.
 */
package com.obvaza.adminv2.pages;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;

import app.database.DatabaseManager;
import app.model.AttendanceEntry;

import com.obvaza.adminv2.R;

import java.util.ArrayList;

public class MenuActivity extends AppCompatActivity {

    Context context;

    MenuItem unuploadedItem;
    MenuItem settingsItem;

    DatabaseManager database;
    ArrayList<app.model.AttendanceRecord> unuploadedList = new ArrayList<>();
    ArrayList<AttendanceEntry> uploadedList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Subclasses such as Help read context, so they must call super.onCreate before using it.
        context = this;
        database = new DatabaseManager(context);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.home, menu);
        unuploadedItem = menu.findItem(R.id.refresh_new);
        settingsItem = menu.findItem(R.id.menu_setting);

        // Hidden until the background count finds at least one record.
        unuploadedItem.setVisible(false);
        settingsItem.setVisible(true);

        refreshUnuploadedCount();

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;

        if (item.getItemId() == R.id.menu_setting) {
            intent = new Intent(context, SettingsPage.class);
            startActivity(intent);
        } else if (item.getItemId() == R.id.refresh) {
            openUploadAttendance();

        } else if (item.getItemId() == R.id.menu_help) {
            intent = new Intent(context, Help.class);
            startActivity(intent);

        } else if (item.getItemId() == R.id.refresh_new) {
            openUploadAttendance();
        }
        else if (item.getItemId() == android.R.id.home) {
            // The home/up arrow acts like Back.
            MenuActivity.this.onBackPressed();
        }

        return true;
    }

    private void openUploadAttendance() {
                Intent intent = new Intent(getApplicationContext(), Upload_Attandance.class);
                startActivity(intent);
    }

    private void refreshUnuploadedCount() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Runs off the UI thread and replaces the list instead of adding to it, so the
                // title shows the latest count, e.g. 3 rows give "Un-Uploaded (3)".
                unuploadedList = database.getAttendanceNotUploaded("0");
                // Menu items are changed only on the UI thread, so the update is posted with
                // runOnUiThread.
                MenuActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (unuploadedList.size() > 0) {
                            unuploadedItem.setVisible(true);
                            unuploadedItem.setTitle("Un-Uploaded (" + unuploadedList.size() + ")");
                        } else {
                            unuploadedItem.setVisible(false);
                        }
                    }
                });
            }
        }).start();

    }
}
