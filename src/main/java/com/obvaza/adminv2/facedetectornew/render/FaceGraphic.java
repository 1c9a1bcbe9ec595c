package com.obvaza.adminv2.facedetectornew.render;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.util.Log;

import app.ScreenSize;

import c.b.e.b.b.a_2;
import c.b.e.b.b.b_2;

import com.obvaza.adminv2.facedetectornew.GraphicOverlay;

import java.util.Locale;

public class FaceGraphic extends GraphicOverlay.Graphic {
  private volatile a_2 face;
  private final Paint landmarkPaint;
  private final Paint[] textPaints;
  private final Paint[] boxPaints;
  private final Paint[] fillPaints;
  private static final int[][] colorPairs = {
      {Color.BLACK, Color.WHITE},
      {Color.WHITE, Color.MAGENTA},
      {Color.BLACK, Color.LTGRAY},
      {Color.WHITE, Color.RED},
      {Color.WHITE, Color.GREEN},
      {Color.WHITE, Color.DKGRAY},
      {Color.BLACK, Color.CYAN},
      {Color.BLACK, Color.YELLOW},
      {Color.WHITE, Color.BLACK},
      {Color.BLACK, Color.BLUE}
  };


  FaceGraphic(
      GraphicOverlay overlay,
      a_2 face,Bitmap trackerBoxImage, Context context) {
    super(overlay);
    this.face = face;
    landmarkPaint = new Paint();
    landmarkPaint.setColor(Color.GREEN);

    int numColors = colorPairs.length;
    textPaints = new Paint[numColors];
    boxPaints = new Paint[numColors];
    fillPaints = new Paint[numColors];
    for (int i = 0; i < numColors; i++) {
      textPaints[i] = new Paint();
      textPaints[i].setColor(colorPairs[i][0] /* text color */);
      textPaints[i].setTextSize(30.0f);

      boxPaints[i] = new Paint();
      boxPaints[i].setColor(colorPairs[i][1] /* background color */);
      boxPaints[i].setStyle(Paint.Style.STROKE);
      boxPaints[i].setStrokeWidth(5.0f);

      fillPaints[i] = new Paint();
      fillPaints[i].setColor(colorPairs[i][1] /* background color */);
      fillPaints[i].setStyle(Paint.Style.FILL);

    }
  }

  // Number of consecutive frames in which the face passed all checks.
  private static   int rr =0;
  @Override
  public void draw(Canvas canvas) {
    a_2 face = this.face;
    if (face == null) {
      return;
    }

    float t = ScreenSize.height;
    float x = ScreenSize.width;
    // Draws a bounding box around the face.
    float x11 = translateX(face.b().centerX());
    float y11 = translateY(face.b().centerY());
    Log.d("test124334", "x: " + x11 + ", y: " + y11);
    float xOffset = scale(face.b().width() / 2.0f);
    float yOffset = scale(face.b().height() / 2.0f);
    float left = x11 - xOffset;
    float top = y11 - yOffset;
    float right = x11 + xOffset;
    float bottom = y11 + yOffset;

    Log.d("test124334", "left: " + left + ", top: " + top + ", right: " + right + ", bottom: " + bottom);

    int id = face.i() == null ? 0 : Math.abs((face.i() % 10));

    float textWidth = textPaints[id].measureText("ID: " + face.i());

    if (face.h() != null) {
      textWidth =
          Math.max(
              textWidth,
              textPaints[id]
                  .measureText(String.format(Locale.US, "Happiness: %.2f", face.h())));
    }

    if (face.f() != null) {
      textWidth =
          Math.max(
              textWidth,
              textPaints[id]
                  .measureText(String.format(Locale.US, "Left eye: %.2f", face.f())));
    }

    if (face.g() != null) {
      textWidth =
          Math.max(
              textWidth,
              textPaints[id]
                  .measureText(String.format(Locale.US, "Right eye: %.2f", face.f())));
    }

    float margin = x / 32;

    if((right - left) >= (x / 2) &&  (top < (t / 2) && bottom > (t / 2)) && (left > (margin) && left < (x / 2)) && (right < x - margin && right > (x / 2))) {

      float headAngleY = face.d();
      float headAngleZ = face.e();
      float headAngleX = face.c();
      try {
        if (!(face.g() > 0.90 && face.f() > 0.90 && (headAngleY <= 6.0 && headAngleY >= -6.0) && (headAngleZ <= 6.0 && headAngleZ >= -6.0) && (headAngleX <= 14.0 && headAngleX >= -7.0))) {
          landmarkPaint.setColor(Color.RED);
          /* draw the box red */
          canvas.drawRect(left, top, right, bottom, boxPaints[3]);
/* re-initialize the draw count */
          rr = 0;
        } else {


          rr = rr + 1;
          Log.d("Frame", "draw: " + rr);

/* draw the box green */
          canvas.drawRect(left, top, right, bottom, boxPaints[4]);
          for (b_2 contour : face.a()) {
            for (PointF point : contour.a()) {
              canvas.drawCircle(translateX(point.x), translateY(point.y), 4.0f, landmarkPaint);
            }
          }
        }



      }catch (Exception e){
        Log.d("TAG", "draw: "+e.toString());
        rr = 0;
      }
    }else {
/* re-initialize the draw count */
      rr = 0;
    }
  }


}
