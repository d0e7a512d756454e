package app.earth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The test build names the recipient 070 000 00 00 (src/test/resources/app/earth/cfg.properties). */
@RunWith(RobolectricTestRunner.class)
public class AboutTest {
    private static void install(Context c, String pkg) {
        PackageInfo p = new PackageInfo();
        p.packageName = pkg;
        shadowOf(c.getPackageManager()).installPackage(p);
    }

    private static MainActivity about() {
        MainActivity a = Screen.start();
        Screen.tap(a, "Menu");
        Screen.tap(a, "About");
        return a;
    }

    @Test
    public void aboutShowsNameVersionAndTagline() {
        MainActivity a = about();
        List<String> t = Screen.texts(Screen.top(a));
        assertTrue(t.toString(), t.contains("Animal Book") && t.contains("version 1.1")
                && t.contains("A picture book of animals in Swedish, English and Russian."));
    }

    @Test
    public void swishOpensItsPaymentWhenInstalledAndSaysWhenNot() {
        MainActivity a = about();
        Screen.tap(a, "Swish");
        assertEquals("The app is not installed.", ShadowToast.getTextOfLatestToast());
        install(a, Pay.SWISH_PKG);
        Screen.tap(a, "Swish");
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(Pay.SWISH_PKG, i.getPackage());
        assertEquals("https://app.swish.nu/1/p/sw/?sw=46700000000&msg=Animal%20Book", i.getData().toString());
    }

    @Test
    public void vippsCopiesTheNumberAndLaunchesTheApp() {
        MainActivity a = Screen.start();
        install(a, "no.dnb.vipps");
        ComponentName main = new ComponentName("no.dnb.vipps", "no.dnb.vipps.Main");
        IntentFilter f = new IntentFilter(Intent.ACTION_MAIN);
        f.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(a.getPackageManager()).addActivityIfNotPresent(main);
        shadowOf(a.getPackageManager()).addIntentFilterForActivity(main, f);
        Screen.tap(a, "Menu");
        Screen.tap(a, "About");
        Screen.tap(a, "Vipps / MobilePay");
        assertEquals("no.dnb.vipps", shadowOf(a).getNextStartedActivity().getComponent().getPackageName());
        ClipboardManager cm = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("+46700000000", cm.getPrimaryClip().getItemAt(0).getText().toString());
    }
}
