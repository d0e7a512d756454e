/*
 * The About panel: icon, name, version and tagline in a dark dialog like License's, with the
 * Swish and Vipps/MobilePay support buttons when the build names a recipient for them.
 */
package app.earth;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

final class About {
    private About() {}

    static void show(Activity a, String icon, String appName, String version, String tagline) {
        LinearLayout l = new LinearLayout(a);
        l.setOrientation(LinearLayout.VERTICAL);
        l.setGravity(Gravity.CENTER_HORIZONTAL);
        int pad = Math.round(20 * a.getResources().getDisplayMetrics().density);
        l.setPadding(pad, pad / 2, pad, pad / 2);
        l.addView(line(a, icon, 48, false));
        l.addView(line(a, appName, 22, true));
        l.addView(line(a, "version " + version, 14, false));
        l.addView(line(a, tagline, 16, false));
        int w = LinearLayout.LayoutParams.MATCH_PARENT, h = LinearLayout.LayoutParams.WRAP_CONTENT;
        if (Pay.swishAvailable())
            l.addView(Ui.button(a, "Swish", Ui.BTN, Ui.TEXT, v -> tell(a, Pay.openSwish(a, appName))),
                    Ui.lpMargin(a, w, h, 0, 0, 12, 0, 0));
        if (Pay.vippsAvailable())
            l.addView(Ui.button(a, "Vipps / MobilePay", Ui.BTN, Ui.TEXT, v -> tell(a, Pay.openVipps(a))),
                    Ui.lpMargin(a, w, h, 0, 0, 8, 0, 0));
        ScrollView sv = new ScrollView(a);
        sv.addView(l);
        new AlertDialog.Builder(a, AlertDialog.THEME_DEVICE_DEFAULT_DARK)
                .setView(sv)
                .setPositiveButton(a.getString(android.R.string.ok), null)
                .show();
    }

    private static TextView line(Activity a, String s, float sp, boolean bold) {
        TextView t = new TextView(a);
        t.setText(s);
        t.setTextSize(sp);
        t.setTextColor(0xFFE0E0E0);
        t.setGravity(Gravity.CENTER);
        if (bold) t.setTypeface(android.graphics.Typeface.DEFAULT_BOLD);
        return t;
    }

    /** Pay's result codes: 0 opened, 1 the app is not installed, 2 no recipient or no launch. */
    private static void tell(Activity a, int result) {
        if (result == 0) return;
        Toast.makeText(a, result == 1 ? "The app is not installed."
                : "No recipient, or the app could not be opened.", Toast.LENGTH_LONG).show();
    }
}
