/*
 * Obtains scanner connection details by reading a QR code through the ZXing IntentIntegrator. On
 * Android M and later it first asks for the camera permission and opens manual entry when that is
 * refused. The scanned text is parsed as JSON into a ZetaConnection and handed to the bound status
 * service; if the service is not yet bound, the connection waits in a field until
 * onConnectToStatusService delivers it. Navigation requests from the service go through
 * showActivity, which starts any screen other than this one.
 */
package de.welvavan.zeta2mobile.connect;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import de.welvavan.zeta2mobile.R;
import de.welvavan.zeta2mobile.transfer.StatusService;
import de.welvavan.zeta2mobile.transfer.StatusServiceBindingActivity;

import java.net.MalformedURLException;
import java.net.UnknownHostException;
import java.util.NoSuchElementException;

import org.json.JSONException;
import org.json.JSONObject;

public class ConnectByQRCodeActivity extends StatusServiceBindingActivity {
    /**
     * Request code that onRequestPermissionsResult matches to recognise the answer to the camera
     * permission request.
     */
    private static final int PERMISSIONS_REQUEST_CAMERA = 2;

    /**
     * Holds the scanned connection until it can be delivered; onConnectToStatusService sends it
     * and then clears the field.
     */
    private ZetaConnection connection = null;

    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    private int idOfCamera(int which) {
        Method.begin(which);
        try {
            Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
            for (int cameraId=0; cameraId < Camera.getNumberOfCameras(); cameraId++) {
                Camera.getCameraInfo(cameraId, cameraInfo);
                if (cameraInfo.facing == which) {
                    return Method.end(cameraId);
                }
            }
            throw new NoSuchElementException();
        } catch (RuntimeException e) {
            throw Method.failed(e);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        Method.begin(requestCode, resultCode, intent);
        try {
            super.onActivityResult(requestCode, resultCode, intent);
            // parseActivityResult returns null for request codes that are not the scanner's, so
            // other activity results pass through untouched.
            IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
            if (scanResult != null) {
                try {
                    String contents = scanResult.getContents();
                    // Null contents means the scan ended without a code, for example when the user
                    // backed out, so there is nothing to parse.
                    if (contents == null) {
                        return;
                    }
                    connection = new ZetaConnection(new JSONObject(contents));
                    // When the service is not bound yet, onConnectToStatusService delivers the
                    // stored field later.
                    if (statusServiceBinder != null) {
                        statusServiceBinder.connectTo(connection);
                    }
                } catch (JSONException | MalformedURLException | UnknownHostException e) {
                    // The JSON parse or the ZetaConnection constructor failed. An
                    // UnknownHostException gets the invalid-hostname message, and the other two
                    // exceptions get the generic parsing-failed message.
                    super.showAlertDialog(new AlertDialog.Builder(this)
                                    .setIcon(android.R.drawable.ic_dialog_alert)
                                    .setTitle(R.string.connectByQRCode_parsingFailed_heading)
                                    .setMessage(e instanceof UnknownHostException ? R.string.connectManually_hostnameInvalid_text : R.string.connectByQRCode_parsingFailed_text)
                                    .setPositiveButton(R.string.connectByQRCode_parsingFailed_button, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            onCloseShowingAlertDialog();
                                        }
                                    }),
                            () -> {
                                // The second argument to showAlertDialog runs the same close
                                // handler as the positive button.
                                onCloseShowingAlertDialog();
                            },
                            null);
                }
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
            if (connection != null) {
                statusServiceBinder.connectTo(connection);
                connection = null;
            }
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
            setContentView(R.layout.activity_connect_by_qr_code);
            // With readAgain false, the XML defaults are applied only on the first call ever, so
            // later starts keep the user's values.
            PreferenceManager.setDefaultValues(this, R.xml.preferences, false);
            Method.end();
        } catch (RuntimeException e) {
            throw Method.failed(e);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        Method.begin(menu);
        try {
            getMenuInflater().inflate(R.menu.menu_connect_by_qr_code, menu);
            return Method.end(true);
        } catch (RuntimeException e) {
            throw Method.failed(e);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Method.begin(requestCode, permissions, grantResults);
        try {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            if (requestCode == PERMISSIONS_REQUEST_CAMERA) {
                // An empty grantResults array means the request was interrupted. Both that and a
                // denial lead to the manual entry screen.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    readQRCode();
                } else {
                    showActivity(ConnectManuallyActivity.class);
                }
            }
            Method.end();
        } catch (RuntimeException e) {
            throw Method.failed(e);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Shows the status text only when one exists; otherwise the label keeps the visibility set
        // by the layout.
        if (Method._getStatus() != null) {
            TextView statusTextView = findViewById(R.id.displayLoggingState);
            statusTextView.setVisibility(View.VISIBLE);
            statusTextView.setText(Method._getStatus());
        }
    }

    public void readQRCode() {
        Method.begin();
        try {
            IntentIntegrator qrReader = new IntentIntegrator(this);
            qrReader.setDesiredBarcodeFormats(IntentIntegrator.QR_CODE_TYPES);
            qrReader.setOrientation(getResources().getConfiguration().orientation);
            qrReader.setPrompt(getString(R.string.connectByQRCode_readQRCodeButton));
            // A display duration of zero returns the scan result at once, without showing it
            // first.
            qrReader.setResultDisplayDuration(0L);

            // A camera id can only be chosen on API levels above GINGERBREAD, and the choice only
            // matters when the device has more than one camera.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD) { //Enable camera choice
                if (Camera.getNumberOfCameras() > 1) { //user has at least two cameras
                    try {
                        int selected = idOfCamera(Camera.CameraInfo.CAMERA_FACING_BACK);
                        qrReader.setCameraId(selected);
                    } catch (NoSuchElementException e) {
                        Method.ignores(e);
                    }
                }
            }
            // commit writes synchronously, so the flag is already stored when the scanner activity
            // takes over.
            PreferenceManager.getDefaultSharedPreferences(this).edit()
                    .putBoolean(StatusService.USER_LEFT_FOR_QR_CODE_READER_KEY, true)
                    .commit();
            qrReader.initiateScan();
            Method.end();
        } catch (RuntimeException e) {
            throw Method.failed(e);
        }
    }

    public void readQRCodeButtonClick(View view) {
        Method.begin(view);
        try {
            // Before M the permission is granted at install time, so scanning starts directly.
            // From M on, the user's answer arrives in onRequestPermissionsResult.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                    && ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                    != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, PERMISSIONS_REQUEST_CAMERA);
            } else {
                readQRCode();
            }
            Method.end();
        } catch (RuntimeException e) {
            throw Method.failed(e);
        }
    }

    @Override
    public void showActivity(Class<? extends StatusServiceBindingActivity> activityClass) {
        Method.begin(activityClass);
        try {
            // A request for this screen is ignored because it is already showing.
            if (!activityClass.equals(ConnectByQRCodeActivity.class)) {
                startActivity(new Intent(this, activityClass));
            }
            Method.end();
        } catch (RuntimeException e) {
            throw Method.failed(e);
        }
    }
}
