/*
 * Runs sessions against a StandInScanner whose folder the test fills, and checks the alerts shown
 * when saving a download cannot go on. The cases are too little free space, a denied write
 * permission, repeated network failures and a save folder that is a plain file. A single failed
 * download is requested again, and the disk-full alert's neutral button disconnects and closes the
 * scan screen.
 */
package de.welvavan.zeta2mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.NetworkErrorException;
import android.app.AlertDialog;

import de.welvavan.zeta2mobile.transfer.ScanActivity;
import de.welvavan.zeta2mobile.transfer.StatusService;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class DownloadErrorTest extends SessionBase {

    /**
     * Makes a file of the given length without writing content; RandomAccessFile.setLength extends
     * it, which is enough where only the size counts.
     */
    void scanned(String name, long length) throws IOException {
        try (RandomAccessFile file = new RandomAccessFile(new File(scans, name), "rw")) {
            file.setLength(length);
        }
    }

    @Test
    public void diskFullShowsMegabytesAndItsButtonDisconnectsWithoutAsking() throws Exception {
        scanned("big.tif", 20_000_000);
        // 1000 blocks of free space, which the alert reports as 3 MB, against 20 000 000 bytes
        // reported as 20 MB.
        host.freeSpace(1000);
        ScanActivity scan = session();
        assertEquals("Not enough free space: 20 MB required, 3 MB free.", alertMessage());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        host.run();
        assertEquals(1, scanner.calls("/api/disconnect"));
        assertNull(alertMessage());
        assertTrue(scan.isFinishing());
    }

    @Test
    public void diskFullShowsKilobytes() throws Exception {
        scanned("a.pdf", 3000);
        host.freeSpace(0);
        session();
        assertEquals("Not enough free space: 3 kB required, 0 kB free.", alertMessage());
    }

    @Test
    public void missingWritePermissionShowsThePermissionAlert() throws Exception {
        session();
        // The permission is denied only after the session is up, so it matters for the file found
        // on the next poll, which passTime(4096) brings due.
        shadowOf(host.app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        scanned("a.pdf", 10);
        host.passTime(4096);
        assertEquals("The app may not write to the storage, so no file can be saved.", alertMessage());
    }

    @Test
    public void downloadFailedOnceIsTriedAgain() throws Exception {
        Files.write(new File(scans, "a.pdf").toPath(), new byte[] {1, 2, 3});
        scanner.failDownloads("a.pdf", 1);
        // Even with each AsyncTask thread interrupted as it starts, the one failed download is
        // requested again: two getfile calls and the right bytes.
        host.interruptTasks = true;
        session();
        assertEquals(2, scanner.calls("/api/getfile"));
        assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(new File(host.saveToFolder(), "a.pdf").toPath()));
    }

    @Test
    public void downloadThatKeepsFailingEndsWithTheNetworkErrorAlert() throws Exception {
        scanned("a.pdf", 10);
        scanner.failDownloads("a.pdf", 1000);
        host.interruptTasks = true;
        session();
        // With 1000 failures set up, the app stops after 101 requests and shows the no-response
        // alert.
        assertEquals(101, scanner.calls("/api/getfile"));
        assertEquals("The scanner does not answer.", alertMessage());
    }

    @Test
    public void otherErrorsShowTheirMessageOrTheirClassNameInWords() throws Exception {
        scanned("a.pdf", 10);
        File folder = host.saveToFolder();
        folder.getParentFile().mkdirs();
        // A plain file takes the save folder's place, so creating the directory fails and that
        // exception's message becomes the alert.
        assertTrue(folder.createNewFile());
        session();
        assertEquals("Cannot create directory " + folder, alertMessage());
        // Exceptions without a message are shown by their class name in words.
        assertEquals("Network error", StatusService.getExceptionMessage(new NetworkErrorException()));
        assertEquals("IO exception", StatusService.getExceptionMessage(new IOException()));
    }
}
