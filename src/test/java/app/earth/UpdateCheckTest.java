/*
 * Tests the update check against a local HTTP server from UpdateStub, which answers every request
 * with a chosen version and download address. The app's "update" setting is pointed at that
 * server. The app itself is version 1.1, as the menu label shows. Each test waits for the dialog
 * message that the check produces.
 */
package app.earth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.UpdateStub;

@RunWith(RobolectricTestRunner.class)
public class UpdateCheckTest {
    private static final String DOWNLOAD = "http://127.0.0.1/earth-1.2.apk";
    /**
     * Stays null in a test that never publishes, which is why stop checks it before stopping with
     * no delay.
     */
    private HttpServer server;

    @After
    public void stop() { if (server != null) server.stop(0); }

    private void publish(String version) throws Exception {
        // Port 0 lets the server take any free port, which is then read back to build the
        // setting's URL.
        server = UpdateStub.start(0, version, DOWNLOAD);
        Screen.setting("update", "http://127.0.0.1:" + server.getAddress().getPort() + "/latest.json");
    }

    private static String answer() throws InterruptedException {
        // The dialog appears only after the server has answered, so the test waits until one is
        // showing with a message before reading it.
        Screen.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage() != null);
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    private static String askFromMenu(MainActivity a) throws InterruptedException {
        Screen.tap(a, "Menu");
        Screen.tap(a, "Updates of this app · version 1.1");
        return answer();
    }

    @Test
    public void onStartANewerVersionIsOffered() throws Exception {
        publish("1.2");
        MainActivity a = Screen.start();
        assertTrue(answer().contains("Newer: version 1.2"));
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // The positive button must start an activity whose data is the published download address.
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Screen.idle();
        assertEquals(DOWNLOAD, shadowOf(a).getNextStartedActivity().getData().toString());
    }

    @Test
    public void theMenuShowsANewerVersionAndWhereToGetIt() throws Exception {
        // "1.10" must count as newer than the app's "1.1".
        publish("1.10");
        MainActivity a = Screen.start();
        answer();
        // The start-up offer is awaited and dismissed first, so the next answer() reads the menu's
        // dialog, not this one.
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        String said = askFromMenu(a);
        assertTrue(said, said.contains("Newer: version 1.10") && said.contains(DOWNLOAD));
    }

    @Test
    public void theMenuSaysWhenThisIsTheNewest() throws Exception {
        publish("1.1");
        assertTrue(askFromMenu(Screen.start()).contains("This is the newest version."));
    }

    @Test
    public void theMenuSaysWhenTheAddressCannotBeReached() throws Exception {
        Screen.setting("update", "http://127.0.0.1:1/latest.json");
        assertTrue(askFromMenu(Screen.start()).contains("could not be reached"));
    }
}
