/*
 * Runs one scanner command for each incoming Intent on the IntentService worker thread, chosen by
 * the Intent action. A status request logs in if asked, then fetches the image list and the
 * configuration and reports each through the ResultReceiver carried in the Intent, tagged with one
 * of the RESULT_CODE values. The other actions push settings, send a disconnect or restore the
 * earlier Wi-Fi state, and report nothing back. A fresh ZetaConnection is built from the Intent
 * for each command, so nothing is kept between intents, and any exception not mapped to a result
 * code is swallowed.
 */
package de.welvavan.zeta2mobile.connect;

import android.app.IntentService;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.ResultReceiver;

import de.welvavan.zeta2mobile.connect.wifi.WifiConnection;
import de.welvavan.zeta2mobile.settings.ZetaConfig;

import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.net.UnknownServiceException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class CommandsIntentService extends IntentService {

    /**
     * Status request action; it expects a ResultReceiver under EXTRA_RESULTS_CHANNEL and may carry
     * the login and image flags declared below.
     */
    public static final String ACTION_GET_STATUS = "de.welvavan.zeta2mobile.GET_STATUS";
    public static final String EXTRA_SEND_LOGIN = "sendLogin";
    public static final String EXTRA_RETRIEVE_IMAGES = "retrieveImages";
    public static final String EXTRA_RESULTS_CHANNEL = "resultReceiver";
    /**
     * Result codes sent through the ResultReceiver; receivers tell the outcomes apart only by
     * these numbers, so the values must stay distinct.
     */
    public static final int RESULT_CODE_RETRIEVED_CONFIGURATION = 1;
    public static final int RESULT_CODE_IMAGES = 2;
    public static final int RESULT_CODE_DISCONNECTED = 3;
    public static final int RESULT_CODE_LOGIN_SUCCESS = 4;
    public static final int RESULT_CODE_NETWORK_TIMEOUT = 5;

    public static final String ACTION_SEND_DISCONNECT = "de.welvavan.zeta2mobile.SEND_DISCONNECT";

    public static final String RESULT_DATA_IMAGES_KEY = "images";

    public static final String ACTION_RESTORE_SCAN_SETTINGS = "de.welvavan.zeta2mobile.RESTORE_SCAN_SETTINGS";

    /**
     * Action for undoing the Wi-Fi change; its extras are the previous service name, an optional
     * int for an added Wi-Fi configuration and whether Wi-Fi was enabled.
     */
    public static final String ACTION_RESTORE_PREVIOUS_WIFI = "de.welvavan.zeta2mobile.RESTORE_PREVIOUS_WIFI";
    public static final String EXTRA_PREVIOUS_SERVICE = "previousService";
    public static final String EXTRA_ADDED_WIFI_CFG = "addedWifiConfiguration";
    public static final String EXTRA_WIFI_ENABLED = "enabled";

    public CommandsIntentService() {
        super("CommandsIntentService");
    }

    /**
     * Converts each JSON array element to its string form and sends the list under
     * RESULT_DATA_IMAGES_KEY with RESULT_CODE_IMAGES. An empty array still sends an empty list,
     * while a JSONException skips the send entirely.
     */
    private void getNewImages(JSONArray images, ResultReceiver resultsChannel) {
        Method.begin(images, resultsChannel);
        try {
            try {
                ArrayList<String> imageNames = new ArrayList<>();
                for (int i=0; i < images.length(); ++i) {
                    imageNames.add(images.get(i).toString());
                }
                Bundle data = new Bundle();
                data.putStringArrayList(RESULT_DATA_IMAGES_KEY, imageNames);
                resultsChannel.send(RESULT_CODE_IMAGES, data);
            } catch (JSONException e) {
                Method.ignores(e);
            }
            Method.end();
        } catch (RuntimeException e) {
            throw Method.failed(e);
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Method.begin(intent);
        try {
            try {
                // A null action makes this switch throw, and an unknown action reaches the default
                // branch. Both exceptions end in the catch below, so such intents are dropped
                // without any result.
                switch (intent.getAction()) {
                    case ACTION_GET_STATUS:
                        ResultReceiver resultsChannel = intent.getParcelableExtra(EXTRA_RESULTS_CHANNEL);
                        ZetaConnection connection = new ZetaConnection(intent);
                        boolean sendLogin = intent.getBooleanExtra(EXTRA_SEND_LOGIN, false);
                        boolean success = false;
                        try {
                            // Short-circuit: without the login flag, connect is never called and
                            // success stays false. With the flag, a failed connect also leaves
                            // success false, and the block below is then skipped, so nothing is
                            // reported.
                            success = sendLogin && connection.connect();
                            if (success) {
                                resultsChannel.send(RESULT_CODE_LOGIN_SUCCESS, Bundle.EMPTY);
                            }
                            // Reached when no login was requested or when the login succeeded.
                            if (!sendLogin || success) {
                                // Images are fetched unless the caller set this flag to false.
                                // Failures while fetching them are ignored, so the configuration
                                // is still fetched and sent.
                                if (intent.getBooleanExtra(EXTRA_RETRIEVE_IMAGES, true)) {
                                    try {
                                        getNewImages(connection.getImagesList(), resultsChannel);
                                    } catch (UnknownServiceException|JSONException e) {
                                        Method.ignores(e);
                                    }
                                }
                                JSONObject encoded = connection.getConfiguration();
                                ZetaConfig zcfg = new ZetaConfig(encoded);
                                Bundle data = zcfg.toBundle();
                                resultsChannel.send(RESULT_CODE_RETRIEVED_CONFIGURATION, data);
                            }
                        } catch (UnknownServiceException e) {
                            // An UnknownServiceException from the login or the configuration fetch
                            // is reported as a disconnect.
                            resultsChannel.send(RESULT_CODE_DISCONNECTED, Bundle.EMPTY);
                        } catch (SocketTimeoutException | UnknownHostException e) {
                            resultsChannel.send(RESULT_CODE_NETWORK_TIMEOUT, Bundle.EMPTY);
                        }
                        break;
                    case ACTION_RESTORE_SCAN_SETTINGS:
                        connection = new ZetaConnection(intent);
                        ZetaConfig cfg = new ZetaConfig(intent);
                        connection.sendSettings(cfg);
                        break;
                    case ACTION_SEND_DISCONNECT:
                        connection = new ZetaConnection(intent);
                        connection.sendDisconnect();
                        break;
                    case ACTION_RESTORE_PREVIOUS_WIFI:
                        String previousService = intent.getStringExtra(EXTRA_PREVIOUS_SERVICE);
                        // Null when the extra is absent, so an absent value stays distinct from
                        // any stored int, including -1.
                        Integer addedWifiCfg = intent.hasExtra(EXTRA_ADDED_WIFI_CFG) ? intent.getIntExtra(EXTRA_ADDED_WIFI_CFG, -1) : null;
                        boolean enabled = intent.getBooleanExtra(EXTRA_WIFI_ENABLED, true);
                        WifiConnection.restorePreviousSettings((WifiManager)getSystemService(WIFI_SERVICE), previousService, addedWifiCfg, enabled);
                        Method._finishLogFile();
                        break;
                    default:
                        throw new IllegalStateException();
                }
            } catch (Exception e) {
                Method.ignores(e);
            }
            Method.end();
        } catch (RuntimeException e) {
            throw Method.failed(e);
        }
    }

}
