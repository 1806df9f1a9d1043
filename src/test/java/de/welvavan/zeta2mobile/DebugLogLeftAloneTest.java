/*
 * Checks that a log file already holding text when the app's classes first load is not written to.
 * The launcher screen reports the log as finished, and the file keeps its earlier content byte for
 * byte.
 */
package de.welvavan.zeta2mobile;

import static org.junit.Assert.assertEquals;

import android.os.Environment;
import android.widget.TextView;

import de.welvavan.zeta2mobile.connect.ConnectByQRCodeActivity;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The debug log reads its file once, as its class loads: this class runs in a JVM of its own. */
@RunWith(RobolectricTestRunner.class)
public class DebugLogLeftAloneTest {

    @Test
    public void nonEmptyLogFileIsLeftAlone() throws Exception {
        // Same file name and folder as in DebugLogTest; only its content differs, so the outcome
        // turns on the file being non-empty.
        File log = new File(Environment.getExternalStorageDirectory(), "logfile.txt");
        log.getParentFile().mkdirs();
        Files.write(log.toPath(), "earlier run\n".getBytes(StandardCharsets.UTF_8));
        Host host = new Host();
        TextView status = host.launch(ConnectByQRCodeActivity.class).findViewById(R.id.displayLoggingState);
        assertEquals("Log file finished.", status.getText().toString());
        assertEquals("earlier run\n", new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8));
    }
}
