/*
 * Creates an empty log file before the app's classes load, so the debug log traces into it. It
 * then makes a manual connection that the other side refuses and backs out of the progress screen.
 * The trace is read back and checked for its line shapes, the BEGIN, END and FAILED entries of
 * ZetaConnection's calls, and the absence of calls made while logging. A later launch reports the
 * log as finished, and the file does not grow.
 */
package de.welvavan.zeta2mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import android.widget.TextView;

import de.welvavan.zeta2mobile.connect.ConnectByQRCodeActivity;
import de.welvavan.zeta2mobile.connect.ConnectManuallyActivity;
import de.welvavan.zeta2mobile.connect.InProgressAnimationActivity;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The debug log reads its file once, as its class loads: this class runs in a JVM of its own. */
@RunWith(RobolectricTestRunner.class)
public class DebugLogTest {

    @Test
    public void emptyLogFileGetsTheTraceUntilThePreviousWifiIsRestored() throws Exception {
        File log = new File(Environment.getExternalStorageDirectory(), "logfile.txt");
        log.getParentFile().mkdirs();
        // createNewFile returns false when the file is already there, so the test stops rather
        // than run on a file whose content would change the log's behaviour.
        assertTrue(log.createNewFile());
        Host host = new Host();
        TextView status = host.launch(ConnectByQRCodeActivity.class).findViewById(R.id.displayLoggingState);
        assertEquals("Writing log file\u2026", status.getText().toString());

        ConnectManuallyActivity manual = host.launch(ConnectManuallyActivity.class);
        ((TextView) manual.findViewById(R.id.hostEdit)).setText("scanner.test:1");
        ((TextView) manual.findViewById(R.id.sessionEdit)).setText("S");
        host.click(manual, "Connect");
        ((InProgressAnimationActivity) host.next(manual)).onBackPressed();
        host.run();

        String trace = new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
        String thread = "(" + Thread.currentThread().getName() + ") ";
        // Lines are split on CRLF; each must start with the thread name in parentheses, with " > "
        // or with "]".
        for (String line : trace.split("\r\n")) {
            assertTrue(line, line.startsWith(thread) || line.startsWith(" > ") || line.startsWith("]"));
        }
        assertTrue(trace.contains(thread + "ZetaConnection.setWirelessAccess() BEGIN\r\n"));
        assertTrue(trace.contains(thread + "ZetaConnection.setWirelessAccess() END\r\n"));
        assertTrue(trace.contains(thread + "ZetaConnection.getResponseCode() FAILED with ConnectException: Connection refused"));
        assertTrue(trace.contains(" ignores ConnectException: Connection refused"));
        // Calls made while a call is logged stay silent: ZetaConnection's hashCode, which its default toString calls.
        assertTrue(trace.contains("BEGIN, args: de.welvavan.zeta2mobile.connect.ZetaConnection@"));
        assertFalse(trace.contains("hashCode()"));
        assertEquals("Log file finished.",
                ((TextView) host.launch(ConnectByQRCodeActivity.class).findViewById(R.id.displayLoggingState)).getText().toString());
        // Equal length after the relaunch shows that a finished log writes nothing more.
        assertEquals(trace.length(), new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8).length());
    }
}
