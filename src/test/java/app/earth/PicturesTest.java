package app.earth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ImageView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubs.WikiStub;

@RunWith(RobolectricTestRunner.class)
public class PicturesTest {
    private static final String NEEDS = "The photo comes from Wikipedia - it needs the internet the first time";
    private HttpServer wiki;

    @After
    public void stop() { if (wiki != null) wiki.stop(0); }

    private String startWiki() throws Exception {
        wiki = WikiStub.start(0);
        String base = "http://127.0.0.1:" + wiki.getAddress().getPort();
        Screen.setting("wiki", base);
        return base;
    }

    private static ImageView photo(View root) {
        java.util.List<View> views = new java.util.ArrayList<>();
        Screen.all(root, views);
        for (View v : views) if (v instanceof ImageView && "Dront".contentEquals(v.getContentDescription())) return (ImageView) v;
        throw new AssertionError("no photo");
    }

    private static MainActivity openDodo() {
        MainActivity a = Screen.start();
        Screen.tap(a, "Utdöda djur");
        Screen.tap(a, "Dront");
        return a;
    }

    @Test
    public void openingAnItemShowsItsPhotoAndCredit() throws Exception {
        String base = startWiki();
        MainActivity a = openDodo();
        View root = a.getWindow().getDecorView();
        Screen.waitFor(() -> Screen.texts(root).contains("Photo: Wikipedia · who took it?"));
        assertTrue(photo(root).getDrawable() != null);
        Screen.tap(a, "Photo: Wikipedia · who took it?");
        assertEquals(base + "/wiki/File:Dodo.png",
                shadowOf(a).getNextStartedActivity().getData().toString());
    }

    @Test
    public void fetchAllFetchesEveryMissingPhoto() throws Exception {
        startWiki();
        MainActivity a = Screen.start();
        Screen.tap(a, "Menu");
        Screen.tap(a, "Fetch all photos now");
        assertEquals("Fetching 28 photos… (about 1 minutes)", ShadowToast.getTextOfLatestToast());
        File dir = new File(a.getFilesDir(), "photos");
        Screen.waitFor(() -> dir.list((d, n) -> n.endsWith(".img")).length == 28);
        Screen.tap(a, "Menu");
        Screen.tap(a, "Fetch all photos now");
        assertEquals("All photos are already in the app.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void failedLookupLeavesTheEmoji() throws Exception {
        Screen.setting("wiki", "http://127.0.0.1:1");
        MainActivity a = openDodo();
        Thread.sleep(1000);
        Screen.idle();
        View root = a.getWindow().getDecorView();
        assertTrue(Screen.texts(root).contains(NEEDS));
        assertNull(photo(root).getDrawable());
        assertEquals(View.VISIBLE, Screen.find(root, "🦤").getVisibility());
    }
}
