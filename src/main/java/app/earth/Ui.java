/*
 * The view helpers every screen is built with: the dark palette, dp sizes that follow the tablet
 * scale, text views, rounded pressable buttons and chips, and layout parameters.
 */
package app.earth;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/** Colours, sizes and the small views that MainActivity builds its pages from. */
final class Ui {
    /** Scale of every size made here: 1.25 on tablets, 1.0 on phones. */
    static float scale = 1f;

    static final int BG = 0xFF121418;      // the screen
    static final int BTN = 0xFF2C323B;     // buttons and the search field
    static final int CARD = 0xFF1E2329;    // tiles, cards and fact rows
    static final int TEXT = 0xFFF1F3F5;
    static final int DIM = 0xFFA7B0BA;     // readable on BG and CARD
    static final int ACCENT = 0xFFFFC94D;  // titles; black text reads on it

    private Ui() {}

    static int dp(Context c, float v) { return dpFixed(c, v * scale); }

    static int dpFixed(Context c, float v) {
        return Math.round(v * c.getResources().getDisplayMetrics().density);
    }

    static TextView text(Context c, String s, float sizeSp, int colour, boolean bold) {
        TextView t = new TextView(c);
        t.setText(s);
        t.setTextSize(sizeSp * scale);
        t.setTextColor(colour);
        if (bold) t.setTypeface(Typeface.DEFAULT_BOLD);
        return t;
    }

    static TextView button(Context c, String label, int bg, int fg, View.OnClickListener click) {
        TextView b = text(c, label, 16, fg, true);
        b.setGravity(Gravity.CENTER);
        b.setPadding(dp(c, 14), dp(c, 10), dp(c, 14), dp(c, 10));
        b.setMinHeight(dp(c, 44));
        pressable(b, bg, 12, c);
        b.setOnClickListener(click);
        return b;
    }

    /** A chip: the selected one is filled with the accent colour and has black text. */
    static TextView chip(Context c, String label, boolean selected, View.OnClickListener click) {
        TextView b = button(c, label, selected ? ACCENT : BTN, selected ? Color.BLACK : TEXT, click);
        b.setSelected(selected);
        return b;
    }

    static LinearLayout.LayoutParams lp(int w, int h, float weight) {
        return new LinearLayout.LayoutParams(w, h, weight);
    }

    static LinearLayout.LayoutParams lpMargin(Context c, int w, int h, float weight,
                                              int l, int t, int r, int b) {
        LinearLayout.LayoutParams p = lp(w, h, weight);
        p.setMargins(dp(c, l), dp(c, t), dp(c, r), dp(c, b));
        return p;
    }

    static Drawable round(int colour, float radiusDp, Context c) {
        GradientDrawable g = new GradientDrawable();
        g.setColor(colour);
        g.setCornerRadius(dp(c, radiusDp));
        return g;
    }

    /** The rounded background, a lighter shade of it while pressed. */
    static void pressable(View v, int colour, float radiusDp, Context c) {
        StateListDrawable s = new StateListDrawable();
        int pressed = Color.argb(255, lighter(Color.red(colour)), lighter(Color.green(colour)),
                lighter(Color.blue(colour)));
        s.addState(new int[]{android.R.attr.state_pressed}, round(pressed, radiusDp, c));
        s.addState(new int[0], round(colour, radiusDp, c));
        v.setBackground(s);
    }

    private static int lighter(int channel) { return channel + (255 - channel) * 3 / 10; }
}
