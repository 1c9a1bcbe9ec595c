/*
 * Activity that only shows the activity_class_page layout and has no logic beyond the standard
 * creation step.
 */
package com.obvaza.adminv2.pages;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.obvaza.adminv2.R;

public class ClassPage extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_class_page);
    }
}
