/*
 * Displays the image file whose path arrives in the "file" extra.
 */
package com.obvaza.adminv2.facedetectornew;

import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.obvaza.adminv2.R;

/** Shows the face image captured by CameraXLivePreviewActivity (extra "file"). */
public class FaceResultActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_face_result);
        ImageView faceImage = findViewById(R.id.face_image);
        // decodeFile gives null for a missing or unreadable path, which leaves the view without a
        // bitmap.
        faceImage.setImageBitmap(BitmapFactory.decodeFile(getIntent().getStringExtra("file")));
    }
}
