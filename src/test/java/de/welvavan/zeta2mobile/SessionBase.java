/*
 * Base for tests that run a whole session. Before each test it builds a Host, a temporary scan
 * folder served by a StandInScanner with fixed settings and session ID, and the save-folder
 * preference; after each test it stops the scanner. Helpers walk the app from the launcher's QR
 * button or the manual screen through the progress screen to ScanActivity, supplying the QR scan
 * result and the network. Another helper reads the message of the alert that is showing.
 */
package de.welvavan.zeta2mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.widget.EditText;

import de.welvavan.zeta2mobile.connect.ConnectByQRCodeActivity;
import de.welvavan.zeta2mobile.connect.ConnectManuallyActivity;
import de.welvavan.zeta2mobile.connect.InProgressAnimationActivity;
import de.welvavan.zeta2mobile.transfer.ScanActivity;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import scanner.StandInScanner;

/** A session of the app with the stand-in scanner, from the launcher screen or the manual screen. */
@RunWith(RobolectricTestRunner.class)
public abstract class SessionBase {

    /**
     * The same ID goes into the QR code and to the scanner, so the login matches.
     */
    protected static final String SESSION = "S3551ON";

    protected Host host;
    protected StandInScanner scanner;
    protected File scans;

    @Before
    public void setUp() throws Exception {
        host = new Host();
        scans = Files.createTempDirectory("scans").toFile();
        // The scanner's initial settings; SessionTest expects ColorMode RGB24 from here to reach
        // the preferences.
        scanner = new StandInScanner(scans, new JSONObject("{\"Brightness\":0,\"ColorMode\":\"RGB24\","
                + "\"DocumentProcessing\":\"Auto\",\"FileFormat\":\"PDF\",\"Multipage\":\"No\",\"OCRLanguage\":\"German\","
                + "\"SecondLanguageEnglish\":false,\"PageMode\":\"Full\",\"ScannerResolution\":\"Dpi300\",\"SearchablePDF\":true}"),
                SESSION, 0);
        // The same folder that Host.saveToFolder returns, given with a trailing slash.
        PreferenceManager.getDefaultSharedPreferences(host.app).edit().putString("saveToFolder", "Documents/Zeta2 Mobile/").commit();
    }

    @After
    public void tearDown() {
        scanner.stop();
    }

    /**
     * Connection data in the JSON form the app reads from a QR code; only the host part varies
     * between tests.
     */
    protected String qrCode(String host) {
        return "{\"ServiceSetIdentifier\":\"ZetaScanner\",\"NetworkKey\":\"secret123\",\"Hostname\":\"" + host
                + "\",\"SessionID\":\"" + SESSION + "\"}";
    }

    /** From the launcher screen through the QR button to the scan result; gives the QR screen. */
    protected ConnectByQRCodeActivity scanQRCode(String contents) {
        ConnectByQRCodeActivity qr = host.launch(ConnectByQRCodeActivity.class);
        host.click(qr, "Read QR code");
        // If the app asked for the camera permission, it is granted and the answer delivered;
        // either way the scan intent must follow.
        ShadowActivity.PermissionsRequest request = shadowOf(qr).getLastRequestedPermission();
        if (request != null) {
            assertArrayEquals(new String[] {Manifest.permission.CAMERA}, request.requestedPermissions);
            shadowOf(host.app).grantPermissions(Manifest.permission.CAMERA);
            qr.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        }
        // The scan goes to an external ZXing scanner by its action, and the contents are fed back
        // as its result.
        Intent scan = shadowOf(qr).getNextStartedActivityForResult().intent;
        assertEquals("com.google.zxing.client.android.SCAN", scan.getAction());
        shadowOf(qr).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", contents));
        host.run();
        return qr;
    }

    /** The connection, once handed to StatusService, goes through the Wi-Fi and the login to ScanActivity. */
    protected ScanActivity connected(Activity from) {
        InProgressAnimationActivity progress = (InProgressAnimationActivity) host.next(from);
        // The app waits for the requested network; once it is available, the login runs and
        // ScanActivity is started.
        host.network(true);
        ScanActivity scan = (ScanActivity) host.next(progress);
        return scan;
    }

    protected ScanActivity session() {
        // The full host form with scheme, port and trailing slash; SessionTest also covers a bare
        // host name.
        return connected(scanQRCode(qrCode("http://scanner.test:" + scanner.getPort() + "/")));
    }

    protected static String alertMessage() {
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // Null when no dialog was shown or the latest is dismissed, so tests can assert that no
        // alert is up.
        return dialog == null || !dialog.isShowing() ? null : shadowOf(dialog).getMessage().toString();
    }

    protected ConnectManuallyActivity manual(String ssid, String key, String hostName, String session) {
        ConnectManuallyActivity manual = host.launch(ConnectManuallyActivity.class);
        ((EditText) manual.findViewById(R.id.ssidEdit)).setText(ssid);
        ((EditText) manual.findViewById(R.id.keyEdit)).setText(key);
        ((EditText) manual.findViewById(R.id.hostEdit)).setText(hostName);
        ((EditText) manual.findViewById(R.id.sessionEdit)).setText(session);
        return manual;
    }

    /** The manual screen's Connect button with the stand-in scanner's data. */
    protected ConnectManuallyActivity connectManually() {
        ConnectManuallyActivity manual = manual("ZetaScanner", "secret123", "scanner.test:" + scanner.getPort(), SESSION);
        host.click(manual, "Connect");
        return manual;
    }
}
