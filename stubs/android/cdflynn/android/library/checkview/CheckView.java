// Stand-in for cdflynn CheckView, which no registry serves.
package cdflynn.android.library.checkview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

/** Stands in for cdflynn's CheckView: draws a ring with a check mark once check() is called. */
public class CheckView extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean checked;

    public CheckView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(4 * getResources().getDisplayMetrics().density);
        paint.setColor(0xFF4CAF50);
    }

    /**
     * Draws the ring and the mark at once on the next frame, whereas cdflynn's CheckView animates
     * them.
     */
    public void check() {
        checked = true;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (!checked) return;
        float x = getWidth() / 2f, y = getHeight() / 2f;
        float r = Math.min(x, y) - paint.getStrokeWidth();
        canvas.drawCircle(x, y, r, paint);
        Path mark = new Path();
        mark.moveTo(x - r * 0.45f, y);
        mark.lineTo(x - r * 0.1f, y + r * 0.35f);
        mark.lineTo(x + r * 0.45f, y - r * 0.3f);
        canvas.drawPath(mark, paint);
    }
}
