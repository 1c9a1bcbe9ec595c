/*
 * Draws one ML Kit face on a GraphicOverlay as a box whose colour shows whether the face passes a
 * framing and pose check. draw maps the bounding box into overlay pixels and first tests that the
 * box is at least half the screen wide, crosses the vertical middle, and keeps a margin from both
 * sides. Only a framed face is then checked for open eyes and head angles. A pass draws a green
 * box with contour points and adds one to a static streak counter. A failed pose or exception
 * draws a red box; a failed framing test draws nothing. Both reset the counter.
 */
package com.obvaza.adminv2.facedetectornew.render;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.util.Log;

import app.ScreenSize;

import com.google.mlkit.vision.face.Face;
import com.google.mlkit.vision.face.FaceContour;
import com.obvaza.adminv2.facedetectornew.GraphicOverlay;

import java.util.Locale;

public class FaceGraphic extends GraphicOverlay.Graphic {
  /**
   * Volatile and copied to a local at the start of draw, so one draw call uses a single face
   * reference; null means nothing is drawn.
   */
  private volatile Face face;
  private final Paint landmarkPaint;
  private final Paint[] textPaints;
  private final Paint[] boxPaints;
  private final Paint[] fillPaints;
  /**
   * Each row is {text colour, box and fill colour}; row 3 (white on red) and row 4 (white on
   * green) give the fail and pass boxes.
   */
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


  /**
   * Builds one text, stroke and fill paint per colour row, so paint index i always matches
   * colorPairs row i.
   */
  FaceGraphic(
      GraphicOverlay overlay,
      Face face,Bitmap trackerBoxImage, Context context) {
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
  private static   int passedFrames =0;
  @Override
  public void draw(Canvas canvas) {
    Face face = this.face;
    if (face == null) {
      return;
    }

    // Screen height and width; the framing test compares the translated box with these, so they
    // must be in the same pixel units as translateX and translateY output.
    float t = ScreenSize.height;
    float x = ScreenSize.width;
    // Draws a bounding box around the face.
    float x11 = translateX(face.getBoundingBox().centerX());
    float y11 = translateY(face.getBoundingBox().centerY());
    Log.d("test124334", "x: " + x11 + ", y: " + y11);
    // The box is rebuilt from the translated centre, plus and minus half the scaled width and
    // height.
    float xOffset = scale(face.getBoundingBox().width() / 2.0f);
    float yOffset = scale(face.getBoundingBox().height() / 2.0f);
    float left = x11 - xOffset;
    float top = y11 - yOffset;
    float right = x11 + xOffset;
    float bottom = y11 + yOffset;

    Log.d("test124334", "left: " + left + ", top: " + top + ", right: " + right + ", bottom: " + bottom);

    // Colour slot is the tracking id modulo 10, made non-negative: id 23 gives 3, id -23 gives -3
    // and then 3. Without tracking the slot is 0.
    int id = face.getTrackingId() == null ? 0 : Math.abs((face.getTrackingId() % 10));

    // Width of the widest label among the ID and whichever probabilities are present.
    float textWidth = textPaints[id].measureText("ID: " + face.getTrackingId());

    if (face.getSmilingProbability() != null) {
      textWidth =
          Math.max(
              textWidth,
              textPaints[id]
                  .measureText(String.format(Locale.US, "Happiness: %.2f", face.getSmilingProbability())));
    }

    if (face.getLeftEyeOpenProbability() != null) {
      textWidth =
          Math.max(
              textWidth,
              textPaints[id]
                  .measureText(String.format(Locale.US, "Left eye: %.2f", face.getLeftEyeOpenProbability())));
    }

    if (face.getRightEyeOpenProbability() != null) {
      textWidth =
          Math.max(
              textWidth,
              textPaints[id]
                  .measureText(String.format(Locale.US, "Right eye: %.2f", face.getRightEyeOpenProbability())));
    }

    // Side margin of one thirty-second of the screen width, e.g. 33.75 px on a 1080 px wide
    // screen.
    float margin = x / 32;

    // On a 1080 px wide screen, a box from left 100 to right 700 passes: it is 600 wide (at least
    // 540), its left edge lies between 33.75 and 540, and its right edge lies between 540 and
    // 1046.25. Its top must also be above mid-height and its bottom below it.
    if((right - left) >= (x / 2) &&  (top < (t / 2) && bottom > (t / 2)) && (left > (margin) && left < (x / 2)) && (right < x - margin && right > (x / 2))) {

      float headAngleY = face.getHeadEulerAngleY();
      float headAngleZ = face.getHeadEulerAngleZ();
      float headAngleX = face.getHeadEulerAngleX();
      // The eye probabilities are boxed and may be null, as the checks above allow; unboxing null
      // throws, and the catch below counts that as a failed frame.
      try {
        // A pass needs both eyes over 0.90 open, Y and Z head angles within ±6 degrees, and the X
        // angle between -7 and 14 degrees.
        if (!(face.getRightEyeOpenProbability() > 0.90 && face.getLeftEyeOpenProbability() > 0.90 && (headAngleY <= 6.0 && headAngleY >= -6.0) && (headAngleZ <= 6.0 && headAngleZ >= -6.0) && (headAngleX <= 14.0 && headAngleX >= -7.0))) {
          landmarkPaint.setColor(Color.RED);
          /* draw the box red */
          canvas.drawRect(left, top, right, bottom, boxPaints[3]);
/* re-initialize the draw count */
          passedFrames = 0;
        } else {


          passedFrames = passedFrames + 1;
          Log.d("Frame", "draw: " + passedFrames);

/* draw the box green */
          canvas.drawRect(left, top, right, bottom, boxPaints[4]);
          // Contour points are in image coordinates, so each goes through translateX and
          // translateY just as the box corners do.
          for (FaceContour contour : face.getAllContours()) {
            for (PointF point : contour.getPoints()) {
              canvas.drawCircle(translateX(point.x), translateY(point.y), 4.0f, landmarkPaint);
            }
          }
        }



      }catch (Exception e){
        // Any exception during the check counts as a failed frame, so the streak starts over.
        Log.d("TAG", "draw: "+e.toString());
        passedFrames = 0;
      }
    }else {
/* re-initialize the draw count */
      passedFrames = 0;
    }
  }


}
