package app.earth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BookTest {
    @Test
    public void entranceShowsATilePerGroupWithItsCount() {
        MainActivity a = Screen.start();
        List<String> t = Screen.texts(a.getWindow().getDecorView());
        assertEquals(2, a.book.groups.size());
        assertEquals("26", t.get(t.indexOf("Däggdjur") + 1));
        assertEquals("2", t.get(t.indexOf("Utdöda djur") + 1));
    }

    @Test
    public void bigGroupOpensItsChooserAndSmallOneItsList() {
        MainActivity a = Screen.start();
        Screen.tap(a, "Däggdjur");
        List<String> t = Screen.texts(a.getWindow().getDecorView());
        assertEquals("26", t.get(t.indexOf("Alla") + 1));
        assertEquals("14", t.get(t.indexOf("Vilda djur") + 1));
        assertFalse(t.contains("Fladdermöss"));
        Screen.tap(a, "Back");
        Screen.tap(a, "Utdöda djur");
        t = Screen.texts(a.getWindow().getDecorView());
        assertTrue(t.contains("Dront") && t.contains("Ullhårig mammut"));
    }

    @Test
    public void extinctItemShowsPastTenseLabels() {
        MainActivity a = Screen.start();
        Screen.tap(a, "Utdöda djur");
        Screen.tap(a, "Dront");
        List<String> t = Screen.texts(a.getWindow().getDecorView());
        assertTrue(t.contains("Åt") && t.contains("Levde"));
        assertFalse(t.contains("Äter"));
    }

    @Test
    public void termsOfUseShowTheContactAddress() {
        MainActivity a = Screen.start();
        Screen.tap(a, "Menu");
        Screen.tap(a, "Terms of use");
        assertTrue(String.join("\n", Screen.texts(Screen.top(a))).contains("contact@example.org"));
    }
}
