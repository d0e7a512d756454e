/*
 * Validates configured recipient numbers and builds launch intents for payment apps. swishNumber
 * normalises digits, vippsNumber and the URL builders reuse it, and cleanMessage restricts the
 * free-text note. openSwish and openVipps read raw numbers from Cfg, check the target package with
 * installed, and report the outcome as the code 0, 1 or 2 instead of throwing. On the VIPPS_PKGS
 * path, the number goes to the clipboard through copySensitive just before launch.
 */
package app.earth;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.PersistableBundle;

/** Opens the Swish or Vipps/MobilePay app for the configured recipient, only on an explicit tap.
 *  Swish gets the number and message in the launch URL; for Vipps/MobilePay the number is copied to
 *  the clipboard (marked sensitive) and the app is launched. */
final class Pay {
    static final String SWISH_PKG = "se.bankgirot.swish";
    static final String[] VIPPS_PKGS = {"no.dnb.vipps", "dk.danskebank.mobilepay"};

    private Pay() {}

    /** Normalize "0700 12 34 56" / "+46 700-12 34 56" to the digits-only international form
     *  "46…"; anything not matching a Swedish number → "". */
    static String swishNumber(String raw) {
        if (raw == null) return "";
        StringBuilder d = new StringBuilder();
        for (int i = 0; i < raw.length(); i++) if (Character.isDigit(raw.charAt(i))) d.append(raw.charAt(i));
        String s = d.toString();
        // "0046…" drops its two leading zeros, and a national "0…" swaps the zero for 46.
        if (s.startsWith("0046")) s = s.substring(2);
        else if (s.startsWith("0")) s = "46" + s.substring(1);
        // Accepts 46 plus 8 to 10 digits. e.g. "0700 12 34 56" gives "0700123456", then
        // "46700123456", which has 9 digits after 46 and passes; "+46 700-12 34 56" yields the
        // same string directly.
        return s.matches("46\\d{8,10}") ? s : "";
    }

    /** The same number with a leading "+", or "" when there is none. */
    static String vippsNumber(String raw) {
        String n = swishNumber(raw);
        // e.g. "0700 12 34 56" becomes "+46700123456".
        return n.isEmpty() ? "" : "+" + n;
    }

    /** The message is free text that lands in a payment intent, so keep it to letters, digits and a
     *  little punctuation, capped at 50 characters. */
    static String cleanMessage(String m) {
        if (m == null) return "";
        StringBuilder b = new StringBuilder();
        // The cap counts kept characters and is checked before each append, and trim can shorten
        // the result further; e.g. "Thanks <3" keeps "Thanks 3".
        for (int i = 0; i < m.length() && b.length() < 50; i++) {
            char c = m.charAt(i);
            if (Character.isLetterOrDigit(c) || " .,-_!?:()".indexOf(c) >= 0) b.append(c);
        }
        return b.toString().trim();
    }

    /** The https payment link with the number and optional message; "" without a valid number. */
    static String swishUrl(String number, String message) {
        String n = swishNumber(number);
        if (n.isEmpty()) return "";
        String msg = cleanMessage(message);
        // Uri.encode percent-encodes the message so spaces and punctuation stay inside the query
        // parameter.
        return "https://app.swish.nu/1/p/sw/?sw=" + n
                + (msg.isEmpty() ? "" : "&msg=" + Uri.encode(msg));
    }

    /** The `swish://payment?data=` form with a JSON payload of payee and optional message; "" without
     *  a valid number. */
    static String swishDataUrl(String number, String message) {
        String n = swishNumber(number);
        if (n.isEmpty()) return "";
        String msg = cleanMessage(message);
        // The JSON is assembled by hand with quotes and backslashes removed from the message, and
        // the whole payload is URL-encoded afterwards.
        String json = "{\"version\":1,\"payee\":{\"value\":\"" + n + "\",\"editable\":false}"
                + (msg.isEmpty() ? "" : ",\"message\":{\"value\":\"" + msg.replace("\\", "").replace("\"", "") + "\",\"editable\":false}")
                + "}";
        return "swish://payment?data=" + Uri.encode(json);
    }

    /** True iff the package is installed. */
    static boolean installed(Context c, String pkg) {
        try {
            // Flag 0 asks for no extra info; any lookup error, runtime ones included, counts as
            // not installed.
            c.getPackageManager().getPackageInfo(pkg, 0);
            return true;
        } catch (PackageManager.NameNotFoundException | RuntimeException e) {
            return false;
        }
    }

    /** Is there a Swish recipient configured? */
    static boolean swishAvailable() { return !swishNumber(Cfg.swishRaw()).isEmpty(); }

    /** Is there a Vipps/MobilePay recipient configured? */
    static boolean vippsAvailable() { return !vippsNumber(Cfg.vippsRaw()).isEmpty(); }

    /** Try to open Swish: 0 = launch made, 1 = Swish not installed, 2 = no recipient configured or no
     *  intent form resolved. Tries the https link first, then the data form, both pinned to Swish. */
    static int openSwish(Activity a, String message) {
        String url = swishUrl(Cfg.swishRaw(), message);
        if (url.isEmpty()) return 2;                 // no recipient configured / unparseable number
        // Checked before launching, so a missing app is reported as 1 rather than as an unresolved
        // intent.
        if (!installed(a, SWISH_PKG)) return 1;
        // The data form cannot be "" here, since it parses the same raw value already validated
        // above.
        String[] tries = {url, swishDataUrl(Cfg.swishRaw(), message)};
        for (String u : tries) {
            // setPackage pins the intent to that package; the first form that starts returns 0,
            // and the second is tried only if the first throws.
            try { a.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(u)).setPackage(SWISH_PKG)); return 0; }
            catch (ActivityNotFoundException | SecurityException e) { /* try next form */ }
        }
        // Reached only when both forms failed to start.
        return 2;
    }

    /** Copy the number and launch the first installed Vipps/MobilePay app: 0 = launched, 1 = none
     *  installed, 2 = no recipient configured or the launch failed. */
    static int openVipps(Activity a) {
        String number = vippsNumber(Cfg.vippsRaw());
        if (number.isEmpty()) return 2;
        String pkg = null;
        // Takes the first installed package in VIPPS_PKGS order.
        for (String p : VIPPS_PKGS) {
            if (installed(a, p)) { pkg = p; break; }
        }
        if (pkg == null) return 1;
        Intent launch = a.getPackageManager().getLaunchIntentForPackage(pkg);
        // A null launch intent means the package has no launchable entry, reported as 2.
        if (launch == null) return 2;
        // Copied only once a launch intent exists, so the clipboard is untouched when nothing can
        // open.
        copySensitive(a, number);
        try { a.startActivity(launch); return 0; }
        catch (ActivityNotFoundException | SecurityException e) { return 2; }
    }

    /** Put text on the clipboard, flagged as sensitive where the platform supports it. */
    private static void copySensitive(Context c, String text) {
        ClipboardManager cm = (ClipboardManager) c.getSystemService(Context.CLIPBOARD_SERVICE);
        if (cm == null) return;
        ClipData clip = ClipData.newPlainText("", text);
        // The sensitivity extra is set only on API 33 and later, and older versions get a plain
        // clip.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            PersistableBundle pb = new PersistableBundle();
            pb.putBoolean("android.content.extra.IS_SENSITIVE", true);
            clip.getDescription().setExtras(pb);
        }
        cm.setPrimaryClip(clip);
    }
}
