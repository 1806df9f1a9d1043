/*
 * Runs full sessions against a StandInScanner through both connection screens. It checks what the
 * user sees and what the scanner receives: transfers that fetch each file once and avoid existing
 * names, refusals of bad QR codes and manual entries, settings kept in step both ways, and each
 * way a session ends. A session can end through the scanner, through its silence, through a login
 * that is never answered, or through the user's Disconnect. Time moves through Host.passTime,
 * mostly in 4096 ms steps, one per poll.
 */
package de.welvavan.zeta2mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import de.welvavan.zeta2mobile.connect.ConnectByQRCodeActivity;
import de.welvavan.zeta2mobile.connect.ConnectManuallyActivity;
import de.welvavan.zeta2mobile.settings.SettingsActivity;
import de.welvavan.zeta2mobile.transfer.ScanActivity;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import scanner.StandInScanner;

@RunWith(RobolectricTestRunner.class)
public class SessionTest extends SessionBase {

    @Test
    public void qrCodeConnectsAndTransfersEveryFileOnce() throws Exception {
        byte[] pdf = new byte[3000];
        byte[] jpg = new byte[] {1, 2, 3, 4, 5};
        // A set last byte, so a short download would not match.
        pdf[2999] = 42;
        Files.write(new File(scans, "letter.pdf").toPath(), pdf);
        Files.write(new File(scans, "photo.jpg").toPath(), jpg);
        File folder = host.saveToFolder();
        folder.mkdirs();
        // A file of the same name already in the folder, so the download is saved as photo_1.jpg
        // and this byte stays.
        Files.write(new File(folder, "photo.jpg").toPath(), new byte[] {9});

        ScanActivity scan = session();

        assertArrayEquals(pdf, Files.readAllBytes(new File(folder, "letter.pdf").toPath()));
        assertArrayEquals(jpg, Files.readAllBytes(new File(folder, "photo_1.jpg").toPath()));
        assertArrayEquals(new byte[] {9}, Files.readAllBytes(new File(folder, "photo.jpg").toPath()));
        // One setfilestate per received file: two files, two calls.
        assertEquals(2, scanner.calls("/api/setfilestate"));
        assertEquals("All files received.", ((TextView) scan.findViewById(R.id.finishedLabel)).getText().toString());
        // One more poll must fetch nothing again: getfile stays at two and the folder at three
        // files.
        host.passTime(4096);
        assertEquals(2, scanner.calls("/api/getfile"));
        assertEquals(3, folder.list().length);
    }

    @Test
    public void badQRCodesGiveTheirAlertsAndDeniedCameraOpensTheManualScreen() {
        scanQRCode("not json");
        assertEquals("The QR code does not hold the scanner connection data.", alertMessage());
        ShadowAlertDialog.reset();
        // localhost is refused as a scanner address, and no service is started for it.
        scanQRCode(qrCode("http://localhost:" + scanner.getPort() + "/"));
        assertEquals("The scanner address is not a valid host name or IP address.", alertMessage());
        assertNull(shadowOf(host.app).getNextStartedService());

        ConnectByQRCodeActivity qr = host.launch(ConnectByQRCodeActivity.class);
        shadowOf(host.app).denyPermissions(Manifest.permission.CAMERA);
        host.click(qr, "Read QR code");
        ShadowActivity.PermissionsRequest request = shadowOf(qr).getLastRequestedPermission();
        // A denied camera leads to the manual screen instead of the scan.
        qr.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals(ConnectManuallyActivity.class.getName(), shadowOf(qr).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void manualConnectLeadsToTheSessionAndRefusesMissingOrBadData() throws Exception {
        Files.write(new File(scans, "a.pdf").toPath(), new byte[] {1});
        ConnectManuallyActivity manual = manual("ZetaScanner", "secret123", "scanner.test:" + scanner.getPort(), SESSION);
        ((EditText) manual.findViewById(R.id.sessionEdit)).onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_GO);
        host.run();
        connected(manual);
        assertTrue(new File(host.saveToFolder(), "a.pdf").isFile());

        // Each row holds the address, the session ID and the alert it must bring; no service may
        // start for any row.
        String[][] cases = {
            {"", SESSION, "Please enter the scanner address."},
            {"scanner.test", "", "Please enter the session ID that the scanner shows."},
            {"bad_host!", SESSION, "The scanner address is not a valid host name or IP address."}};
        for (String[] bad : cases) {
            ShadowAlertDialog.reset();
            manual = manual("ZetaScanner", "", bad[0], bad[1]);
            host.click(manual, "Connect");
            assertEquals(bad[2], alertMessage());
            assertNull(shadowOf(host.app).getNextStartedService());
        }
    }

    @Test
    public void sessionKeepsSettingsInStepAndEndsWhenTheScannerDoes() throws Exception {
        ScanActivity scan = session();
        // The first poll copies the scanner's settings into the preferences.
        host.passTime(4096);
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(host.app);
        assertEquals("RGB24", preferences.getString("ColorMode", null));
        // A change on the scanner reaches the preferences at the next poll, with a toast.
        scanner.getSettings().put("ColorMode", "GRAY8");
        host.passTime(4096);
        assertEquals("GRAY8", preferences.getString("ColorMode", null));
        assertEquals("Scanner settings saved", ShadowToast.getTextOfLatestToast());

        int polls = scanner.calls("/api/getsettings");
        // Twenty more polls bring twenty getsettings calls, with no alert and the screen still
        // open.
        for (int i = 0; i < 20; i++) {
            host.passTime(4096);
        }
        assertEquals(polls + 20, scanner.calls("/api/getsettings"));
        assertNull(alertMessage());
        assertFalse(scan.isFinishing());

        scanner.endSession();
        // After endSession, the next poll closes the screen with a toast.
        host.passTime(4096);
        assertEquals("The scanner has ended the session.", ShadowToast.getTextOfLatestToast());
        assertTrue(scan.isFinishing());
    }

    @Test
    public void silentScannerEndsTheSessionWithTheNoResponseAlert() {
        session();
        scanner.stopAnswering();
        // One missed poll raises no alert; the alert comes only after 75 s more of silence.
        host.passTime(4096);
        assertNull(alertMessage());
        host.passTime(75_000);
        assertEquals("The scanner does not answer.", alertMessage());

        AlertDialog alert = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // Back dismisses the alert, and the session's end then starts one intent to restore the
        // previous Wi-Fi.
        alert.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        alert.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertFalse(alert.isShowing());
        int restores = 0;
        // Drains every started service intent, counting those with the restore action.
        for (Intent started; (started = shadowOf(host.app).getNextStartedService()) != null; ) {
            restores += "de.welvavan.zeta2mobile.RESTORE_PREVIOUS_WIFI".equals(started.getAction()) ? 1 : 0;
        }
        assertEquals(1, restores);
    }

    @Test
    public void loginThatTheScannerNeverAnswersGivesUpAndEndsWithTheNoResponseAlert() throws Exception {
        // Without accept(), connections wait in the backlog and nothing is ever read or answered,
        // so the login request hangs.
        ServerSocket silent = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        host.next(scanQRCode(qrCode("http://scanner.test:" + silent.getLocalPort() + "/")));
        ScheduledExecutorService later = Executors.newSingleThreadScheduledExecutor();
        later.schedule(() -> { // should the login wait for ever, the scanner goes away after 30 s
            silent.close();
            return null;
        }, 30, TimeUnit.SECONDS);
        // network(true) starts the login and returns only when the tasks finish; a login with no
        // time limit would end only through the scheduled close.
        host.network(true);
        // Still open means the login gave up on its own within 30 s.
        assertFalse("the login waited until the scanner went away", silent.isClosed());
        later.shutdownNow();
        silent.close();
        // 75 s more then bring the no-response alert, as with a scanner that falls silent.
        host.passTime(75_000);
        assertEquals("The scanner does not answer.", alertMessage());
    }

    @Test
    public void scannerFallingSilentWhileNoScreenIsBoundEndsTheSession() {
        session();
        // With no screen bound, the silence stops the service itself instead of raising an alert.
        host.statusService.onUnbind(new Intent()); // the user has left the app
        scanner.stopAnswering();
        host.passTime(4096);
        host.passTime(75_000);
        assertTrue(shadowOf(host.statusService).isStoppedBySelf());
    }

    @Test
    public void qrCodeWithoutPortOrPathReachesTheScannerOnTheStandardPort() throws Exception {
        scanner.stop();
        // Port 80 and a bare host name: the app must add the scheme, the default port and the path
        // to reach it.
        scanner = new StandInScanner(scans, scanner.getSettings(), SESSION, 80);
        connected(scanQRCode(qrCode("scanner.test")));
        assertEquals(1, scanner.calls("/api/connect"));
    }

    @Test
    public void settingsButtonSendsDifferingSettingsElseOpensTheSettings() throws Exception {
        ScanActivity scan = session();
        host.passTime(4096);
        Button button = scan.findViewById(R.id.restoreScanSettingsButton);
        assertEquals("Settings", button.getText().toString());
        button.performClick();
        assertEquals(SettingsActivity.class.getName(), shadowOf(scan).getNextStartedActivity().getComponent().getClassName());

        // A local change makes the preferences differ, so the button offers to send them; after
        // sending and one poll it reads Settings again.
        PreferenceManager.getDefaultSharedPreferences(host.app).edit().putString("ColorMode", "BW1").commit();
        assertEquals("Send scan settings", button.getText().toString());
        host.click(scan, "Send scan settings");
        assertEquals("BW1", scanner.getSettings().getString("ColorMode"));
        host.passTime(4096);
        assertEquals("Settings", button.getText().toString());
    }

    @Test
    public void disconnectAsksWhileAFileIsUnfinishedThenRestoresTheWifi() throws Exception {
        Files.write(new File(scans, "a.pdf").toPath(), new byte[] {1});
        android.net.wifi.WifiManager wifi = (android.net.wifi.WifiManager) host.app.getSystemService(android.content.Context.WIFI_SERVICE);
        // A saved Home network, enabled before the session, as the Wi-Fi to go back to.
        android.net.wifi.WifiConfiguration home = new android.net.wifi.WifiConfiguration();
        home.SSID = "\"Home\"";
        int homeId = wifi.addNetwork(home);
        wifi.enableNetwork(homeId, false);
        // Held tasks keep a.pdf from downloading, so a file is still unfinished when Disconnect is
        // pressed.
        host.holdTasks = true;
        ScanActivity scan = session();

        host.click(scan, "Disconnect");
        assertEquals("Some files are not received yet. Disconnect anyway?", alertMessage());
        assertEquals(0, scanner.calls("/api/disconnect"));
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Released only after the confirmation; the disconnect then runs with no getfile call.
        host.holdTasks = false;
        host.run();
        assertEquals(1, scanner.calls("/api/disconnect"));
        assertEquals(0, scanner.calls("/api/getfile"));
        assertTrue(scan.isFinishing());
        assertFalse(shadowOf(wifi).isNetworkEnabled(homeId));
    }
}
