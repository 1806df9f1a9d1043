package de.welvavan.zeta2mobile.connect.wifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.widget.CheckBox;
import android.widget.TextView;

import de.welvavan.zeta2mobile.R;
import de.welvavan.zeta2mobile.SessionBase;
import de.welvavan.zeta2mobile.connect.ConnectManuallyActivity;
import de.welvavan.zeta2mobile.connect.InProgressAnimationActivity;
import de.welvavan.zeta2mobile.transfer.ScanActivity;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

public class WifiTest extends SessionBase {

    @After
    public void backToSdk35() {
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
    }

    WifiManager wifi() {
        return (WifiManager) host.app.getSystemService(Context.WIFI_SERVICE);
    }

    /** Below Android 10, on the given stored network (or on none). */
    void olderAndroidOn(String ssid) {
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.P);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setNetworkId(-1);
        if (ssid != null) {
            shadowOf(info).setSSID(ssid);
            shadowOf(info).setNetworkId(store(ssid));
        }
        shadowOf(wifi()).setConnectionInfo(info);
    }

    int store(String ssid) {
        WifiConfiguration configuration = new WifiConfiguration();
        configuration.SSID = "\"" + ssid + "\"";
        return wifi().addNetwork(configuration);
    }

    WifiConfiguration scannerConfiguration() {
        for (WifiConfiguration configuration : wifi().getConfiguredNetworks()) {
            if (configuration.SSID.equals("\"ZetaScanner\"")) {
                return configuration;
            }
        }
        return null;
    }

    int scannerNetwork() {
        return scannerConfiguration() == null ? -1 : scannerConfiguration().networkId;
    }

    void supplicant(SupplicantState state, int error) {
        if (error == WifiManager.ERROR_AUTHENTICATING) { // the phone is on no network then
            shadowOf(wifi().getConnectionInfo()).setNetworkId(-1);
        }
        host.app.sendBroadcast(new Intent(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_NEW_STATE, (android.os.Parcelable) state)
                .putExtra(WifiManager.EXTRA_SUPPLICANT_ERROR, error));
        host.run();
    }

    @Test
    public void chipOffAskedToSwitchOnThenContinuesAndBackDisconnects() {
        wifi().setWifiEnabled(false);
        EnableWifiChipActivity enable = (EnableWifiChipActivity) host.next(connectManually());
        host.click(enable, "Switch Wi-Fi on");
        assertTrue(wifi().isWifiEnabled());
        assertTrue(shadowOf(host.connectivity()).getNetworkCallbacks().isEmpty());
        host.app.sendBroadcast(new Intent(WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION)
                .putExtra(WifiManager.EXTRA_SUPPLICANT_CONNECTED, true));
        host.run();
        assertEquals(1, shadowOf(host.connectivity()).getNetworkCallbacks().size());
        enable.onBackPressed();
        host.run();
        assertEquals(1, scanner.calls("/api/disconnect"));
    }

    @Test
    public void chipOnAfterTheTimeoutTriesAgainAndTheRestoreSwitchesItOff() {
        int home = store("Home");
        wifi().enableNetwork(home, false);
        wifi().setWifiEnabled(false);
        EnableWifiChipActivity enable = (EnableWifiChipActivity) host.next(connectManually());
        host.click(enable, "Switch Wi-Fi on");
        host.passTime(40_000);
        assertEquals(1, shadowOf(host.connectivity()).getNetworkCallbacks().size());
        ScanActivity scan = connected(enable);
        host.click(scan, "Disconnect");
        assertFalse(shadowOf(wifi()).isNetworkEnabled(home));
        assertFalse(wifi().isWifiEnabled());
    }

    @Test
    public void android10LogsInOnlyOnceTheRequestedNetworkIsAvailable() {
        InProgressAnimationActivity progress = (InProgressAnimationActivity) host.next(connectManually());
        assertEquals(0, scanner.calls("/api/connect"));
        host.network(true);
        assertEquals(7, host.connectivity().getBoundNetworkForProcess().getNetId());
        assertEquals(1, scanner.calls("/api/connect"));
        assertTrue(host.next(progress) instanceof ScanActivity);
    }

    @Test
    public void android10RequestFailingStartsOver() {
        InProgressAnimationActivity progress = (InProgressAnimationActivity) host.next(connectManually());
        host.network(false);
        assertTrue(progress.isFinishing());
        assertEquals(0, scanner.calls("/api/connect"));
    }

    @Test
    public void olderAndroidOnAnotherNetworkAsksThenSwitches() {
        olderAndroidOn("Home");
        ChangeWifiNetworkActivity change = (ChangeWifiNetworkActivity) host.next(connectManually());
        assertEquals("The phone is connected to the Wi-Fi network Home. To reach the scanner it has to leave that network.",
                ((TextView) change.findViewById(R.id.displayTextLabel)).getText().toString());
        CheckBox askEachTime = change.findViewById(R.id.showEachTimeCheckBox);
        assertTrue(askEachTime.isChecked());
        askEachTime.setChecked(false);
        host.click(change, "Change Wi-Fi network");
        assertFalse(PreferenceManager.getDefaultSharedPreferences(host.app).getBoolean("askBeforeChangingWifiConnection", true));
        assertEquals(scannerNetwork(), (int) shadowOf(wifi()).getLastEnabledNetwork().first);
        assertTrue(host.next(change) instanceof InProgressAnimationActivity);

        ChangeWifiNetworkActivity unbound = Robolectric.buildActivity(ChangeWifiNetworkActivity.class).create().get();
        assertEquals("To reach the scanner the phone has to change its Wi-Fi network.",
                ((TextView) unbound.findViewById(R.id.displayTextLabel)).getText().toString());
        assertFalse(((CheckBox) unbound.findViewById(R.id.showEachTimeCheckBox)).isChecked());
    }

    @Test
    public void olderAndroidAsksBeforeLeavingTheNetworkThatTheSwitchedOnChipJoined() {
        olderAndroidOn("Home");
        wifi().setWifiEnabled(false);
        EnableWifiChipActivity enable = (EnableWifiChipActivity) host.next(connectManually());
        host.click(enable, "Switch Wi-Fi on");
        host.app.sendBroadcast(new Intent(WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION)
                .putExtra(WifiManager.EXTRA_SUPPLICANT_CONNECTED, true));
        host.run();
        assertNull(shadowOf(wifi()).getLastEnabledNetwork());
        assertTrue(host.next(enable) instanceof ChangeWifiNetworkActivity);
    }

    @Test
    public void olderAndroidNotAskingSwitchesWithAToastAndTheRestoreGoesBack() {
        PreferenceManager.getDefaultSharedPreferences(host.app).edit().putBoolean("askBeforeChangingWifiConnection", false).commit();
        olderAndroidOn("Lab\u0007");
        int lab = wifi().getConnectionInfo().getNetworkId();
        ConnectManuallyActivity manual = connectManually();
        assertEquals("Changing to the scanner network ZetaScanner", ShadowToast.getTextOfLatestToast());
        InProgressAnimationActivity progress = (InProgressAnimationActivity) host.next(manual);
        assertEquals(scannerNetwork(), (int) shadowOf(wifi()).getLastEnabledNetwork().first);
        supplicant(SupplicantState.ASSOCIATING, 0);
        supplicant(SupplicantState.COMPLETED, 0);
        ScanActivity scan = (ScanActivity) host.next(progress);
        host.click(scan, "Disconnect");
        assertEquals(lab, (int) shadowOf(wifi()).getLastEnabledNetwork().first);
        assertEquals(-1, scannerNetwork());
        assertTrue(wifi().isWifiEnabled());
    }

    @Test
    public void olderAndroidAddsTheNetworkShowsItsStepsAndLogsInWhenCompleted() {
        olderAndroidOn(null);
        InProgressAnimationActivity progress = (InProgressAnimationActivity) host.next(connectManually());
        assertEquals(scannerNetwork(), (int) shadowOf(wifi()).getLastEnabledNetwork().first);
        TextView step = progress.findViewById(R.id.stepTextLabel);
        supplicant(SupplicantState.COMPLETED, 0);
        assertEquals(0, scanner.calls("/api/connect"));
        supplicant(SupplicantState.ASSOCIATING, 0);
        assertEquals("Associating", step.getText().toString());
        supplicant(SupplicantState.AUTHENTICATING, 0);
        assertEquals("Authenticating", step.getText().toString());
        supplicant(SupplicantState.COMPLETED, 0);
        assertEquals(1, scanner.calls("/api/connect"));
        assertTrue(host.next(progress) instanceof ScanActivity);
    }

    @Test
    public void olderAndroidFailedAddGivesTheSetupFailedAlert() {
        olderAndroidOn(null);
        shadowOf(wifi()).setAddNetworkFailure();
        connectManually();
        assertEquals("The Wi-Fi connection to the scanner could not be set up.", alertMessage());
    }

    @Test
    public void noAnswerFor40SecondsGivesTheSetupFailedAlert() {
        olderAndroidOn(null);
        host.next(connectManually());
        host.passTime(39_000);
        assertEquals(null, alertMessage());
        host.passTime(1_000);
        assertEquals("The Wi-Fi connection to the scanner could not be set up.", alertMessage());
    }

    @Test
    public void wrongKeyForAStoredNetworkAsksToUpdateItThenFails() {
        olderAndroidOn(null);
        int stored = store("ZetaScanner");
        host.next(connectManually());
        assertEquals(stored, scannerNetwork());
        assertEquals(null, scannerConfiguration().preSharedKey);
        supplicant(SupplicantState.DISCONNECTED, WifiManager.ERROR_AUTHENTICATING);
        assertEquals("The stored key of the network ZetaScanner was not accepted. Replace it with the key from the scanner?",
                alertMessage());
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.run();
        assertEquals("\"secret123\"", scannerConfiguration().preSharedKey);
        assertEquals(scannerNetwork(), (int) shadowOf(wifi()).getLastEnabledNetwork().first);
        supplicant(SupplicantState.DISCONNECTED, WifiManager.ERROR_AUTHENTICATING);
        assertEquals("The Wi-Fi key of the scanner network was not accepted.", alertMessage());
    }

    @Test
    public void wrongKeyAbortReturnsToTheQRScreen() {
        olderAndroidOn(null);
        store("ZetaScanner");
        InProgressAnimationActivity progress = (InProgressAnimationActivity) host.next(connectManually());
        supplicant(SupplicantState.DISCONNECTED, WifiManager.ERROR_AUTHENTICATING);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        host.run();
        assertTrue(progress.isFinishing());
    }

    @Test
    public void wrongKeyForANewNetworkFailsAtOnce() {
        olderAndroidOn(null);
        host.next(connectManually());
        supplicant(SupplicantState.DISCONNECTED, WifiManager.ERROR_AUTHENTICATING);
        assertEquals("The Wi-Fi key of the scanner network was not accepted.", alertMessage());
    }

    @Test
    public void safeStringGivesTheTextQuotedAndColonHexForms() {
        SafeString quoted = new SafeString("\"Home\"", true);
        assertEquals("Home", quoted.toString());
        assertEquals("\"Home\"", quoted.toQuotedStyle());
        assertEquals(quoted, new SafeString("Home", false));

        SafeString odd = new SafeString("a:bc", false);
        assertEquals("a:bc", odd.toString());
        assertEquals("abc", odd.toQuotedStyle());
        assertNotEquals(odd, new SafeString("0a:bc", false));

        SafeString leadingZero = new SafeString("00:ab", false);
        assertEquals("00:ab", leadingZero.toString());
        assertEquals("00ab", leadingZero.toQuotedStyle());
        assertEquals("ff:00", new SafeString("ff:00", false).toString());

        SafeString control = new SafeString("\"\u00e9\t\"", true);
        assertEquals("c3:a9:09", control.toString());
        assertEquals("\"\u00e9\t\"", control.toQuotedStyle());
        assertEquals(control, new SafeString(control.toString(), false));
    }
}
