/*
 * Runs one scanner session in the background, from joining the scanner's wi-fi network through
 * status polling and image downloads to logout, and keeps the bound screen in step with it.
 * Progress is held in the age field; most ages name the screens that belong to them, and a bound
 * activity is switched to one of them when it does not match. Activities bind through
 * StatusServiceBinder, a poller posted on the shared Handler sends status requests to
 * CommandsIntentService, and the onReceive methods move the session forward when replies arrive.
 * An HTTP watchdog ends the session when no reply restarts it within 75 seconds. startOver resets
 * all session state, asks for the previous wi-fi network to be restored and stops the service,
 * while a few drive and permission values survive a quick restart through shared preferences.
 */
package de.welvavan.zeta2mobile.transfer;

import android.accounts.NetworkErrorException;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import de.welvavan.zeta2mobile.R;
import de.welvavan.zeta2mobile.connect.AbstractWatchdog;
import de.welvavan.zeta2mobile.connect.CommandsIntentService;
import de.welvavan.zeta2mobile.connect.ConnectByQRCodeActivity;
import de.welvavan.zeta2mobile.connect.ConnectManuallyActivity;
import de.welvavan.zeta2mobile.connect.InProgressAnimationActivity;
import de.welvavan.zeta2mobile.connect.Method;
import de.welvavan.zeta2mobile.connect.ZetaConnection;
import de.welvavan.zeta2mobile.connect.wifi.ChangeWifiNetworkActivity;
import de.welvavan.zeta2mobile.connect.wifi.CouldNotConfigureWifiNetworkException;
import de.welvavan.zeta2mobile.connect.wifi.EnableWifiChipActivity;
import de.welvavan.zeta2mobile.connect.wifi.NoChangingServicePermissionException;
import de.welvavan.zeta2mobile.connect.wifi.NoEnablingServicePermissionException;
import de.welvavan.zeta2mobile.connect.wifi.WifiConnection;
import de.welvavan.zeta2mobile.connect.wifi.WifiEventProcessor;
import de.welvavan.zeta2mobile.connect.wifi.WifiWatchdog;
import de.welvavan.zeta2mobile.settings.SaveToFolder;
import de.welvavan.zeta2mobile.settings.SettingsActivity;
import de.welvavan.zeta2mobile.settings.ZetaConfig;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.MissingResourceException;

import org.json.JSONException;

/**
 * Wi-fi events come in through the WifiEventProcessor callbacks, and scanner replies come in
 * through the package-private onReceive methods; both run on the thread that owns messageQueue.
 */
public class StatusService extends Service implements WifiEventProcessor {
	
	/**
	 * When true at onCreate, the state left by the previous instance is restored as if the service
	 * had restarted at once. The key is removed on every onCreate.
	 */
	public static final String USER_LEFT_FOR_QR_CODE_READER_KEY = "userLeftForQRCodeReader";
	
	/**
	 * Marks that the storage permission prompt has been shown. Read by getDriveReady and
	 * showExceptions, and cleared on a fresh start so each new session may ask again.
	 */
	static final String STORAGE_PERMISSION_ASKED_KEY = "storagePermissionAsked";

	/**
	 * Set once the user has closed the mobile-data notice; cleared on a fresh start, so the notice
	 * appears at most once per session.
	 */
	private static final String MOBILE_DATA_NOTIFIED_KEY = "mobileDataNotified";

	/**
	 * Time of the last onDestroy in milliseconds; onCreate treats a start less than 2048 ms later
	 * as a restart and restores the drive state.
	 */
	private static final String DEATH_OCCURRED_KEY = "StatusService.deathOccurred";
	
	/**
	 * Holds driveException across a quick restart; written by onDestroy and read and removed by
	 * onCreate.
	 */
	private static final String DRIVE_EXCEPTION_KEY = "StatusService.driveException";

	/**
	 * Holds driveReady across a quick restart, in the same way as the drive exception key.
	 */
	private static final String DRIVE_READY_KEY = "StatusService.driveReady";

	/**
	 * Delay before the HTTP watchdog fires when no scanner reply restarts it.
	 */
	private static final long SEVENTYFIVE_SECONDS = 75 * 1000l;
	
	/**
	 * Session stages. Each stage lists the screens allowed while it is current, and the first one
	 * listed is the screen shown when the bound screen is not among them. Stages with no screens
	 * leave whatever is bound.
	 */
	private enum Age {
	
		NO_CONNECTION_DATA(ConnectByQRCodeActivity.class, ConnectManuallyActivity.class),
		CONNECTING_WIRELESS(InProgressAnimationActivity.class),
		WIFI_SETUP_FAILED,
		CONFIRM_START_WIRELESS_DEVICE(EnableWifiChipActivity.class),
		CONFIRM_CHANGE_WIFI_SERVICE(ChangeWifiNetworkActivity.class),
		CONFIRM_CHANGE_WIFI_PASSWORD,
		WIFI_AUTH_FAILED,
		CONFIRMING_CONNECTION(InProgressAnimationActivity.class),
		WORKING(ScanActivity.class),
		LOGGING_OUT,
		HANGUP;
		
		private final Class<? extends StatusServiceBindingActivity>[] relatedActivities;
		
		/**
		 * Called with no classes, the varargs array is empty rather than null, so
		 * changeActivityForAge skips the switch for that stage.
		 */
		@SafeVarargs
		Age(Class<? extends StatusServiceBindingActivity>... relatedActivities) {
			this.relatedActivities = relatedActivities;
		}
		
		public Class<? extends StatusServiceBindingActivity>[] getRelatedActivities() {
			return relatedActivities;
		}

	}
 	
	/**
	 * FREE is the normal state and is set again whenever a new image is accepted. RAN_OUT_OF_SPACE
	 * is set while the disk-full alert is shown, and FULL once the user has confirmed it, which
	 * suppresses both that alert and the disconnect confirmation.
	 */
	private enum DiskSpaceState {
		FULL, FREE, RAN_OUT_OF_SPACE;
	}

	/**
	 * Interface used by bound activities. Every method runs on the caller's thread and works
	 * directly on the service's fields.
	 */
	public class StatusServiceBinder extends Binder {
		
		/**
		 * Sends a start command to this same service with the connection as extras. onStartCommand
		 * then rebuilds the connection from the intent and begins connecting, so the connection
		 * also survives an intent redelivery.
		 */
		public void connectTo(final ZetaConnection zetaConnection) {
			Method.begin(zetaConnection);
			try {
				final Intent status = new Intent(StatusService.this, StatusService.class);
				zetaConnection.putAsExtrasTo(status);
				startService(status);
				Method.end();
			} catch (RuntimeException e) {
				throw Method.failed(e);
			}
		}
		
		/**
		 * Asks for confirmation only while downloads are pending and the disk is not known to be
		 * full; otherwise it disconnects at once. Only the positive button disconnects.
		 */
		public void disconnectFromScanner() {
			Method.begin();
			try {
				if (!downloads.isEmpty()
						&& !downloads.isComplete()
				 		&& !diskSpaceState.equals(DiskSpaceState.FULL)) {
					// The Runnable passed after the builder only closes the dialog state, just
					// like the negative button, so the session continues.
					activity.showAlertDialog(new AlertDialog.Builder(activity)
							.setIcon(android.R.drawable.ic_dialog_alert)
							.setTitle(R.string.scan_disconnectButton_alertDialog_title)
							.setMessage(R.string.scan_disconnectButton_alertDialog_message)
							.setPositiveButton(R.string.scan_disconnectButton_alertDialog_positiveButton, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									Method.begin(dialog, which);
									try {
										activity.onCloseShowingAlertDialog();
										disconnect();
										Method.end();
									} catch (RuntimeException e) {
										throw Method.failed(e);
									}
								}
							})
							.setNegativeButton(R.string.scan_disconnectButton_alertDialog_negativeButton, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									Method.begin(dialog, which);
									try {
										activity.onCloseShowingAlertDialog();
										Method.end();
									} catch (RuntimeException e) {
										throw Method.failed(e);
									}
								}
							})
						, new Runnable() {
							@Override
							public void run() {
								Method.begin();
								try {
									activity.onCloseShowingAlertDialog();
									Method.end();
								} catch (RuntimeException e) {
									throw Method.failed(e);
								}
							}
						}
						, null
					);
				}
				else {
					disconnect();
				}
				Method.end();
			} catch (RuntimeException e) {
				throw Method.failed(e);
			}
		}
		
		/**
		 * Returns the network name recorded during connectWireless; it stays null until the first
		 * connect attempt sets it.
		 */
		public String getPreviousWirelessNetwork() {
			Method.begin();
			try {
				return Method.end(previousService);
			} catch (RuntimeException e) {
				throw Method.failed(e);
			}
		}
		
		/**
		 * Null while the progress bar is in use instead of a large label.
		 */
		Integer getScanActivityLargeLabel() {
			Method.begin();
			try {
				return Method.end(scanActivityLargeLabel);
			} catch (RuntimeException e) {
				throw Method.failed(e);
			}
		}
		
		/**
		 * True from onStartCommand until startOver clears the connection.
		 */
		boolean hasConnection() {
			Method.begin();
			try {
				return Method.end(zetaConnection != null);
			} catch (RuntimeException e) {
				throw Method.failed(e);
			}
		}

		/**
		 * Called when a screen binds. The screen must not be null, because changeActivityForAge
		 * reads its class for any stage that lists screens. The screen is first moved to one that
		 * fits the stage, then the current step text is restored and any alert owed for the stage
		 * is shown again.
		 */
		public void setActivity(StatusServiceBindingActivity newActivity) {
			Method.begin(newActivity);
			try {
				activity = newActivity;
				changeActivityForAge();
				if (activity instanceof InProgressAnimationActivity) {
					((InProgressAnimationActivity)activity).setStepText(stepText);
				}
				// Terminal stages re-show their shutdown alert only when none is already open, so
				// binding again does not stack dialogs.
				switch (age) {
					case HANGUP :
						if (!activity.isShowingAlertDialog()) {
							showServiceShutdownAlert(R.string.getStatus_loggedOut_title, R.string.getStatus_loggedOut_text);
						}
						break;
					case WIFI_AUTH_FAILED :
						if (!activity.isShowingAlertDialog()) {
							showServiceShutdownAlert(R.string.connectToWifi_error_header, R.string.connectToWifi_error_badCredentials);
						}
						break;
					case WIFI_SETUP_FAILED :
						if (!activity.isShowingAlertDialog()) {
							showServiceShutdownAlert(R.string.connectToWifi_error_header, R.string.connectToWifi_error_other);
						}
						break;
					case CONFIRM_CHANGE_WIFI_PASSWORD:
						showChangeWirelessKeyQuery();
						break;
					default :
						// A drive that is not ready for any reason shows the no-disk caption as
						// the large label; otherwise the progress bar is redrawn from the download
						// sums.
						if (getDriveReady() == false && activity instanceof ScanActivity) {
							scanActivityLargeLabel = R.string.getStatus_fixSetup_noDisk_caption;
							((ScanActivity)activity).showLargeLabel(scanActivityLargeLabel);
						}
						else {
							updateProgressBar();
						}
						// The caption is the no-disk one only for the removed-media message. The
						// clearance resets driveException, so the problem is reported once, and
						// closing the dialog then runs showExceptions for the next item.
						if (driveException != null) {
							showAlertDialog(
								driveException == R.string.getStatus_fixSetup_noDisk_text ? R.string.getStatus_fixSetup_noDisk_caption
										: R.string.getStatus_fixSetup
								, 
								getString(driveException)
								, null
								, new Runnable() {
									@Override
									public void run() {
										Method.begin();
										try {
											driveException = null;
											Method.end();
										} catch (RuntimeException e) {
											throw Method.failed(e);
										}
									}
								}
							);
						}
						else {
							showExceptions();
						}
						break;
				}
				Method.end();
			}
			catch (RuntimeException e) {
				throw Method.failed(e);
			}
		}
		
		void setButtonMode() {
			Method.begin();
			try {
				setScanSettingsButtonMode();
				Method.end();
			}
			catch (RuntimeException e) {
				throw Method.failed(e);
			}
		}
		
		/**
		 * Read by connectWireless when it builds the WifiConnection. It is also set to true there
		 * when switching networks is allowed without asking.
		 */
		public void setChangingService(boolean changingService) {
		Method.begin(changingService);
		try {
			StatusService.this.changingService = changingService;
			Method.end();
		}
		catch (RuntimeException e) {
			throw Method.failed(e);
		}
		}
		
		/**
		 * Kept as a Boolean so that an unset value can be told apart; connectWireless treats null
		 * as false.
		 */
		public void setEnablingWifi(boolean enablingWifi) {
		Method.begin(enablingWifi);
		try {
			StatusService.this.enablingWifi = enablingWifi;
			Method.end();
		}
		catch (RuntimeException e) {
			throw Method.failed(e);
		}
		}

		/**
		 * Only removes the pending poll from the queue; the stage and the watchdog are left
		 * unchanged.
		 */
		void stopStatusService() {
			Method.begin();
			try {
				statusServiceMetronome.stop();
				Method.end();
			} catch (RuntimeException e) {
				throw Method.failed(e);
			}
		}
		
		void submitScanSettings() {
			Method.begin();
			try {
				StatusService.this.submitScanSettings();
				Method.end();
			} catch (RuntimeException e) {
				throw Method.failed(e);
			}
		}

		/**
		 * Restarts the whole wi-fi connect sequence with the current connection and permission
		 * flags.
		 */
		public void tryAgainToConnect() {
			Method.begin();
			try {
				connectWireless();
				Method.end();
			} catch (RuntimeException e) {
				throw Method.failed(e);
			}
		}

	}
	
	/**
	 * Repeating poller. Each run posts itself again after POLLING_DELAY_MILLIS, which is 4096 ms,
	 * while the stage is CONFIRMING_CONNECTION or WORKING. In LOGGING_OUT it disconnects instead,
	 * and in any other stage it simply stops rescheduling.
	 */
	class StatusServiceMetronome implements Runnable {
		
		static final int POLLING_DELAY_MILLIS = 1024 * 4;
		
		/**
		 * One intent reused for every poll; its extras are overwritten on each run and by
		 * useConnection.
		 */
		private final Intent toGetScannerStatus;

		private StatusServiceMetronome(final ZetaConnection zetaConnection) {
			Method.begin(zetaConnection);
			try {
				// The result receiver is tied to this service and messageQueue, so replies are
				// handled on the same thread as the poller.
				toGetScannerStatus = new Intent(StatusService.this, CommandsIntentService.class); 
				toGetScannerStatus.setAction(CommandsIntentService.ACTION_GET_STATUS);
				toGetScannerStatus.putExtra(
						CommandsIntentService.EXTRA_RESULTS_CHANNEL
						, new CommandsIntentServiceResultReceiver(StatusService.this, messageQueue)
				);
				zetaConnection.putAsExtrasTo(toGetScannerStatus);
				Method.end();
			} catch (RuntimeException e) {
				throw Method.failed(e);
			}
		}

		private void stop() {
			Method.begin();
			try {
				// Removes only pending posts of this runnable; a run already under way still
				// finishes.
				messageQueue.removeCallbacks(this);
				Method.end();
			} catch (RuntimeException e) {
				throw Method.failed(e);
			}
		}

		@Override
		public void run() {
			Method.begin();
			try {
				if ( Age.WORKING.equals(age) || Age.CONFIRMING_CONNECTION.equals(age)) {
					// In WORKING a single request is outstanding at a time: the flag is cleared
					// after sending and set again by the configuration, disconnect and
					// network-timeout replies. In CONFIRMING_CONNECTION it stays set, so the login
					// is re-sent on every tick until it succeeds.
					if (canGetStatus) {
						// Images are requested only while the drive is ready. When the permission
						// has been neither granted nor asked for, getDriveReady reports true.
						toGetScannerStatus.putExtra(CommandsIntentService.EXTRA_RETRIEVE_IMAGES, getDriveReady());
						final boolean sendLogin = Age.CONFIRMING_CONNECTION.equals(age);
						toGetScannerStatus.putExtra(CommandsIntentService.EXTRA_SEND_LOGIN, sendLogin);
						if (sendLogin) {
							stepText = getString(R.string.connectToWifi_networkState_awaitingConnection);
							if (activity != null && activity instanceof InProgressAnimationActivity) {
								((InProgressAnimationActivity)activity).setStepText(stepText);
							}
						}
						startService(toGetScannerStatus);
						// The watchdog is created with the first request and then only restarted
						// by replies. Once it has fired or startOver has run, the field is null
						// and the next request creates a new one.
						if (httpWatchdog == null) {
							httpWatchdog = new HTTPWatchdog();
						}
						if (!Age.CONFIRMING_CONNECTION.equals(age)) {
							canGetStatus = false;
						}
						// A finished label from the last batch is replaced by the connected label
						// on the next poll that sends a request.
						if (scanActivityLargeLabel != null && scanActivityLargeLabel == R.string.scan_finishedLabel_text) {
							scanActivityLargeLabel = R.string.scan_connectedLabel_text;
							if (activity != null && activity instanceof ScanActivity ) {
								((ScanActivity)activity).showLargeLabel(scanActivityLargeLabel);
							}
						}
					}
					// Rescheduled even when no request was sent, so the loop keeps running while
					// it waits for a reply.
					messageQueue.postDelayed(this, POLLING_DELAY_MILLIS);
				}
				else if (Age.LOGGING_OUT.equals(age)) {
					disconnect();
				}
				Method.end();
			} catch (RuntimeException e) {
				throw Method.failed(e);
			}
		}
		
		/**
		 * Overwrites the connection extras so that a poller kept from an earlier connection talks
		 * to the new one.
		 */
		void useConnection(ZetaConnection newZetaConnection) {
			Method.begin(newZetaConnection);
			try {
				newZetaConnection.putAsExtrasTo(toGetScannerStatus);
				Method.end();
			} catch (RuntimeException e) {
				throw Method.failed(e);
			}
		}
		
	}
	
	/**
	 * Ends the session after 75 seconds unless a scanner reply restarts it. It is started from the
	 * constructor, so creating it arms it.
	 */
	public class HTTPWatchdog extends AbstractWatchdog {
		
		HTTPWatchdog() {
			super(messageQueue);
			Method.begin();
			try {
				startDelayed(SEVENTYFIVE_SECONDS);
				Method.end();
			} catch (RuntimeException e) {
				throw Method.failed(e);
			}
		}

		@Override
		public void run() {
			Method.begin();
			try {
				// Clearing the field first makes the onReceive methods ignore any reply that
				// arrives after the timeout.
				httpWatchdog = null;
				onNetworkTimeout();
				Method.end();
			} catch (RuntimeException e) {
				throw Method.failed(e);
			}
		}

	}
	
	/**
	 * Created when the service is built, so it posts to the looper of the thread that creates the
	 * service; the poller and the watchdog share it.
	 */
	private final Handler messageQueue = new Handler();
	
	private boolean changingService;
	
	private boolean changingPassword;
	
	/**
	 * Last configuration reported by the scanner; null until the first report arrives.
	 */
	ZetaConfig scannerSettings = null;
	
	/**
	 * If true, a failed authentication asks the user whether to update the wi-fi password.
	 */
	boolean newPasswordNotYetProbed = false;
	
	/**
	 * Settings taken from shared preferences. They stay null, or keep their earlier value, when
	 * the preferences lack entries and ZetaConfig throws MissingResourceException.
	 */
	private ZetaConfig localSettings;

	/**
	 * Null while no screen is bound; onUnbind clears it, and most UI steps check it first.
	 */
	private StatusServiceBindingActivity activity = null;
	
	private Age age = Age.NO_CONNECTION_DATA;

	private DownloadManager downloads = new DownloadManager();
	
	private DiskSpaceState diskSpaceState = DiskSpaceState.FREE;
	
	/**
	 * In startOver, null or false both report that wi-fi was already enabled before the session.
	 */
	private Boolean enablingWifi;

	/**
	 * String resource id of a pending storage problem, shown by setActivity. Cleared when the user
	 * closes that alert.
	 */
	private Integer driveException = null;
	
	/**
	 * Cached drive check; null means the check has not run yet, or was not restored from a quick
	 * restart.
	 */
	private Boolean driveReady = null;
	
	/**
	 * Null before the first status request, after a timeout and after startOver. Each onReceive
	 * method returns early while it is null.
	 */
	private HTTPWatchdog httpWatchdog = null;

	private ZetaConnection zetaConnection;
	
	private String previousService = null;
	
	/**
	 * Passed on to the wi-fi restore command in startOver when it has been set.
	 */
	private Integer addedWifiConfiguration;
	
	/**
	 * Created on the first wi-fi connect and reused afterwards, with its connection swapped by
	 * useConnection.
	 */
	private StatusServiceMetronome statusServiceMetronome = null;
	
	private WifiWatchdog wifiWatchdog;

	/**
	 * Rebuilds the local settings on any preference change. With auto-send on, it submits them at
	 * once; the button mode is then updated either way.
	 */
	protected final SharedPreferences.OnSharedPreferenceChangeListener onSettingsChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
		@Override
		public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
			Method.begin(sharedPreferences, key);
			try {
				try {
					localSettings = new ZetaConfig(sharedPreferences);
				} catch (MissingResourceException e) {
					// ignore missing preferences
				}
				if (sharedPreferences.getBoolean(SettingsActivity.AUTO_SEND_SCAN_SETTINGS_KEY, false)) {
					submitScanSettings();
				}
				setScanSettingsButtonMode();
				Method.end();
			} catch (RuntimeException e) {
				throw Method.failed(e);
			}
		}
	};

	/**
	 * Gate for the poller; see StatusServiceMetronome.run for when it is cleared and set again.
	 */
	private boolean canGetStatus = true;

	/**
	 * Null means no folder hint is due. A file format name means the hint is pending, and an empty
	 * string means the user closed it, which keeps the hint from being shown again.
	 */
	private String mismatchingFolderState = null;
	
	/**
	 * Last connection step shown on the progress screen, so a screen that binds later can show it
	 * too.
	 */
	private String stepText = "";
	
	private Integer scanActivityLargeLabel = R.string.scan_connectedLabel_text;
	
	/**
	 * Keeps the bound screen when it is an instance of any class listed for the stage; otherwise
	 * it shows the first listed class. For example, in NO_CONNECTION_DATA a bound
	 * ConnectManuallyActivity stays, while a bound ScanActivity is replaced by
	 * ConnectByQRCodeActivity.
	 */
	private void changeActivityForAge() {
		Method.begin();
		try {
			final Class<? extends StatusServiceBindingActivity>[] relatedActivities = age.getRelatedActivities();
			if (relatedActivities != null && relatedActivities.length > 0) {
				final Class<? extends StatusServiceBindingActivity> activityClass = activity.getClass();
				for (final Class<? extends StatusServiceBindingActivity> related : relatedActivities) {
					if (related.isAssignableFrom(activityClass)) {
						return;
					}
				}
				activity.showActivity(relatedActivities[0]);
			}
			Method.end();
		} catch (RuntimeException e) {
			throw Method.failed(e);
		}
	}

	/**
	 * Cancels the downloads and, when a connection exists, sends a logoff command before startOver
	 * resets the state and stops the service.
	 */
	private void disconnect() {
		Method.begin();
		try {
			age = Age.LOGGING_OUT;
			downloads.cancel();
			if (zetaConnection != null) {
				final Intent logoff = new Intent(this, CommandsIntentService.class); 
				logoff.setAction(CommandsIntentService.ACTION_SEND_DISCONNECT);
				zetaConnection.putAsExtrasTo(logoff);
				startService(logoff);
			}
			startOver();
			Method.end();
		} catch (RuntimeException e) {
			throw Method.failed(e);
		}
	}

	/**
	 * The checks run in a fixed order. A permission that is neither granted nor asked for returns
	 * true without caching, and a cached result comes next. A permission that was asked for and
	 * declined caches false with its message. Only after that is the storage state mapped, caching
	 * the result and, for any state other than mounted, a message for the user.
	 */
	private boolean getDriveReady() {
		Method.begin();
		try {
			// Storage permission neither granted nor asked for yet
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
					&& ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
					&& !PreferenceManager.getDefaultSharedPreferences(this).getBoolean(STORAGE_PERMISSION_ASKED_KEY, false)
				) {
				return Method.end(true);
			}
			if (driveReady != null) {
				return Method.end(driveReady);
			}
			else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
					&& PreferenceManager.getDefaultSharedPreferences(this).getBoolean(STORAGE_PERMISSION_ASKED_KEY, false)
					&& ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
				driveReady = false;
				driveException = R.string.getStatus_fixSetup_storagePermissionDeclined;
				return Method.end(false);
			}
			// Checking and shared media count as in use; removed media gets the no-disk message,
			// which setActivity also shows with its own caption. Any unlisted state gets the
			// generic not-ready message.
			switch (Environment.getExternalStorageState()) {
			case Environment.MEDIA_CHECKING:
			case Environment.MEDIA_SHARED:
				driveReady = false;
				driveException = R.string.getStatus_fixSetup_diskInUse;
				break;
			case Environment.MEDIA_MOUNTED_READ_ONLY:
				driveReady = false;
				driveException = R.string.getStatus_fixSetup_diskReadOnly;
				break;
			case Environment.MEDIA_REMOVED:
				driveReady = false;
				driveException = R.string.getStatus_fixSetup_noDisk_text;
				break;
			case Environment.MEDIA_MOUNTED:
				driveReady = true;
				break;
			default:
				driveReady = false;
				driveException = R.string.getStatus_fixSetup_diskNotReady;
				break;
			}
			return Method.end(driveReady);
		}
		catch (RuntimeException e) {
			throw Method.failed(e);
		}
	}

	/**
	 * Uses the exception message when there is one. Otherwise it builds a label from the class
	 * name split into words: NullPointerException becomes Null, Pointer, Exception, the trailing
	 * word is dropped because there are more than two, and the result is "Null pointer".
	 * IOException splits into IO and Exception, keeps both and gives "IO exception". All-capital
	 * words keep their case; only the first word keeps its first letter capitalised.
	 */
	public static String getExceptionMessage(
		final Throwable e
	) {
		Method.begin(e);
		try {
			String message = e.getMessage();
			if (message == null) {
				StringBuilder label = new StringBuilder(60);
				String[] nouns = e.getClass().getSimpleName().split("(?<!(^|[A-Z]))(?=[A-Z])|(?<!^)(?=[A-Z][a-z])");
				for (int i = 0; i < nouns.length; i++) {
					if (!(nouns.length > 2 && "Exception".equals(nouns[i]))) {
						if (i > 0) {
							label.append(' ');
						}
						final String noun;
						if (nouns[i].matches("^[A-Z]*$")) {
							noun = nouns[i];
						}
						else if (i == 0) {
							label.appendCodePoint(nouns[i].codePointAt(0));
							noun = nouns[i].substring(1).toLowerCase();
						}
						else {
							noun = nouns[i].toLowerCase();
						}
						label.append(noun);
					}
				}
				message = label.toString();
			}
			return Method.end(message);
		}
		catch (RuntimeException failure) {
			throw Method.failed(failure);
		}
	}

	/**
	 * Returns false for devices without a phone, for SIP-only devices, and for GSM devices whose
	 * SIM is absent or locked. Every other case falls through to the mobile data setting, read
	 * from Secure before API 17 and from Global after it, with 1, meaning enabled, when it is
	 * unset.
	 */
	@SuppressWarnings("deprecation")
	private static boolean isMobileDataEnabled(Context context) {
		Method.begin(context);
		try {
			TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			final int phoneType = manager.getPhoneType();
			switch (phoneType) {
				case TelephonyManager.PHONE_TYPE_NONE :
				case TelephonyManager.PHONE_TYPE_SIP :
					return Method.end(false);
				// Other SIM states fall through into the outer default and reach the settings
				// check.
				case TelephonyManager.PHONE_TYPE_GSM :
					final int simState = manager.getSimState();
					switch (simState) {
						case TelephonyManager.SIM_STATE_ABSENT :
						case TelephonyManager.SIM_STATE_NETWORK_LOCKED :
						case TelephonyManager.SIM_STATE_PIN_REQUIRED :
						case TelephonyManager.SIM_STATE_PUK_REQUIRED :
							return Method.end(false);
						default :
							break;
					}
				default :
					break;
			}
			return Method.end(
					(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1 ? Settings.Secure.getInt(context.getContentResolver(), "mobile_data", 1) : Settings.Global.getInt(context.getContentResolver(), "mobile_data", 1))
					== 1);
		} catch (RuntimeException e) {
			throw Method.failed(e);
		}
	}

	/**
	 * Reached when the HTTP watchdog fires and from onReceiveNetworkTimeout outside
	 * CONFIRMING_CONNECTION.
	 */
	private void onNetworkTimeout() {
		Method.begin();
		try {
			// The first timeout moves to LOGGING_OUT and shows an alert; a second one while
			// already logging out, or one while no screen is bound, starts over without asking.
			if (Age.LOGGING_OUT.equals(age) || activity == null) {
				startOver();
			}
			else {
				age = Age.LOGGING_OUT;
				showServiceShutdownAlert(R.string.connectToWifi_error_header, R.string.noNetworkResponse);
			}
			Method.end();
		} catch (RuntimeException e) {
			throw Method.failed(e);
		}
	}

	/**
	 * Passes true when there are no local settings or they equal the scanner's last reported ones,
	 * and false when local changes differ from what the scanner holds.
	 */
	private void setScanSettingsButtonMode() {
		Method.begin();
		try {
			if (activity instanceof ScanActivity) {
				((ScanActivity)activity).setEditSettingsMode(localSettings == null || localSettings.equals(scannerSettings));
			}
			Method.end();
		} catch (RuntimeException e) {
			throw Method.failed(e);
		}
	}

	/**
	 * The neutral button runs the clearance, closes the dialog state and then calls
	 * showExceptions, so pending problems are shown one after another. The clearance is run
	 * without a null check, so callers must always pass one. A null button label falls back to the
	 * default error button text.
	 */
	private void showAlertDialog(final int titleId, final String message, final Integer buttonLabelId, final Runnable clearance) {
		Method.begin(titleId, message, buttonLabelId, clearance);
		try {
			activity.showAlertDialog(
				new AlertDialog.Builder(activity)
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setTitle(titleId)
					.setMessage(message)
					.setNeutralButton(buttonLabelId != null ? buttonLabelId : R.string.dialogs_errorMessage_button, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							Method.begin(dialog, which);
							try {
								clearance.run();
								activity.onCloseShowingAlertDialog();
								showExceptions();
								Method.end();
							}
							catch (RuntimeException e) {
								throw Method.failed(e);
							}
						}
					})
				, null
				, null
			);
			Method.end();
		} catch (RuntimeException e) {
			throw Method.failed(e);
		}
	}
	
	/** Ask user for folder where to store received images. */
	private void showAskForStorageFolderDialog() {
		Method.begin();
		try {
			final EditText folderInput = new EditText(activity);
			final String folderName = SaveToFolder.getDefault(this, true);
			folderInput.setText(folderName, TextView.BufferType.EDITABLE);
			// Returning true for Enter consumes that key in the folder field.
			folderInput.setOnKeyListener(new View.OnKeyListener() {
				@Override
				public boolean onKey(View v, int keyCode, KeyEvent event) {
					Method.begin(v, keyCode, event);
					final boolean isEnter = keyCode == KeyEvent.KEYCODE_ENTER;
					try {
						return Method.end(isEnter);
					} catch (RuntimeException e) {
						throw Method.failed(e);
					}
				}
			});
			// Places the cursor after the suggested default folder name.
			folderInput.setSelection(folderName.length());
			activity.showAlertDialog(new AlertDialog.Builder(activity)
				.setIcon(android.R.drawable.ic_dialog_info)
				.setTitle(R.string.settings_save_folder_title)
				.setMessage(R.string.settings_save_folder_text)
				.setView(folderInput)
				.setPositiveButton(R.string.dialogs_errorMessage_button, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Method.begin(dialog, which);
						try {
							// Saves the typed folder, then continues with showExceptions, which no
							// longer asks once the folder key exists.
							SaveToFolder.setLocation(StatusService.this, null, folderInput.getText().toString(), true);
							activity.onCloseShowingAlertDialog();
							showExceptions();
							Method.end();
						}
						catch (RuntimeException e) {
							throw Method.failed(e);
						}
					}
				})
				, new Runnable() {
					@Override
					public void run() {
						Method.begin();
						try {
							activity.finish();
							Method.end();
						} catch (RuntimeException e) {
							throw Method.failed(e);
						}
					}
				}
				, SaveToFolder.getKeepTemporaryValueOnDismissListener(this, folderInput) 
			);
			Method.end();
		} catch (RuntimeException e) {
			throw Method.failed(e);
		}
	}

	/**
	 * The network name fills the first placeholder of the message, so a connection must be set.
	 * Yes marks the password as changed and reconnects; abort or leaving the dialog starts over.
	 */
	private void showChangeWirelessKeyQuery() {
		activity.showAlertDialog(new AlertDialog.Builder(activity)
			.setIcon(android.R.drawable.ic_dialog_alert)
			.setTitle(R.string.connectToWifi_updatePass_heading)
			.setMessage(new MessageFormat(getString(R.string.connectToWifi_updatePass_text))
						.format(new Object[] {zetaConnection.getServiceSetID()}))
			.setPositiveButton(R.string.connectToWifi_updatePass_yesButton, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Method.begin(dialog, which);
					try {
						changingPassword = true;
						activity.onCloseShowingAlertDialog();
						connectWireless();
						Method.end();
					}
					catch (RuntimeException e) {
						throw Method.failed(e);
					}
				}
			})
			.setNegativeButton(R.string.connectToWifi_updatePass_abortButton, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Method.begin(dialog, which);
					try {
						activity.onCloseShowingAlertDialog();
						startOver();
						Method.end();
					}
					catch (RuntimeException e) {
						throw Method.failed(e);
					}
				}
			})
		, new Runnable() {
			@Override
			public void run() {
				Method.begin();
				try {
					activity.onCloseShowingAlertDialog();
					startOver();
					Method.end();
				}
				catch (RuntimeException e) {
					throw Method.failed(e);
				}
			}
		}
		, null);
	}

	/**
	 * The button starts over without telling the scanner. The Runnable path also sends a logoff
	 * command first, through disconnect.
	 */
	private void showServiceShutdownAlert(final int titleId, final int messageId) {
		Method.begin(titleId, messageId);
		try {
			activity.showAlertDialog(
				new AlertDialog.Builder(activity)
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setTitle(titleId)
					.setMessage(messageId)
					.setNeutralButton(R.string.dialogs_errorMessage_button, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							Method.begin(dialog, which);
							try {
								activity.onCloseShowingAlertDialog();
								startOver();
								Method.end();
							}
							catch (RuntimeException e) {
								throw Method.failed(e);
							}
						}
					})
				, new Runnable() {
					@Override
					public void run() {
						Method.begin();
						try {
							activity.onCloseShowingAlertDialog();
							disconnect();
							Method.end();
						}
						catch (RuntimeException e) {
							throw Method.failed(e);
						}
					}
				}
				, null
			);
			Method.end();
		} catch (RuntimeException e) {
			throw Method.failed(e);
		}
	}

	/**
	 * Sends the local settings only when a connection exists and they differ from the scanner's
	 * last reported configuration.
	 */
	private void submitScanSettings() {
		Method.begin();
		try {
			if (zetaConnection != null && localSettings != null && !localSettings.equals(scannerSettings)) {
				final Intent setScanSettings = new Intent(this, CommandsIntentService.class);
				setScanSettings.setAction(CommandsIntentService.ACTION_RESTORE_SCAN_SETTINGS);
				zetaConnection.putAsExtrasTo(setScanSettings);
				localSettings.putAsExtras(setScanSettings);
				startService(setScanSettings);
				Method.end();
			}
		} catch (RuntimeException e) {
			throw Method.failed(e);
		}
	}
	
	/**
	 * Sets CONNECTING_WIRELESS and shows the progress screen, then hands the scanner's wireless
	 * access data to WifiConnection. Each exception maps to a stage that waits for the user:
	 * permission to switch networks, permission to turn wi-fi on, or a setup failure. On success
	 * the wi-fi callbacks take over.
	 */
	public void connectWireless() {
		Method.begin();
		try {
			age = Age.CONNECTING_WIRELESS;
			if (activity != null) {
				activity.showActivity(InProgressAnimationActivity.class);
			}
			stepText = "";
			// The turning-on step text is shown only when enabling is allowed and wi-fi is
			// currently off; otherwise the text is cleared.
			if (Boolean.TRUE.equals(enablingWifi)
					&& !((WifiManager)getApplicationContext().getSystemService(WIFI_SERVICE)).isWifiEnabled()) {
				stepText = getString(R.string.connectToWifi_networkState_turningDeviceOn); 
			}
			if (activity != null && activity instanceof InProgressAnimationActivity) {
				((InProgressAnimationActivity)activity).setStepText(stepText);
			}
			final WifiConnection wifiConnection = new WifiConnection(this, zetaConnection.getWirelessAccess(), enablingWifi != null ? enablingWifi : false, changingService, changingPassword);
			try {
				wifiConnection.connect();
				previousService = wifiConnection.getPreviousService();
			}
			catch (NoChangingServicePermissionException e) {
				previousService = e.getPreviousService();
				// When no confirmation is needed, changingService is set before the retry, so the
				// second attempt carries permission to switch.
				if (!ChangeWifiNetworkActivity.askBeforeChangingWifiConnection(this)) {
					// Changing the wi-fi network service is permitted without asking; just notify the user.
					changingService = true;
					Toast.makeText(this, new MessageFormat(getString(R.string.changeWifiNetworkNotificationText)).format(new Object[] { zetaConnection.getServiceSetID() }), Toast.LENGTH_LONG).show();
					connectWireless();
				}
				else {
					// Ask user to change the current wi-fi network service only for this connection.
					age = Age.CONFIRM_CHANGE_WIFI_SERVICE;
					if (activity != null) {
						activity.showActivity(ChangeWifiNetworkActivity.class);
					}
				}
			}
			catch (NoEnablingServicePermissionException e) {
				age = Age.CONFIRM_START_WIRELESS_DEVICE;
				if (activity != null) {
					activity.showActivity(EnableWifiChipActivity.class);
				}
			}
			catch (CouldNotConfigureWifiNetworkException e) {
				age = Age.WIFI_SETUP_FAILED;
				if (activity != null && !activity.isShowingAlertDialog()) {
					showServiceShutdownAlert(R.string.connectToWifi_error_header, R.string.connectToWifi_error_other);
				}
			}
			Method.end();
		} catch (RuntimeException e) {
			throw Method.failed(e);
		}
	}
	
	/**
	 * Delegates to the current connection, which must be set; it is null after startOver.
	 */
	HttpURLConnection getConnectionForImageByName(String imageName, int readTimeout) throws IOException {
		Method.begin(imageName, readTimeout);
		try {
			return Method.end(zetaConnection.getConnectionForImageByName(imageName, readTimeout));
		} catch (IOException e) {
			throw Method.failed(e);
		} catch (RuntimeException e) {
			throw Method.failed(e);
		}
	}
	
	public Handler getHandler() {
		Method.begin();
		try {
			return Method.end(messageQueue);
		} catch (RuntimeException e) {
			throw Method.failed(e);
		}
	}
	
	/**
	 * Each bind returns a new binder, but all of them act on this one service instance.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		Method.begin(intent);
		try {
			return Method.end(new StatusServiceBinder());
		} catch (RuntimeException e) {
			throw Method.failed(e);
		}
	}

	/**
	 * A start counts as a restart when the user had left for the QR code reader or the previous
	 * instance died less than 2048 ms ago; only then is the drive state restored. Without a saved
	 * time, Long.MIN_VALUE plus 2048 lies far in the past, so the start counts as fresh and clears
	 * the asked-permission and mobile-data flags. For example, a death at t and a start at t+1500
	 * ms restores the state.
	 */
	@SuppressWarnings("deprecation")
	@Override
	public void onCreate() {
		Method.begin();
		try {
			super.onCreate();
			final SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
			final SharedPreferences.Editor editor = defaultSharedPreferences.edit();
			final Date now = new Date();
			final long deathOccurredTime = defaultSharedPreferences.getLong(DEATH_OCCURRED_KEY, Long.MIN_VALUE);
			final Date twoSeconds = new Date(deathOccurredTime + 2048);
			if (defaultSharedPreferences.getBoolean(USER_LEFT_FOR_QR_CODE_READER_KEY, false) || now.before(twoSeconds)) {
				if (defaultSharedPreferences.contains(DRIVE_EXCEPTION_KEY)) {
					// The key is checked with contains first, so the fallback value is never used.
					driveException = defaultSharedPreferences.getInt(DRIVE_EXCEPTION_KEY, 42);
				}
				if (defaultSharedPreferences.contains(DRIVE_READY_KEY)) {
					driveReady = defaultSharedPreferences.getBoolean(DRIVE_READY_KEY, false);
				}
			}
			else {
				editor.remove(STORAGE_PERMISSION_ASKED_KEY);
				editor.remove(MOBILE_DATA_NOTIFIED_KEY);
			}
			// Carry-over keys are removed on every start so that they apply to one restart only;
			// commit writes them synchronously.
			editor.remove(DEATH_OCCURRED_KEY);
			editor.remove(DRIVE_EXCEPTION_KEY);
			editor.remove(DRIVE_READY_KEY);
			editor.remove(USER_LEFT_FOR_QR_CODE_READER_KEY);
			editor.commit();
			try {
				localSettings = new ZetaConfig(defaultSharedPreferences);
			} catch (MissingResourceException e) {
				// ignore missing preferences
			}
			defaultSharedPreferences.registerOnSharedPreferenceChangeListener(onSettingsChangeListener );
			Method.end();
		} catch (RuntimeException e) {
			throw Method.failed(e);
		}
	}

	/**
	 * Stops polling and records the time of death and the drive state for a possible quick restart
	 * in onCreate.
	 */
	@Override
	public void onDestroy() {
		Method.begin();
		try {
			if (statusServiceMetronome != null) {
				statusServiceMetronome.stop();
			}
			final SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
			defaultSharedPreferences.unregisterOnSharedPreferenceChangeListener(onSettingsChangeListener );
			final SharedPreferences.Editor editor = defaultSharedPreferences.edit();
			editor.putLong(DEATH_OCCURRED_KEY, new Date().getTime());
			if (driveException != null) {
				editor.putInt(DRIVE_EXCEPTION_KEY, driveException);
			}
			else {
				editor.remove(DRIVE_EXCEPTION_KEY);
			}
			if (driveReady != null) {
				editor.putBoolean(DRIVE_READY_KEY, driveReady);
			}
			else {
				editor.remove(DRIVE_READY_KEY);
			}
			editor.commit();
			super.onDestroy();
			Method.end();
		} catch (RuntimeException e) {
			throw Method.failed(e);
		}
	}

	/**
	 * Ignored once the watchdog is gone. Any reply reopens the poll gate. The first configuration
	 * is only stored. A changed one that also differs from the local settings is saved to
	 * preferences and adopted, a toast confirms the update, and the hidden-images hint is queued
	 * once when images are produced into the documents folder.
	 */
	void onReceiveConfiguration(ZetaConfig scannerSettings) {
		Method.begin(scannerSettings);
		try {
			if (httpWatchdog == null) {
				Method.end();
				return;
			}
			// Set before the null check, so even an empty reply lets the next poll send a request.
			canGetStatus = true;
			if (scannerSettings != null) {
				httpWatchdog.restart();
				if (this.scannerSettings == null) {
					this.scannerSettings = scannerSettings;
				}
				else if (!this.scannerSettings.equals(scannerSettings)) {
					this.scannerSettings = scannerSettings;
					final SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
					if (!scannerSettings.equals(localSettings)) {
						scannerSettings.putToPreferences(defaultSharedPreferences);
						localSettings = scannerSettings;
						setScanSettingsButtonMode();
						Toast.makeText(this, getString(R.string.configurationUpdateSaved), Toast.LENGTH_SHORT).show();
						if (mismatchingFolderState == null && scannerSettings.isProducingImages()) {
							if (new SaveToFolder(this).isInDocumentsDirectory()) {
								mismatchingFolderState = scannerSettings.getFileFormat();
								showExceptions();
							}
						}
					}
					else {
						setScanSettingsButtonMode();
					}
				}
			}
			Method.end();
		} catch (RuntimeException e) {
			throw Method.failed(e);
		}
	}

	/**
	 * Stops polling. When logging out or when nothing is left to download, it starts over, with a
	 * toast only if the scanner ended the session on its own. Otherwise pending downloads are
	 * cancelled and the session moves to HANGUP with a shutdown alert.
	 */
	void onReceiveDisconnected() {
		Method.begin();
		try {
			if (httpWatchdog == null) {
				Method.end();
				return;
			}
		 	httpWatchdog.restart();
		 	canGetStatus = true;
 			if (statusServiceMetronome != null) {
				statusServiceMetronome.stop();
			}
 			if (age.equals(Age.LOGGING_OUT) || downloads.isEmpty() || downloads.isComplete()) {
				if (!age.equals(Age.LOGGING_OUT)) {
					Toast.makeText(this, getString(R.string.getStatus_loggedOut_text), Toast.LENGTH_SHORT).show();
				}
 				startOver();
 			}
 			else {
				age = Age.HANGUP;
				downloads.cancel();
				if (activity != null && !activity.isShowingAlertDialog()) {
					showServiceShutdownAlert(R.string.getStatus_loggedOut_title, R.string.getStatus_loggedOut_text);
				}
 			}
			Method.end();
		} catch (RuntimeException e) {
			throw Method.failed(e);
		}
	}

	/**
	 * Each name becomes an Image handed to the download manager. A true result from pitchIn resets
	 * the disk state to FREE, and malformed descriptions are skipped. When there are no local
	 * settings yet, the scanner's configuration is saved and adopted.
	 */
	void onReceiveImages(ArrayList<String> imageNames) {
		Method.begin(imageNames);
		try {
			if (httpWatchdog == null) {
				Method.end();
				return;
			}
			httpWatchdog.restart();
			for (final String imageName : imageNames) {
				try {
					final Image image = new Image(this, imageName);
					if (downloads.pitchIn(image)) {
						diskSpaceState = DiskSpaceState.FREE;
					}
				} catch (JSONException e) {
					// ignore malformed image description
				}
			}
			if (localSettings == null && scannerSettings != null) {
				final SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
				scannerSettings.putToPreferences(defaultSharedPreferences);
				localSettings = scannerSettings;
				Toast.makeText(this, getString(R.string.configurationUpdateSaved), Toast.LENGTH_SHORT).show();
			}
			Method.end();
		} catch (RuntimeException e) {
			throw Method.failed(e);
		}
	}
	
	/**
	 * Moving to WORKING makes the poller clear its gate after each request from now on.
	 */
	void onReceiveLoginSuccess() {
		Method.begin();
		try {
			if (httpWatchdog == null) {
				Method.end();
				return;
			}
			httpWatchdog.restart();
			age = Age.WORKING;
			if (activity != null) {
				activity.showActivity(ScanActivity.class);
			}
			Method.end();
		} catch (RuntimeException e) {
			throw Method.failed(e);
		}
	}

	/**
	 * During CONFIRMING_CONNECTION a timeout only reopens the poll gate, so the poller keeps
	 * retrying the login until the HTTP watchdog itself fires.
	 */
	void onReceiveNetworkTimeout() {
		Method.begin();
		try {
			if (httpWatchdog == null) {
				Method.end();
				return;
			}
			canGetStatus = true;
			if (!age.equals(Age.CONFIRMING_CONNECTION)) {
				onNetworkTimeout();
			}
			Method.end();
		} catch (RuntimeException e) {
			throw Method.failed(e);
		}
	}

	/**
	 * The intent must carry the connection extras. START_REDELIVER_INTENT has the system send the
	 * same intent again if the service is killed, so the connection is rebuilt and the connect
	 * sequence runs again.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Method.begin(intent, flags, startId);
		try {
			this.zetaConnection = new ZetaConnection(intent);
			connectWireless();
			return Method.end(Service.START_REDELIVER_INTENT);
		} catch (RuntimeException e) {
			throw Method.failed(e);
		}
	}

	/**
	 * Returning false means a later bind goes through onBind again rather than onRebind.
	 */
	@Override
	public boolean onUnbind(Intent intent) {
		Method.begin(intent);
		try {
			activity = null;
			return Method.end(false);
		} catch (RuntimeException e) {
			throw Method.failed(e);
		}
	}
	
	@Override
	public void onWifiChipUp() {
		Method.begin();
		try {
			wifiWatchdog = null;
			connectWireless();
			Method.end();
		} catch (RuntimeException e) {
			throw Method.failed(e);
		}
	}

	/**
	 * Stops the wi-fi watchdog, moves to CONFIRMING_CONNECTION and runs the poller's first tick
	 * synchronously. That tick sends the login and creates the HTTP watchdog.
	 */
	@Override
	public void onWifiConnected() {
		Method.begin();
		try {
			setWifiWatchdog(null);
			age = Age.CONFIRMING_CONNECTION;
			if (activity != null) {
				activity.showActivity(InProgressAnimationActivity.class);
			}
			if (statusServiceMetronome == null) {
				statusServiceMetronome = new StatusServiceMetronome(zetaConnection);
			}
			else {
				statusServiceMetronome.useConnection(zetaConnection);
			}
			statusServiceMetronome.run();
			Method.end();
		} catch (RuntimeException e) {
			throw Method.failed(e);
		}
	}

	/**
	 * After the user changed the password, a failure clears the probe flag and ends as bad
	 * credentials. With an untried new password, the user is asked whether to update it, and the
	 * method returns early. In all other cases it ends as bad credentials.
	 */
	@Override
	public void onWifiErrorAuthenticating() {
		Method.begin();
		try {
			wifiWatchdog = null;
			if (changingPassword) {
				/*
				 * An existing authentication dataset failed to authenticate,
				 * but the user had just changed his log-in password for this
				 * purpose, so no point in asking him to authorize the change.
				 */
				newPasswordNotYetProbed = false;
			}
			else if (newPasswordNotYetProbed) {
				age = Age.CONFIRM_CHANGE_WIFI_PASSWORD;
				if (activity != null && !activity.isShowingAlertDialog()) {
					showChangeWirelessKeyQuery();
				}
				return;
			}
			age = Age.WIFI_AUTH_FAILED;
			if (activity != null && !activity.isShowingAlertDialog()) {
				showServiceShutdownAlert(R.string.connectToWifi_error_header, R.string.connectToWifi_error_badCredentials);
			}
			Method.end();
		} catch (RuntimeException e) {
			throw Method.failed(e);
		}
	}
	
	/**
	 * Only a supplicant-change timeout with wi-fi found enabled is retried; every other timeout
	 * ends as a setup failure.
	 */
	@SuppressWarnings("deprecation")
	@Override
	public void onWifiTimeout(String intentAction) {
		Method.begin();
		try {
			wifiWatchdog = null;
			if (WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION.equals(intentAction)
					&& ((WifiManager)getApplicationContext().getSystemService(WIFI_SERVICE)).isWifiEnabled()) {
				// Wi-fi is on after all; just try again.
				onWifiChipUp();
			}
			else {
				age = Age.WIFI_SETUP_FAILED;
				if (activity != null && !activity.isShowingAlertDialog()) {
					showServiceShutdownAlert(R.string.connectToWifi_error_header, R.string.connectToWifi_error_other);
				}
			}
			Method.end();
		} catch (RuntimeException e) {
			throw Method.failed(e);
		}
	}

	/**
	 * Tells the scanner that an image was saved; the connection must be set.
	 */
	void reportSaved(String imageName) throws IOException {
		Method.begin(imageName);
		try {
			zetaConnection.sendDownloadSuccess(imageName);
			Method.end();
		} catch (RuntimeException e) {
			throw Method.failed(e);
		}
	}

	public void setAddedWifiConfiguration(int newConfig) {
		Method.begin(newConfig);
		try {
			addedWifiConfiguration = newConfig;
			Method.end();
		} catch (RuntimeException e) {
			throw Method.failed(e);
		}
	}

	/**
	 * Lets the next authentication failure ask for a password update instead of ending the
	 * session.
	 */
	public void setNewPasswordNotYetProbed() {
		Method.begin();
		try {
			newPasswordNotYetProbed = true;
			Method.end();
		} catch (RuntimeException e) {
			throw Method.failed(e);
		}
	}
	
	/**
	 * Stops and unregisters the previous watchdog before replacing it; passing null just stops the
	 * current one.
	 */
	public void setWifiWatchdog(WifiWatchdog newMonitor) {
		Method.begin(newMonitor);
		try {
			if (wifiWatchdog != null) {
				wifiWatchdog.killAndUnregisterMonitor();
			}
			wifiWatchdog = newMonitor;
			Method.end();
		} catch (RuntimeException e) {
			throw Method.failed(e);
		}
	}

	/**
	 * Shows at most one pending problem per call, in priority order: the unsupported OCR language,
	 * then the first download exception, and when there is none the storage folder, the storage
	 * permission and the mobile-data notice. The hidden-images hint can follow. Each dialog's
	 * close calls this method again, which steps through the queue.
	 */
	void showExceptions() {
		Method.begin();
		try {
			if (activity != null) {
				if (localSettings != null && localSettings.hasUnsupportedOcrSecondLanguageEnglish()) {
					showAlertDialog(
						R.string.settings_scan_OCRSecondLanguageEnglish_title
						, getString(R.string.settings_scan_OCRSecondLanguageEnglish_notSupported)
						, null
						, new Runnable() {
							@Override
							public void run() {
								Method.begin();
								try {
									final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(StatusService.this);
									// Turns off the unsupported option and writes it back, so the
									// check fails on the next pass.
									localSettings.setOcrSecondLanguageEnglish(false);
									localSettings.putToPreferences(preferences);
									Method.end();
								} catch (RuntimeException e) {
									throw Method.failed(e);
								}
							}
						}
					);
				}
				else {
					final Exception exception = downloads.peekException();
					// The later else-if branches belong to the outer null check, so the folder,
					// permission and mobile-data steps run only when no download exception is
					// pending.
					if (exception != null) if (exception instanceof NetworkErrorException) {
						showServiceShutdownAlert(R.string.connectToWifi_error_header, R.string.noNetworkResponse);
					}
					else if (exception instanceof PermissionDeniedException) {
						showServiceShutdownAlert(R.string.scan_downloadFailed_title, R.string.getStatus_fixSetup_storagePermissionDeclined);
					}
					else if (exception instanceof DiskFullException) {
						// Once the user has confirmed a full disk, the disk-full alert is not
						// shown again and nothing is shown for this exception. The required and
						// free amounts fill the first two message placeholders.
						if (!diskSpaceState.equals(DiskSpaceState.FULL)) {
							final DiskFullException diskFullException = (DiskFullException) exception;
							diskSpaceState = DiskSpaceState.RAN_OUT_OF_SPACE;
							showAlertDialog(
								R.string.scan_downloadFailed_title
								, new MessageFormat(getString(R.string.getImage_diskFull)).format(new Object[] { diskFullException.getRequired(), diskFullException.getFree() })
								, R.string.scan_disconnectButton_text
								, new Runnable() {
									@Override
									public void run() {
										Method.begin();
										try {
											diskSpaceState = DiskSpaceState.FULL;
											activity.onCloseShowingAlertDialog();
											disconnect();
											Method.end();
										}
										catch (RuntimeException e) {
											throw Method.failed(e);
										}
									}
								});
							return;
						}
					}
					else {
						// Removes exactly the exception shown, so the next peek returns the one
						// behind it.
						class ClearException implements Runnable {
							
							Exception e;
							
							ClearException(Exception e) {
								this.e = e;
							}

							@Override
							public void run() {
								Method.begin();
								try {
									downloads.removeException(e);
									Method.end();
								} catch (RuntimeException e) {
									throw Method.failed(e);
								}
							}
							
						};
						showAlertDialog(R.string.scan_downloadFailed_title, getExceptionMessage(exception), null
								, new ClearException(exception));
					}
					else if (!PreferenceManager.getDefaultSharedPreferences(this).contains(SaveToFolder.SHARED_PREFS_KEY)) {
						showAskForStorageFolderDialog();
						return;
					}
					else if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.M
							|| PreferenceManager.getDefaultSharedPreferences(this).getBoolean(STORAGE_PERMISSION_ASKED_KEY, false))
							|| ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
						if (!PreferenceManager.getDefaultSharedPreferences(this).getBoolean(MOBILE_DATA_NOTIFIED_KEY, false)
								&& isMobileDataEnabled(this)) {
							showAlertDialog(
								R.string.getStatus_mobileData_caption
								, getString(R.string.getStatus_mobileData_text)
								, R.string.getStatus_mobileData_button_OK
								, new Runnable() {
									@Override
									public void run() {
										Method.begin();
										try {
											PreferenceManager.getDefaultSharedPreferences(StatusService.this)
												.edit()
												.putBoolean(MOBILE_DATA_NOTIFIED_KEY, true)
												.commit();
											Method.end();
										} catch (RuntimeException e) {
											throw Method.failed(e);
										}
									}
								});
							Method.end();
							return;
						}
					}
					else {
						// Both storage permissions are asked for under the storage request code; the method
						// returns at once, so no other dialog is stacked on this one.
						ActivityCompat.requestPermissions(this.activity,
				                new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
				                StatusServiceBindingActivity.PERMISSIONS_REQUEST_STORAGE);
						Method.end();
						return;
					}
				}
				// Shown while a file format name is stored; the clearance sets it to an empty
				// string so it is not shown again.
				if (mismatchingFolderState != null && mismatchingFolderState.length() > 0) {
					showAlertDialog(
						R.string.hint_hidden_images_caption
						, new MessageFormat(getString(R.string.hint_hidden_images_text)).format(new Object[] {mismatchingFolderState})
						, null
						, new Runnable() {

							@Override
							public void run() {
								mismatchingFolderState = "";
							}
							
						}
					);
				}
			}
			Method.end();
		} catch (RuntimeException e) {
			throw Method.failed(e);
		}
	}

	/**
	 * Maps each supplicant state to a step text. INTERFACE_DISABLED is matched by its name. Any
	 * other unlisted state shows its own name with only the first letter kept upper case, so
	 * AUTHENTICATING becomes "Authenticating".
	 */
	@SuppressLint("DefaultLocale")
	@Override
	public void showState(SupplicantState state) {
		Method.begin(state);
		try {
			switch (state) {
				case ASSOCIATED: stepText = getString(R.string.connectToWifi_networkState_associated); break;
				case ASSOCIATING: stepText = getString(R.string.connectToWifi_networkState_associating); break;
				case COMPLETED: stepText = getString(R.string.connectToWifi_networkState_awaitingConnection); break; 
				case DISCONNECTED: stepText = getString(R.string.connectToWifi_networkState_disconnected); break;
				case DORMANT: stepText = getString(R.string.connectToWifi_networkState_dormant); break;
				case FOUR_WAY_HANDSHAKE: stepText = getString(R.string.connectToWifi_networkState_fourWayHandshake); break;
				case GROUP_HANDSHAKE: stepText = getString(R.string.connectToWifi_networkState_groupHandshake); break;
				case INACTIVE: stepText = getString(R.string.connectToWifi_networkState_inactive); break;
				case SCANNING: stepText = getString(R.string.connectToWifi_networkState_scanning); break;
				default: {
					final String stateName = state.toString();
					if (stateName.equals("INTERFACE_DISABLED")) {
						stepText = getString(R.string.connectToWifi_networkState_interface_disabled);
					}
					else {
						stepText = stateName.substring(0, 1).concat(stateName.substring(1).toLowerCase());
					}
				} break;
			}
			if (this.activity != null && activity instanceof InProgressAnimationActivity) {
				((InProgressAnimationActivity)activity).setStepText(stepText);
			}
			Method.end();
		} catch (RuntimeException e) {
			throw Method.failed(e);
		}
	}
	
	/**
	 * Clears the connection, stage, downloads and both watchdogs. It asks the command service to
	 * restore the previous network, removing any added configuration, and then stops the service.
	 * The QR code screen is shown only when no alert is open, so a pending alert stays visible.
	 */
	public void startOver() {
		Method.begin();
		try {
			zetaConnection = null;
			age = Age.NO_CONNECTION_DATA;
			downloads.clear();
			if (httpWatchdog != null) {
				httpWatchdog.kill();
				httpWatchdog = null;
			}
			if (activity != null && !activity.isShowingAlertDialog()) {
				activity.showActivity(ConnectByQRCodeActivity.class);
			}
			if (wifiWatchdog != null) {
				wifiWatchdog.killAndUnregisterMonitor();
				wifiWatchdog = null;
			}
			final Intent restoreIntent = new Intent(this, CommandsIntentService.class);
			restoreIntent.setAction(CommandsIntentService.ACTION_RESTORE_PREVIOUS_WIFI);
			restoreIntent.putExtra(CommandsIntentService.EXTRA_PREVIOUS_SERVICE, previousService);
			if (addedWifiConfiguration != null) {
				restoreIntent.putExtra(CommandsIntentService.EXTRA_ADDED_WIFI_CFG, addedWifiConfiguration);
			}
			// EXTRA_WIFI_ENABLED is false only when enablingWifi is TRUE; null counts as true.
			restoreIntent.putExtra(CommandsIntentService.EXTRA_WIFI_ENABLED, enablingWifi == null || !enablingWifi);
			startService(restoreIntent);
			stopSelf();
			Method.end();
		} catch (RuntimeException e) {
			throw Method.failed(e);
		}
	}

	/**
	 * Compares two rates on a bar of getMaxProgress() steps, using half a step as the threshold.
	 * With 100 steps the threshold is 0.005: 4 of 4 images finished and no bytes in progress shows
	 * the finished label and clears the bar. With 1 of 4 finished (0.25) and 600 of 1000 bytes
	 * (0.6), the bar is set from 25 to 60.
	 */
	void updateProgressBar() {
		Method.begin();
		try {
			if (activity != null && !downloads.isEmpty()) {
				if (activity instanceof ScanActivity) {
					final ScanActivity scanActivity = (ScanActivity) activity;
					final Sums sums = downloads.calculateSums();
					final float imagesDownloadedRate = ((float)sums.getFinished()) / sums.getCount();
					// A zero total size counts as no byte progress rather than dividing by zero.
					final float progressRate = sums.getSize() != 0 ? ((float)sums.getProgress()) / sums.getSize() : 0;
					final int height = scanActivity.getMaxProgress();
					final float threshold = 1f / (height * 2);
					if (imagesDownloadedRate > 1d - threshold && progressRate < threshold) {
						scanActivityLargeLabel = R.string.scan_finishedLabel_text;
						scanActivity.showLargeLabel(scanActivityLargeLabel);
						downloads.clearProgressBar();
					}
					else {
						float low;
						float high;
						if (imagesDownloadedRate < progressRate) {
							low = imagesDownloadedRate * height;
							high = progressRate * height;
						} else {
							low = progressRate * height;
							high = imagesDownloadedRate * height;
						}
						scanActivityLargeLabel = null;
						scanActivity.setProgresses(Math.round(low), Math.round(high));
					}
				}
			}
			Method.end();
		} catch (RuntimeException e) {
			throw Method.failed(e);
		}
	}

}
