/*
 * The start: Robolectric stands in for Android and launches MainActivity, as a phone does when
 * the app's icon is tapped. It stores the server addresses it is given (-Dwiki, -Dupdate) as the
 * app's settings, prints the texts on the screen and saves a picture of it to target/start.png.
 * Kept out of the normal test run; the README gives the command.
 */
package app.earth;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class Start {
    @Test
    public void start() throws Exception {
        for (String key : new String[]{"wiki", "update"})
            if (System.getProperty(key) != null) Screen.setting(key, System.getProperty(key));
        MainActivity a = Screen.start();
        Thread.sleep(2000);  // lets the update check answer
        Screen.idle();
        View screen = a.getWindow().getDecorView();
        for (String t : Screen.texts(screen)) if (!t.isEmpty()) System.out.println(t);
        if (Screen.top(a) != screen) {
            System.out.println("-- dialog --");
            for (String t : Screen.texts(Screen.top(a))) if (!t.isEmpty()) System.out.println(t);
        }
        Bitmap b = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(b));
        try (OutputStream out = new FileOutputStream("target/start.png")) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen saved to target/start.png");
    }
}
