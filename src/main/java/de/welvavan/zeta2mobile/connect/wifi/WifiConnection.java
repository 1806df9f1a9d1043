package de.welvavan.zeta2mobile.connect.wifi;

import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;

import de.welvavan.zeta2mobile.connect.Method;
import de.welvavan.zeta2mobile.transfer.StatusService;

import java.util.List;

/**
 * Interaction with the Android Wifi Manager to get connected to a wireless network.
 */
public class WifiConnection {
	public static final String
		RESULT_DATA_PREVIOUS_NETWORK = "previousNetwork";
	// If Android Wifi Manager didn't answer or connect in this time,
	// we can assume it's not going to happen any more.
	private static final long FOURTY_SECONDS = 1000 * 40;
	/**
	 * Set only on the path below Android Q; it stays null when the network is requested through
	 * ConnectivityManager.
	 */
	WifiConfiguration wifiDescription = null;
	private final WifiManager wifiManager;
	private final ConnectivityManager connectivityManager;
	private final StatusService statusService;
	private final WirelessAccess wirelessAccess;
	/**
	 * SafeString text of the network the chip was on when connecting started. It stays null if no
	 * network was active.
	 */
	private String previousNetwork = null;
	private boolean enablingWifi = false;
	private boolean changingService = false;
	private boolean changingPassword = false;

	/**
	 * @param statusService the service receiving the Wifi events.
	 * @param wirelessAccess the one wireless network to maybe connect to.
	 * @param enablingWifi whether user allows the app to enable the chip.
	 * @param changingService whether user allows the app to disconnect from a
	 * 		wireless base station in order to connect the scanner via Wifi.
	 * @param changingPassword whether the user allows the app to remove an
	 * 		already stored configuration of this network and add it anew.
	 */
	public WifiConnection(StatusService statusService, WirelessAccess wirelessAccess,
			boolean enablingWifi, boolean changingService, boolean changingPassword) {
		Object parameters[] = {statusService, wirelessAccess, enablingWifi,
			changingService, changingPassword};
		Method.begin(parameters);

		try {
			this.statusService = statusService;
			this.wirelessAccess = wirelessAccess;
			wifiManager = (WifiManager)statusService.getApplicationContext().
				getSystemService(Context.WIFI_SERVICE);
			connectivityManager =
				(ConnectivityManager) statusService.getApplicationContext().
				getSystemService(Context.CONNECTIVITY_SERVICE);
			this.enablingWifi = enablingWifi;
			this.changingService = changingService;
			this.changingPassword = changingPassword;
			Method.end();
		} catch (RuntimeException ex) {
			throw Method.failed(ex);
		}
	}

	/**
	 * @param i if not null, a network id
	 * @return WifiConfiguration of the network with this identifier, or if
	 * 		{@code i} is null, the one matching the wireless access
	 */
	private WifiConfiguration findNetwork(Integer i) {
		Object parameters[] = {i};
		Method.begin(parameters);

		try {
			// Returns the first match, or null when nothing matches.
			WifiConfiguration wifiConfigs[] = wifiManager.getConfiguredNetworks().toArray(new
				WifiConfiguration[0]);

			for (WifiConfiguration cfg: wifiConfigs) {
				if (null != i) {
					if (cfg.networkId == i.intValue()) {
						return Method.end(cfg);
					}
				} else if (wirelessAccess.hasServiceSetID(cfg.SSID, true)) {
					return Method.end(cfg);
				}
			}
			return Method.end(null);
		} catch (RuntimeException ex) {
			throw Method.failed(ex);
		}
	}

	/**
	 * @return {@code false} if a connection to this wireless network
	 * 	has been started but is not yet established.
	 * @throws CouldNotConfigureWifiNetworkException for problems with
	 * 	adding or removing network configuration to/from the Wireless
	 * 	Access Manager.
	 */
	private boolean isConnectedElseStartConnecting()
			throws CouldNotConfigureWifiNetworkException {
		Method.begin();

		try {
			// No target network counts as already connected.
			if (null == wirelessAccess) {
				return Method.end(true);
			}
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				// The Internet capability is removed so that a network without Internet access
				// still satisfies the request.
				NetworkRequest req = new NetworkRequest.Builder().
						addTransportType(NetworkCapabilities.TRANSPORT_WIFI).
						removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET).
						setNetworkSpecifier(wirelessAccess.toWifiNetworkSpecifier()).
						build();

				connectivityManager.requestNetwork(req,
						new ConnectivityManager.NetworkCallback() {
					/**
					 * Bind this process to the requested network.
					 * @param network the network that became available.
					 */
					@Override
					public void onAvailable(Network network) {
						// Binding routes this process's sockets over that network. If binding
						// fails, the wait is reported as a timeout.
						if (connectivityManager.bindProcessToNetwork(network)) {
							createMonitors(WifiManager.
									SUPPLICANT_STATE_CHANGED_ACTION);
							statusService.onWifiConnected();
						} else {
							statusService.onWifiTimeout(WifiManager.
									SUPPLICANT_STATE_CHANGED_ACTION);
						}
					}
					@Override
				    public void onUnavailable() {
						statusService.startOver();
					}
				});
				return Method.end(false);
			}
			wifiDescription = findNetwork(null);

			boolean newNetworkAdded = false;

			// Add a configuration if none exists. An existing one is replaced only when a password
			// change is allowed; otherwise it is kept and the service learns the new password is
			// untried.
			if (null == wifiDescription) {
				int newNetworkID = wifiManager.
					addNetwork(wirelessAccess.toWifiConfiguration());

				wifiDescription = findNetwork(newNetworkID);
				newNetworkAdded = true;
			} else if (!changingPassword) {
				statusService.setNewPasswordNotYetProbed();
			} else if (!wifiManager.removeNetwork(wifiDescription.networkId)) {
				// The old configuration must be gone before it is added anew, so a failed removal
				// aborts.
				throw new CouldNotConfigureWifiNetworkException();
			} else {
				// replace the stored configuration by a new one
				int newNetworkID = wifiManager.
					addNetwork(wirelessAccess.toWifiConfiguration());

				wifiDescription = findNetwork(newNetworkID);
				newNetworkAdded = true;
			}
			// findNetwork finds nothing when addNetwork returned -1.
			if (null == wifiDescription) {
				throw new CouldNotConfigureWifiNetworkException();
			} else if (newNetworkAdded) {
				// remember the added configuration so it can be removed again
				statusService.setAddedWifiConfiguration(wifiDescription.networkId);
			}
			WifiInfo wifiInfo = wifiManager.getConnectionInfo();

			if (null != wifiInfo) {
				// Already on the target network, so there is nothing to wait for.
				if (wifiInfo.getNetworkId() == wifiDescription.networkId) {
					previousNetwork = new SafeString(wifiInfo).toString();
					return Method.end(true);
				} else if (wifiInfo.getNetworkId() != -1) {
					// Only the permission to change the service allows leaving the other network.
					// Its name is kept so it can be restored later.
					if (changingService) {
						previousNetwork = new SafeString(wifiInfo).toString();
						wifiManager.disconnect();
					} else {
						throw new NoChangingServicePermissionException(
						new SafeString(wifiInfo).toString());
					}
				}
			}
			// With true, all other configured networks are disabled so the chip joins only this
			// one. The false return tells the caller to wait.
			wifiManager.enableNetwork(wifiDescription.networkId, true);
			wifiManager.reconnect();
			return Method.end(false);
		} catch (RuntimeException ex) {
			throw Method.failed(ex);
		}
	}

	/**
	 * Re-enables the previous network (or disables all configured networks),
	 * deletes a newly created WiFi configuration again and switches
	 * the Wifi chip off if requested.
	 *
	 * @param wifiManager the way to and from the Wireless Access Manager
	 * @param previousNetwork String description of the previous network
	 * @param addedNetworkId won't be null if the parent app had added a new
	 * 		WiFi configuration before and needs to delete it again
	 * @param keepWifiEnabled {@code true} if the Android Wifi chip shouldn't
	 * 		be switched off
	 */
	public static void restorePreviousSettings(WifiManager wifiManager,
			String previousNetwork, Integer addedNetworkId,
			boolean keepWifiEnabled) {
		Object parameters[] = {wifiManager, previousNetwork, addedNetworkId,
			keepWifiEnabled};
		Method.begin(parameters);

		try {
			Integer previousNetworkId = null;

			// previousNetwork is SafeString.toString output. It is parsed back as hex if it fits
			// the colon scheme, otherwise as text, and compared with each unquoted stored SSID.
			if (null != previousNetwork) {
				SafeString safeString = new SafeString(previousNetwork, false);

				List<WifiConfiguration> wifiConfigs =
					wifiManager.getConfiguredNetworks();

				for (WifiConfiguration cfg: wifiConfigs) {
					if (safeString.equals(new SafeString(cfg.SSID, true))) {
						previousNetworkId = cfg.networkId;
						break;
					}
				}
			}
			if (null != previousNetworkId) {
				wifiManager.enableNetwork(previousNetworkId, true);
			} else {
				// Our app might have changed the priorities of several known
				// networks, without knowing the precise previous priority of
				// each. Hence a simple disabling of all networks is sufficient
				// in most cases.
				List<WifiConfiguration> wifiConfigs =
					wifiManager.getConfiguredNetworks();

				for (WifiConfiguration cfg: wifiConfigs) {
					wifiManager.disableNetwork(cfg.networkId);
				}
			}
			// Removal happens after the networks were re-enabled or disabled above.
			// saveConfiguration makes the removal persist.
			if (null != addedNetworkId) {
				wifiManager.removeNetwork(addedNetworkId);
				wifiManager.saveConfiguration();
			}
			if (!keepWifiEnabled) {
				wifiManager.setWifiEnabled(false);
			}
			Method.end();
		} catch (RuntimeException ex) {
			throw Method.failed(ex);
		}
	}

	/**
	 * Enables the Wifi chip or starts connecting to this wireless network,
	 * and reports when the connection is already established.
	 *
	 * @throws CouldNotConfigureWifiNetworkException
	 * 		if the network configuration cannot be handed to the Wireless 
	 * 		Access Manager for some reason.
	 */
	public void connect() throws CouldNotConfigureWifiNetworkException {
		Method.begin();

		try {
			if (!wifiManager.isWifiEnabled()){
				if (enablingWifi) {
					// Enabling is asynchronous, so the monitor waits for the supplicant connection
					// change instead of connecting now.
					wifiManager.setWifiEnabled(true);
					// we'll have to wait a few seconds
					createMonitors(WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION);
					return;
				}
				// This exception is unchecked, so it leaves connect without being declared.
				throw new NoEnablingServicePermissionException();
			}
			if (isConnectedElseStartConnecting()) {
				statusService.onWifiConnected();
				Method.end();
				return;
			}
			// we'll have to wait for supplicant, then maybe DHCP
			createMonitors(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
			return;
		} catch (CouldNotConfigureWifiNetworkException ex) {
			throw Method.failed(ex);
		} catch (RuntimeException ex) {
			throw Method.failed(ex);
		}
	}

	/**
	 * Create monitors for Device network changes.
	 *
	 * @param action - describe which Intent we are interested in.
	 */
	void createMonitors(String action) {
		Object parameters[] = {action};
		Method.begin(parameters);

		try {
			// The watchdog is stored on the service and started before the receiver is registered,
			// so its 40-second limit also covers a broadcast that never arrives.
			WifiWatchdog watchdog = new WifiWatchdog(statusService.getHandler(),
				statusService, action);

			WifiEventReceiver wifiEventReceiver = watchdog.
				attach(new WifiEventReceiver(statusService, watchdog));

			statusService.setWifiWatchdog(watchdog);
			// Interact with user only when Android Wifi checks too long.
			watchdog.startDelayed(FOURTY_SECONDS);
			statusService.registerReceiver(wifiEventReceiver,
				new IntentFilter(action));
			Method.end();
		} catch (RuntimeException ex) {
			throw Method.failed(ex);
		}
	}

	/**
	 * @return the name of the other wireless network that this
	 *  Wifi connection replaced.
	 */
	public String getPreviousService() {
		Method.begin();

		try {
			return Method.end(previousNetwork);
		} catch (RuntimeException ex) {
			throw Method.failed(ex);
		}
	}
}
