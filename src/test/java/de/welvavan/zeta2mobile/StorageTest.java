/*
 * Covers the dialogs around first start and storage. They are: the folder question, the storage
 * permission request, the alerts for denied storage and for mobile data, leaving the folder
 * question with back, the OCR second-language alert, and the hint on image formats under
 * Documents. Each test sets preferences or system state first, launches a screen and then answers
 * the latest alert through its buttons. After each click it runs the host's pending work so the
 * next dialog or stored value appears.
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
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.widget.EditText;

import de.welvavan.zeta2mobile.connect.ConnectByQRCodeActivity;
import de.welvavan.zeta2mobile.connect.ConnectManuallyActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

public class StorageTest extends SessionBase {

    SharedPreferences preferences() {
        return PreferenceManager.getDefaultSharedPreferences(host.app);
    }

    /**
     * Works on the latest alert dialog, so the dialog being answered must be the newest one.
     */
    static void click(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
    }

    @Test
    public void firstStartAsksForTheFolderThenThePermissionsThenTellsOfMobileDataOnce() {
        // With no stored folder, the first launch asks for one.
        preferences().edit().remove("saveToFolder").commit();
        shadowOf(host.app).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // A ready SIM and mobile_data set to 1 make mobile data count as on, which brings on the
        // last notice.
        shadowOf((TelephonyManager) host.app.getSystemService(Context.TELEPHONY_SERVICE)).setSimState(TelephonyManager.SIM_STATE_READY);
        Settings.Global.putInt(host.app.getContentResolver(), "mobile_data", 1);
        ConnectByQRCodeActivity qr = host.launch(ConnectByQRCodeActivity.class);
        assertEquals("Folder on the storage for the received files:", alertMessage());
        EditText folder = (EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        // The question offers the default folder, which the test then replaces.
        assertEquals("Documents/Zeta2 Mobile/", folder.getText().toString());
        folder.setText("Scans");
        click(AlertDialog.BUTTON_POSITIVE);
        host.run();
        // Entering "Scans" stores "Scans/", since a trailing slash is added.
        assertEquals("Scans/", preferences().getString("saveToFolder", null));

        // The permission request comes only after the folder answer, and asks to read and write
        // storage.
        ShadowActivity.PermissionsRequest request = shadowOf(qr).getLastRequestedPermission();
        assertArrayEquals(new String[] {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                request.requestedPermissions);
        qr.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        host.run();
        // The flag records that the question was asked.
        assertTrue(preferences().getBoolean("storagePermissionAsked", false));
        assertEquals("The app may not write to the storage, so no file can be saved.", alertMessage());
        // The neutral button dismisses each alert, and the next one in the chain then opens.
        click(AlertDialog.BUTTON_NEUTRAL);
        host.run();
        assertEquals("Mobile data is on. While the phone is on the scanner network, other apps may use mobile data.", alertMessage());
        click(AlertDialog.BUTTON_NEUTRAL);
        host.run();
        // Reset forgets earlier dialogs, so the null below shows that the second launch opens none
        // and each notice came once.
        ShadowAlertDialog.reset();
        host.launch(ConnectManuallyActivity.class);
        assertNull(alertMessage());
    }

    @Test
    public void backOnTheFolderQuestionClosesTheScreen() {
        preferences().edit().remove("saveToFolder").commit();
        ConnectByQRCodeActivity qr = host.launch(ConnectByQRCodeActivity.class);
        // A dialog acts on back when the key comes up after a tracked down event, so both events
        // are sent.
        ShadowAlertDialog.getLatestAlertDialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        ShadowAlertDialog.getLatestAlertDialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(qr.isFinishing());
        // Leaving with back finishes the screen without storing a folder.
        assertFalse(preferences().contains("saveToFolder"));
    }

    @Test
    public void ocrSecondLanguageAlertTurnsTheSettingOff() {
        host.launch(ConnectByQRCodeActivity.class);
        // Japanese with English as a second language is the mix the next launch reports.
        preferences().edit().putString("OCRLanguage", "Japanese").putBoolean("SecondLanguageEnglish", true).commit();
        host.launch(ConnectManuallyActivity.class);
        assertEquals("English as second language is not supported with this OCR language and has been switched off.", alertMessage());
        click(AlertDialog.BUTTON_NEUTRAL);
        host.run();
        // Dismissing the alert leaves the setting stored as off.
        assertFalse(preferences().getBoolean("SecondLanguageEnglish", true));
    }

    @Test
    public void hiddenImagesHintShowsOnceForAnImageFormatUnderDocuments() throws Exception {
        session();
        host.passTime(4096);
        // The scanner reports JPG, and the following time step lets the app pick the change up.
        scanner.getSettings().put("FileFormat", "JPG");
        host.passTime(4096);
        assertEquals("Files of the format JPG saved under Documents may not show in the gallery.", alertMessage());
        click(AlertDialog.BUTTON_NEUTRAL);
        host.run();
        scanner.getSettings().put("FileFormat", "PNG");
        host.passTime(4096);
        // PNG is still stored, but no hint follows it.
        assertEquals("PNG", preferences().getString("FileFormat", null));
        assertNull(alertMessage());
    }
}
