package de.welvavan.zeta2mobile.connect.wifi;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import de.welvavan.zeta2mobile.R;
import de.welvavan.zeta2mobile.connect.ConnectByQRCodeActivity;
import de.welvavan.zeta2mobile.connect.ConnectManuallyActivity;
import de.welvavan.zeta2mobile.connect.Method;
import de.welvavan.zeta2mobile.transfer.StatusServiceBindingActivity;

/**
 * This activity notifies the user that the app is going to enable the device's Wifi chip.
 */
public class EnableWifiChipActivity extends StatusServiceBindingActivity {
    /**
     * React to the pressing of the "Try to Enable Wifi Chip" button.
     *
     * @param view Button
     */
    public void enableWifiChipButtonClick(View view) {
        Object parameters[] =
                {view};
        Method.begin(parameters);

        try {
            if (null != statusServiceBinder) {
                // This allows the chip to be switched on before the retry. Without a bound binder
                // the click does nothing.
                statusServiceBinder.setEnablingWifi(true);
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
     * Activity setup.
     *
     * @param savedInstanceState restores saved state
     *                           (defined as <code>protected</code> in {@link android.app.Activity})
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Object parameters[] =
                {savedInstanceState};
        Method.begin(parameters);

        try {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_enable_wifi_chip);

            Method.end();
        } catch (RuntimeException ex) {
            throw Method.failed(ex);
        }
    }

    /**
     * <p>Switch from the {@link EnableWifiChipActivity EnableWifiChipActivity} to the next
     * one in the course of the Activities.
     * If <code>nextActivity</code> is this activity itself, nothing happens. If it is
     * {@link ConnectByQRCodeActivity} or {@link ConnectManuallyActivity}, this activity
     * is closed (by calling {@link android.app.Activity#finish() finish}), otherwise
     * <code>nextActivity</code> will be started.</p>
     *
     * @param nextActivity the next Activity to show
     */
    @Override
    public void showActivity(Class<? extends StatusServiceBindingActivity> nextActivity) {
        Object parameters[] =
                {nextActivity};
        Method.begin(parameters);

        try {
            // nextActivity must not be null. ChangeWifiNetworkActivity is not in the finish list,
            // so it is started on top of this activity.
            if (nextActivity.equals(EnableWifiChipActivity.class)) {
                //no need to call this already active activity
                Method.end();
                return;
            } else if (nextActivity.equals(ConnectByQRCodeActivity.class) ||
                    nextActivity.equals(ConnectManuallyActivity.class)) {
                //return to the activity below this one
                finish();
            } else {
                // The intent carries no extras; the next activity reads its state through its own
                // binding to the status service.
                Intent intent = new Intent(this, nextActivity);

                startActivity(intent);
            }

            Method.end();
        } catch (RuntimeException ex) {
            throw Method.failed(ex);
        }
    }
}
