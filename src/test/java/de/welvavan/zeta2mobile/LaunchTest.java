/*
 * Checks two things about the launcher screen. First, starting it leaves the default
 * uncaught-exception handler working, so an exception on a new thread still reaches the handler
 * set before any app class loads. Second, it shows an action bar with logo and padded title, three
 * menu items and a hidden log status line.
 */
package de.welvavan.zeta2mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.Menu;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import de.welvavan.zeta2mobile.connect.ConnectByQRCodeActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    /** Stands for Android's own handler, which ends the app; it is in place before the app's classes load. */
    private static final List<Throwable> UNCAUGHT = new ArrayList<>();

    static {
        Thread.setDefaultUncaughtExceptionHandler((thread, throwable) -> UNCAUGHT.add(throwable));
    }

    @Test
    public void uncaughtExceptionsStillReachTheSystemHandler() throws Exception {
        new Host();
        Robolectric.buildActivity(ConnectByQRCodeActivity.class).setup();
        // A thread with no handler of its own, so its exception goes to whichever default handler
        // is in effect after the launch.
        Thread thread = new Thread(() -> {
            throw new IllegalStateException("broken");
        });
        thread.start();
        thread.join();
        // Exactly one entry: the throwable reached the recording handler once, unchanged.
        assertEquals("[java.lang.IllegalStateException: broken]", UNCAUGHT.toString());
    }

    @Test
    public void launcherScreenShowsButtonActionBarAndMenu() {
        new Host();
        ConnectByQRCodeActivity activity = Robolectric.buildActivity(ConnectByQRCodeActivity.class).setup().get();
        ActionBar actionBar = activity.getSupportActionBar();
        assertNotNull(actionBar);
        // Three non-breaking spaces lead the title, keeping it apart from the logo.
        assertEquals("\u00a0\u00a0\u00a0Zeta2 Mobile", actionBar.getTitle().toString());
        assertTrue((actionBar.getDisplayOptions() & ActionBar.DISPLAY_USE_LOGO) != 0);
        // A PopupMenu supplies a real Menu to fill without any anchor view.
        Menu menu = new PopupMenu(activity, null).getMenu();
        assertTrue(activity.onCreateOptionsMenu(menu));
        assertEquals("Settings", menu.findItem(R.id.settingsMenuItem).getTitle());
        assertEquals("Help", menu.findItem(R.id.helpMenuItem).getTitle());
        assertEquals("Connect manually", menu.findItem(R.id.connectManuallyMenuItem).getTitle());
        TextView status = activity.findViewById(R.id.displayLoggingState);
        // Hidden, since no log file was prepared for this launch.
        assertEquals(android.view.View.GONE, status.getVisibility());
    }
}
