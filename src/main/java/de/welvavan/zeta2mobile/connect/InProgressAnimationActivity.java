/*
 * Progress screen with a step label that setStepText updates. A back press does not close the
 * screen; instead it asks the bound status service to disconnect from the scanner. showActivity
 * ignores requests for this screen, finishes for the connect and Wi-Fi screens so that whatever
 * lies beneath shows again, and starts any other screen on top.
 */
package de.welvavan.zeta2mobile.connect;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import de.welvavan.zeta2mobile.R;
import de.welvavan.zeta2mobile.connect.wifi.ChangeWifiNetworkActivity;
import de.welvavan.zeta2mobile.connect.wifi.EnableWifiChipActivity;
import de.welvavan.zeta2mobile.transfer.StatusServiceBindingActivity;

public class InProgressAnimationActivity extends StatusServiceBindingActivity {

    TextView stepTextLabel;

    @Override
    public void onBackPressed() {
        Method.begin();
        try {
            if (statusServiceBinder != null) {
                statusServiceBinder.disconnectFromScanner();
            }
            Method.end();
        } catch (RuntimeException e) {
            throw Method.failed(e);
        }
    }

    @Override
    protected void onConnectToStatusService() {
        Method.begin();
        try {
            Method.end();
        } catch (RuntimeException e) {
            throw Method.failed(e);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Method.begin(savedInstanceState);
        try {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_in_progress_animation);
            stepTextLabel = findViewById(R.id.stepTextLabel);
            Method.end();
        } catch (RuntimeException e) {
            throw Method.failed(e);
        }
    }

    /**
     * Requires onCreate to have run, since stepTextLabel is looked up there.
     */
    public void setStepText(String str) {
        Method.begin(str);
        try {
            stepTextLabel.setText(str);
            Method.end();
        } catch (RuntimeException e) {
            throw Method.failed(e);
        }
    }

    @Override
    public void showActivity(Class<? extends StatusServiceBindingActivity> activityClass) {
        Method.begin(activityClass);
        try {
            // Already showing, so nothing changes.
            if (activityClass.equals(InProgressAnimationActivity.class)) {
                Method.end();
                return;
            } else if (activityClass.equals(ConnectByQRCodeActivity.class)
                    || activityClass.equals(ConnectManuallyActivity.class)
                    || activityClass.equals(EnableWifiChipActivity.class)
                    || activityClass.equals(ChangeWifiNetworkActivity.class)) {
                finish();
            } else {
                startActivity(new Intent(this, activityClass));
            }
            Method.end();
        } catch (RuntimeException e) {
            throw Method.failed(e);
        }
    }

}
