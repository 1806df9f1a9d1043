package de.welvavan.zeta2mobile.connect.wifi;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import de.welvavan.zeta2mobile.R;
import de.welvavan.zeta2mobile.connect.ConnectByQRCodeActivity;
import de.welvavan.zeta2mobile.connect.ConnectManuallyActivity;
import de.welvavan.zeta2mobile.connect.Method;
import de.welvavan.zeta2mobile.transfer.StatusServiceBindingActivity;

import java.text.MessageFormat;

/**
 * This activity notifies the user that the device running this app is currently connected to
 * a given Wifi Service and that the user must take a decision: either to return to this service
 * or to switch to the Wifi Scanner.
 */
public class ChangeWifiNetworkActivity extends StatusServiceBindingActivity {
    //name of boolean preference for single button alert window
    private static final String ASK_BEFORE_CHANGING_WIFI_KEY = "askBeforeChangingWifiConnection";

    /**
     * Find out whether the alert window will show up before changing the Wifi connection.
     *
     * @param applicationContext Context of the calling activity.
     * @return <code>true</code> when the alert window will be shown.
     */
    public static boolean askBeforeChangingWifiConnection(Context applicationContext) {
        Object parameters[] = {applicationContext};
        Method.begin(parameters);

        try {
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(applicationContext);

            // A missing preference counts as true, so the alert window is shown until the user
            // unchecks the box and that choice is saved.
            return Method.end(sharedPreferences.getBoolean(ASK_BEFORE_CHANGING_WIFI_KEY, true));
        } catch (RuntimeException ex) {
            throw Method.failed(ex);
        }
    }
    //check box indicating whether to show this alert window in the future
    private CheckBox showEachTimeCheckBox;

    /**
     * Write the preference from the current state of the checkbox.
     */
    private void saveShowEachTimeCheckBox() {
        Method.begin();

        try {
            // Precondition: onCreate has already assigned showEachTimeCheckBox. A call before that
            // throws a NullPointerException.
            SharedPreferences.Editor preferencesEditor = PreferenceManager.getDefaultSharedPreferences(this).edit();

            preferencesEditor.putBoolean(ASK_BEFORE_CHANGING_WIFI_KEY, showEachTimeCheckBox.isChecked());
            // commit writes synchronously, so the choice is stored before the caller goes on to
            // retry the connection or the activity goes away.
            preferencesEditor.commit();

            Method.end();
        } catch (RuntimeException ex) {
            throw Method.failed(ex);
        }
    }

    /**
     * Show name of currently connected Wifi network.
     */
    private void showPreviousWifi() {
        Method.begin();

        TextView displayTextLabel;
        String previousNetwork = null;

        try {
            // The binder may still be null while binding is pending. onConnectToStatusService
            // calls this method again once it is set.
            if (null != statusServiceBinder) {
                previousNetwork = statusServiceBinder.getPreviousWirelessNetwork();
            }

            displayTextLabel = findViewById(R.id.displayTextLabel);

            // A null or empty name shows the text for "no previous network" rather than a pattern
            // with an empty name.
            if ((null == previousNetwork) || (0 >= previousNetwork.length())) {
                displayTextLabel.setText(R.string.changeWifiNetwork_displayTextLabel_textNoNetwork);
            } else {
                // The network name is passed as argument 0 of the pattern. MessageFormat treats
                // single quotes in the pattern as escapes.
                MessageFormat messageFormat = new MessageFormat(getString(R.string.changeWifiNetwork_displayTextLabel_textWithNetworkName));

                displayTextLabel.setText(messageFormat.format(new String[]{previousNetwork}));
            }

            Method.end();
        } catch (RuntimeException ex) {
            throw Method.failed(ex);
        }
    }

    /**
     * React to the pressing of the "Try to Change Wifi Network" button.
     *
     * @param view Button
     */
    public void changeWifiNetworkButtonClick(View view) {
        Object parameters[] = {view};
        Method.begin(parameters);

        try {
            // The preference is saved even when the binder is not yet bound and no retry takes
            // place.
            saveShowEachTimeCheckBox();
            if (null != statusServiceBinder) {
                // This allows WifiConnection to disconnect from the other network before the
                // retry, instead of stopping with NoChangingServicePermissionException.
                statusServiceBinder.setChangingService(true);
                statusServiceBinder.tryAgainToConnect();
            }

            Method.end();
        } catch (RuntimeException ex) {
            throw Method.failed(ex);
        }
    }

    /**
     * React to the pressing of the back button (on certain Android versions,
     * there is still a back button while in other versions this is only emulated).
     */
    @Override
    public void onBackPressed() {
        Method.begin();

        try {
            // super.onBackPressed is never called, so back only disconnects from the scanner and
            // does not finish this activity here.
            if (null != statusServiceBinder) {
                statusServiceBinder.disconnectFromScanner();
            }

            Method.end();
        } catch (RuntimeException ex) {
            throw Method.failed(ex);
        }
    }

    /**
     * Connection to the Status Service is established (asynchronously).
     */
    @Override
    protected void onConnectToStatusService() {
        Method.begin();

        try {
            // Refreshes the label now that the binder exists. At onCreate it may still have been
            // null.
            showPreviousWifi();

            Method.end();
        } catch (RuntimeException ex) {
            throw Method.failed(ex);
        }
    }

    /**
     * Activity setup.
     *
     * @param savedInstanceState restores saved state
     *                           (defined as <code>protected</code> in {@link android.app.Activity})
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Object parameters[] = {savedInstanceState};
        Method.begin(parameters);

        try {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_change_wifi_network);

            showEachTimeCheckBox = findViewById(R.id.showEachTimeCheckBox);

            // The checkbox mirrors the stored preference, so on a first run it shows checked.
            showEachTimeCheckBox.setChecked(askBeforeChangingWifiConnection(this));
            showPreviousWifi();

            Method.end();
        } catch (RuntimeException ex) {
            throw Method.failed(ex);
        }
    }

    /**
     * Saving state before rotation.
     *
     * @param outState saved state
     *                 (defined as <code>protected</code> in {@link android.app.Activity})
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        Object parameters[] = {outState};
        Method.begin(parameters);

        try {
            super.onSaveInstanceState(outState);
            // The checkbox state goes to shared preferences, not into outState, so it survives
            // rotation and later launches alike.
            saveShowEachTimeCheckBox();

            Method.end();
        } catch (RuntimeException ex) {
            throw Method.failed(ex);
        }
    }

    /**
     * <p>Switch from the {@link ChangeWifiNetworkActivity ChangeWifiNetworkActivity} to the next
     * one in the course of the Activities.
     * If <code>nextActivity</code> is this activity itself, nothing happens. If it is
     * {@link ConnectByQRCodeActivity}, {@link ConnectManuallyActivity} or
     * {@link EnableWifiChipActivity}, this activity is closed (by calling
     * {@link android.app.Activity#finish() finish}), otherwise
     * <code>nextActivity</code> will be started.</p>
     *
     * @param nextActivity the next Activity to show
     */
    @Override
    public void showActivity(Class<? extends StatusServiceBindingActivity> nextActivity) {
        Object parameters[] = {nextActivity};
        Method.begin(parameters);

        try {
            // nextActivity must not be null, or equals throws a NullPointerException.
            if (nextActivity.equals(ChangeWifiNetworkActivity.class)) {
                //no need to call this already active activity
                Method.end();
                return;
            } else if (nextActivity.equals(ConnectByQRCodeActivity.class) ||
                    nextActivity.equals(ConnectManuallyActivity.class) ||
                    nextActivity.equals(EnableWifiChipActivity.class)) {
                //return to the activity below this one
                finish();
            } else {
                // Any other activity is started on top, which leaves this one in the back stack.
                Intent intent = new Intent(this, nextActivity);

                startActivity(intent);
            }

            Method.end();
        } catch (RuntimeException ex) {
            throw Method.failed(ex);
        }
    }
}
