/*
 * Reads a bundled text asset, fills the contact placeholder from a string resource, and shows the
 * result in a scrollable, selectable dark dialog. show calls text, which yields "" on any failure.
 */
package app.earth;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/** The licensing statement from assets/LICENSE.txt, with {CONTACT} filled from R.string.contact_email. */
final class License {
    private License() {}

    static String text(Context c) {
        try (InputStream in = c.getAssets().open("LICENSE.txt")) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            // Reads 4096-byte chunks until end of stream, then decodes once as UTF-8.
            for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
            return new String(out.toByteArray(), StandardCharsets.UTF_8)
                    .replace("{CONTACT}", c.getString(R.string.contact_email));
        } catch (Exception e) {
            // Any failure, such as a missing asset or resource, returns "", so show still opens
            // the dialog with an empty body.
            return "";
        }
    }

    /** Dialog panel with the statement. */
    static void show(Activity a) {
        TextView t = new TextView(a);
        t.setText(text(a));
        t.setTextSize(15f);
        t.setTextColor(Color.parseColor("#E0E0E0"));
        t.setLineSpacing(0, 1.15f);
        t.setTextIsSelectable(true);
        // Converts 20 dp to pixels, e.g. density 2.0 gives 40 px at the sides and 20 px top and
        // bottom.
        int pad = Math.round(20 * a.getResources().getDisplayMetrics().density);
        t.setPadding(pad, pad / 2, pad, pad / 2);
        // The ScrollView lets long text scroll inside the dialog.
        ScrollView sv = new ScrollView(a);
        sv.addView(t);
        new AlertDialog.Builder(a, AlertDialog.THEME_DEVICE_DEFAULT_DARK)
                .setTitle("Terms of use")
                .setView(sv)
                .setPositiveButton(a.getString(android.R.string.ok), null)
                .show();
    }
}
