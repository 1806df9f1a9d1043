/*
 * Screen for typing connection details by hand: network name, key, host and session id. The
 * connect handler checks that the host and session id are not empty, builds a ZetaConnection from
 * the four fields and hands it to the bound status service. It shows an alert dialog for an empty
 * field or an invalid host. The editor action on the session field triggers the same handler.
 * showActivity ignores requests for this screen, finishes for the QR screen and starts any other
 * screen.
 */
package de.welvavan.zeta2mobile.connect;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import de.welvavan.zeta2mobile.R;
import de.welvavan.zeta2mobile.transfer.StatusServiceBindingActivity;

import java.net.MalformedURLException;
import java.net.UnknownHostException;

public class ConnectManuallyActivity extends StatusServiceBindingActivity {

    /**
     * Input fields looked up in onCreate; they are null before it runs, so connectButtonClick
     * cannot work earlier.
     */
    EditText ssidEdit;
    EditText keyEdit;
    EditText hostEdit;
    EditText sessionEdit;

    public void connectButtonClick(View view) {
        Method.begin(view);
        try {
            try {
                String host = hostEdit.getText().toString();
                // The checks run in order, host first and then session id. The first empty field
                // shows its dialog and returns, so each press shows at most one dialog.
                if (host.length() == 0) {
                    super.showAlertDialog(new AlertDialog.Builder(this)
                                    .setIcon(android.R.drawable.ic_dialog_alert)
                                    .setTitle(R.string.connectManually_hostnameInvalid_heading)
                                    .setMessage(R.string.connectManually_hostnameInvalid_Emptytext)
                                    .setNeutralButton(R.string.connectManually_hostnameInvalid_button, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // Neutral button handler; it closes through
                                            // onCloseShowingAlertDialog, like the other callback
                                            // given to this dialog.
                                            Method.begin(dialog, which);
                                            try {
                                                onCloseShowingAlertDialog();
                                                Method.end();
                                            } catch (RuntimeException e) {
                                                throw Method.failed(e);
                                            }
                                        }
                                    }),
                            new Runnable() {
                                // Second callback passed to showAlertDialog; it runs the same
                                // close handler as the button, so both routes end in
                                // onCloseShowingAlertDialog.
                                @Override
                                public void run() {
                                    Method.begin();
                                    try {
                                        onCloseShowingAlertDialog();
                                        Method.end();
                                    } catch (RuntimeException e) {
                                        throw Method.failed(e);
                                    }
                                }
                            },
                            null
                    );
                    return;
                }
                String sessionId = sessionEdit.getText().toString();
                // Only emptiness is tested, so whitespace-only input passes on to the setters
                // below.
                if (sessionId.length() == 0) {
                    super.showAlertDialog(new AlertDialog.Builder(this)
                                    .setIcon(android.R.drawable.ic_dialog_alert)
                                    .setTitle(R.string.connectManually_sessionIdEmpty_heading)
                                    .setMessage(R.string.connectManually_sessionIdEmpty_text)
                                    .setNeutralButton(R.string.connectManually_hostnameInvalid_button, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // Same close handling as the empty-host dialog.
                                            Method.begin(dialog, which);
                                            try {
                                                onCloseShowingAlertDialog();
                                                Method.end();
                                            } catch (RuntimeException e) {
                                                throw Method.failed(e);
                                            }
                                        }
                                    }),
                            new Runnable() {
                                @Override
                                public void run() {
                                    Method.begin();
                                    try {
                                        onCloseShowingAlertDialog();
                                        Method.end();
                                    } catch (RuntimeException e) {
                                        throw Method.failed(e);
                                    }
                                }
                            },
                            null
                    );
                    return;
                }
                // The network name and key are passed as typed, including empty strings; only the
                // host and session id are required.
                ZetaConnection connection = new ZetaConnection();
                connection.setWirelessAccess(
                        ssidEdit.getText().toString(),
                        keyEdit.getText().toString()
                );
                // Any of these calls can end the method with the MalformedURLException or
                // UnknownHostException caught below, and the connection is then never sent.
                connection.setHTTPRoot(host);
                connection.setSessionID(sessionId);
                // Sent only while the status service is bound; otherwise the built connection is
                // dropped when the method returns.
                if (statusServiceBinder != null){
                    statusServiceBinder.connectTo(connection);
                }
            } catch (MalformedURLException | UnknownHostException e) {
                // Invalid host: same heading and button as the empty-host case, but with the
                // invalid-host message.
                super.showAlertDialog(new AlertDialog.Builder(this)
                                .setIcon(android.R.drawable.ic_dialog_alert)
                                .setTitle(R.string.connectManually_hostnameInvalid_heading)
                                .setMessage(R.string.connectManually_hostnameInvalid_text)
                                .setNeutralButton(R.string.connectManually_hostnameInvalid_button, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Button handler for the invalid-host dialog; it closes
                                        // through onCloseShowingAlertDialog.
                                        Method.begin(dialog, which);
                                        try {
                                            onCloseShowingAlertDialog();
                                            Method.end();
                                        } catch (RuntimeException e) {
                                            throw Method.failed(e);
                                        }
                                    }
                                }),
                        new Runnable() {
                            @Override
                            public void run() {
                                Method.begin();
                                try {
                                    onCloseShowingAlertDialog();
                                    Method.end();
                                } catch (RuntimeException e) {
                                    throw Method.failed(e);
                                }
                            }
                        },
                        null);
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
            setContentView(R.layout.activity_connect_manually);
            ssidEdit = findViewById(R.id.ssidEdit);
            keyEdit = findViewById(R.id.keyEdit);
            hostEdit = findViewById(R.id.hostEdit);
            sessionEdit = findViewById(R.id.sessionEdit);
            // The keyboard action on the last field connects just like the button.
            sessionEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    Method.begin(v, actionId, event);
                    try {
                        connectButtonClick(v);
                        // Returning false leaves the editor event unconsumed, so the default
                        // handling still runs.
                        return Method.end(false);
                    } catch (RuntimeException e) {
                        throw Method.failed(e);
                    }
                }
            });
            Method.end();
        } catch (RuntimeException e) {
            throw Method.failed(e);
        }
    }

    @Override
    public void showActivity(Class<? extends StatusServiceBindingActivity> activityClass) {
        Method.begin(activityClass);
        try {
            // Already showing, so there is nothing to do.
            if (activityClass.equals(ConnectManuallyActivity.class)) {
                Method.end();
                return;
            } else if (activityClass.equals(ConnectByQRCodeActivity.class)) {
                // Finishing returns to the activity below, which is the QR screen when that screen
                // started this one through showActivity.
                finish();
            } else {
                // Any other screen is started on top of this one.
                startActivity(new Intent(this, activityClass));
            }
            Method.end();
        } catch (RuntimeException e) {
            throw Method.failed(e);
        }
    }

}
