/*
 * The search field: an EditText whose cursor goes to the end whenever its text is set, so a query
 * restored by a rebuild is typed on where the user left it.
 */
package app.earth;

import android.content.Context;
import android.widget.EditText;

public class FixedCursorEditText extends EditText {
    public FixedCursorEditText(Context c) { super(c); }

    @Override
    public void setText(CharSequence text, BufferType type) {
        super.setText(text, type);
        setSelection(length());
    }
}
