/* Test helper: drives MainActivity as a user would, by the texts and descriptions on screen. */
package app.earth;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

final class Screen {
    private Screen() {}

    static void setting(String key, String value) {
        RuntimeEnvironment.getApplication().getSharedPreferences("earth", Context.MODE_PRIVATE)
                .edit().putString(key, value).commit();
    }

    static MainActivity start() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return a;
    }

    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    /** The top of what the user sees: the newest open dialog, else the activity. */
    static View top(MainActivity a) {
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() ? d.getWindow().getDecorView() : a.getWindow().getDecorView();
    }

    static void all(View v, List<View> out) {
        out.add(v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) all(((ViewGroup) v).getChildAt(i), out);
    }

    static List<String> texts(View root) {
        List<String> out = new ArrayList<>();
        List<View> views = new ArrayList<>();
        all(root, views);
        for (View v : views) if (v instanceof TextView) out.add(((TextView) v).getText().toString());
        return out;
    }

    /** The view showing this text, or described by it. */
    static View find(View root, String label) {
        List<View> views = new ArrayList<>();
        all(root, views);
        for (View v : views)
            if (v instanceof TextView && ((TextView) v).getText().toString().equals(label)
                    || label.contentEquals(String.valueOf(v.getContentDescription()))) return v;
        fail("no \"" + label + "\" in " + texts(root));
        return null;
    }

    /** Taps the view (or the tile or card holding it) and lets the main thread run. */
    static void tap(MainActivity a, String label) {
        View v = find(top(a), label);
        while (!v.hasOnClickListeners() && v.getParent() instanceof View) v = (View) v.getParent();
        v.performClick();
        idle();
    }

    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            idle();
            if (done.getAsBoolean()) return;
            Thread.sleep(20);
        }
        fail("waited 10 s");
    }
}
