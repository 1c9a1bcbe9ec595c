/*
 * Displays the workplace layout only; it binds no views and loads no data.
 */
package com.obvaza.adminv2.pages;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.obvaza.adminv2.R;

public class WorkplacePage extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_workplace_page);
    }
}
