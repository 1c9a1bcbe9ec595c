// Stand-in for MaterialShowcaseView, which no registry serves.
package uk.co.deanwild.materialshowcaseview;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Stands in for MaterialShowcaseView's MaterialShowcaseSequence: dims the screen and shows each added
 * tip beside a frame round its target, one after another as each is dismissed; a sequence id that
 * has run to its end does not show again.
 */
public class MaterialShowcaseSequence {

    private final Activity activity;
    private final String sequenceId;
    private final List<Object[]> items = new ArrayList<>();
    private ShowcaseConfig config = new ShowcaseConfig();

    public MaterialShowcaseSequence(Activity activity, String sequenceID) {
        this.activity = activity;
        this.sequenceId = sequenceID;
    }

    public void setConfig(ShowcaseConfig config) {
        this.config = config;
    }

    public MaterialShowcaseSequence addSequenceItem(View targetView, String content, String dismissText) {
        items.add(new Object[]{targetView, content, dismissText});
        return this;
    }

    public void start() {
        // An unfinished sequence always starts again at its first tip, because progress is only
        // written when the last tip is dismissed; the library stores the position after each
        // dismissal and resumes from there.
        if (prefs().getInt("status_" + sequenceId, 0) != -1) {
            // Only the first tip waits for config.delay here, whereas the library applies the
            // configured delay to every item.
            activity.getWindow().getDecorView().postDelayed(() -> show(0), config.delay);
        }
    }

    private SharedPreferences prefs() {
        return activity.getSharedPreferences("material_showcaseview_prefs", Context.MODE_PRIVATE);
    }

    private void show(final int position) {
        if (position == items.size()) {
            prefs().edit().putInt("status_" + sequenceId, -1).apply();
            return;
        }
        if (activity.isFinishing()) return;
        final ViewGroup root = (ViewGroup) activity.getWindow().getDecorView();
        final View target = (View) items.get(position)[0];
        final int[] at = new int[2];
        target.getLocationInWindow(at);
        final Paint ring = new Paint(Paint.ANTI_ALIAS_FLAG);
        ring.setStyle(Paint.Style.STROKE);
        ring.setStrokeWidth(6);
        ring.setColor(Color.WHITE);
        final LinearLayout tip = new LinearLayout(activity) {
            @Override
            protected void onDraw(Canvas canvas) {
                // A white rectangle is drawn round the target, whereas the library by default cuts
                // a circle out of the dimmed backdrop.
                canvas.drawRect(at[0] - 8, at[1] - 8, at[0] + target.getWidth() + 8, at[1] + target.getHeight() + 8, ring);
            }
        };
        tip.setWillNotDraw(false);
        tip.setOrientation(LinearLayout.VERTICAL);
        tip.setBackgroundColor(0xDD000000);
        tip.setClickable(true);
        int pad = 48;
        if (at[1] + target.getHeight() / 2 < root.getHeight() / 2) {
            tip.setGravity(Gravity.TOP);
            tip.setPadding(pad, at[1] + target.getHeight() + pad, pad, pad);
        } else {
            tip.setGravity(Gravity.BOTTOM);
            tip.setPadding(pad, pad, pad, root.getHeight() - at[1] + pad);
        }
        TextView content = new TextView(activity);
        content.setText((String) items.get(position)[1]);
        content.setTextColor(Color.WHITE);
        content.setTextSize(18);
        tip.addView(content);
        Button dismiss = new Button(activity);
        dismiss.setText((String) items.get(position)[2]);
        dismiss.setOnClickListener(v -> {
            root.removeView(tip);
            show(position + 1);
        });
        tip.addView(dismiss, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        root.addView(tip, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }
}
