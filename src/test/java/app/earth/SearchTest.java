/*
 * Checks that text typed into the search field before and after tapping "Language" is joined in
 * order, both in the field and among the texts on screen. The field helper looks the field up
 * among the views under the window's decor view, and the type helper feeds text to it through its
 * input connection, as a keyboard would.
 */
package app.earth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.inputmethod.EditorInfo;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SearchTest {
    private static FixedCursorEditText field(MainActivity a) {
        List<View> views = new ArrayList<>();
        Screen.all(a.getWindow().getDecorView(), views);
        // Returns the first FixedCursorEditText in the order the list was filled; without one the
        // test fails here rather than with a null later.
        for (View v : views) if (v instanceof FixedCursorEditText) return (FixedCursorEditText) v;
        throw new AssertionError("no search field");
    }

    private static void type(MainActivity a, String s) {
        // A newCursorPosition of 1 puts the cursor just after the committed text, ready for the
        // next call.
        field(a).onCreateInputConnection(new EditorInfo()).commitText(s, 1);
        Screen.idle();
    }

    @Test
    public void typingAfterALanguageChangeGoesOnAtTheEnd() {
        MainActivity a = Screen.start();
        type(a, "Li");
        Screen.tap(a, "Language");
        // If the cursor had moved to the start during the language change, the field would read
        // "onLi", not "Lion".
        type(a, "on");
        assertEquals("Lion", field(a).getText().toString());
        assertTrue(Screen.texts(a.getWindow().getDecorView()).contains("Lion"));
    }
}
