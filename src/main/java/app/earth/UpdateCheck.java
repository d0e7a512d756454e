/*
 * Tells the installed version and asks the update address whether a newer one is published. The
 * address is the "update" setting in the "earth" preferences; it answers with a small JSON
 * document, {"version": "1.2", "url": "<download page>"}. Asking runs off the main thread and the
 * answer is shown on it.
 */
package app.earth;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

final class UpdateCheck {
    private UpdateCheck() {}

    /** "version 1.1", from the installed package. */
    static String versionLine(Context c) { return "version " + installed(c); }

    private static String installed(Context c) {
        try {
            return c.getPackageManager().getPackageInfo(c.getPackageName(), 0).versionName;
        } catch (Exception e) {
            return "?";
        }
    }

    /** The menu's question: always answers, newer, newest or unreachable. */
    static void status(Activity a) { ask(a, false); }

    /** The question on start: tells only of a newer version. */
    static void auto(Activity a) { ask(a, true); }

    private static void ask(Activity a, boolean quiet) {
        String address = a.getSharedPreferences("earth", Context.MODE_PRIVATE).getString("update", "");
        String mine = installed(a);
        Handler main = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            JSONObject latest;
            try {
                latest = new JSONObject(fetch(address));
            } catch (Exception e) {
                latest = null;
            }
            final JSONObject got = latest;
            main.post(() -> {
                if (a.isFinishing() || a.isDestroyed()) return;
                boolean newer = got != null && newer(got.optString("version"), mine);
                if (quiet && !newer) return;
                AlertDialog.Builder b = new AlertDialog.Builder(a, AlertDialog.THEME_DEVICE_DEFAULT_DARK)
                        .setTitle("Updates of this app")
                        .setNegativeButton("Close", null);
                String now = "Installed: version " + mine + "\n";
                if (got == null) b.setMessage(now + "The update address could not be reached.");
                else if (!newer) b.setMessage(now + "This is the newest version.");
                else {
                    String url = got.optString("url");
                    b.setMessage(now + "Newer: version " + got.optString("version") + "\n" + url);
                    b.setPositiveButton("Download", (d, w) -> {
                        try {
                            a.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                        } catch (RuntimeException e) {
                            // No browser: the address stays readable in the message.
                        }
                    });
                }
                b.show();
            });
        }).start();
    }

    private static String fetch(String address) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(address).openConnection();
        c.setConnectTimeout(10000);
        c.setReadTimeout(10000);
        try (InputStream in = c.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } finally {
            c.disconnect();
        }
    }

    /** Compares dotted versions part by part: "1.10" is newer than "1.9". */
    private static boolean newer(String theirs, String mine) {
        String[] t = theirs.split("\\."), m = mine.split("\\.");
        for (int i = 0; i < Math.max(t.length, m.length); i++) {
            int a = i < t.length ? num(t[i]) : 0, b = i < m.length ? num(m[i]) : 0;
            if (a != b) return a > b;
        }
        return false;
    }

    private static int num(String s) {
        try { return Integer.parseInt(s.trim()); } catch (NumberFormatException e) { return 0; }
    }
}
