package de.welvavan.zeta2mobile.transfer;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewConfiguration;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import de.welvavan.zeta2mobile.R;
import de.welvavan.zeta2mobile.connect.ConnectByQRCodeActivity;
import de.welvavan.zeta2mobile.connect.ConnectManuallyActivity;
import de.welvavan.zeta2mobile.connect.Method;
import de.welvavan.zeta2mobile.settings.SettingsActivity;

import java.lang.reflect.Field;

/**
 * Binds to StatusService between onStart and onStop; statusServiceBinder is non-null only while
 * connected.
 */
public abstract class StatusServiceBindingActivity extends AppCompatActivity {
	/**
	 * Request code that onRequestPermissionsResult matches for the storage permission dialog.
	 */
	protected static final int PERMISSIONS_REQUEST_STORAGE = 1;
	/**
	 * Log tag for uncaught exceptions.
	 */
	private static final String CODE_NAME = "zeta2mobile";
	/**
	 * The system's handler, which ends the app after an uncaught exception.
	 */
	private static final Thread.UncaughtExceptionHandler PREVIOUS_UNCAUGHT_EXCEPTION_HANDLER = Thread.getDefaultUncaughtExceptionHandler();

	/**
	 * Only one dialog is tracked; it is cleared on stop, when replaced, or via
	 * onCloseShowingAlertDialog.
	 */
	private AlertDialog showingAlertDialog = null;

	/**
	 * Reference to the StatusService this Activity is connected to.
	 * If there is no connection yet, this field is null.
	 * Do not use this StatusServiceBinder in methods unbindService()
	 * or onServiceDisconnected().
	 */
    protected StatusService.StatusServiceBinder statusServiceBinder;

    /**
     * Connection to the {@link StatusService} that controls the application's procedures.
     */
    private ServiceConnection statusServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			Method.begin(name, binder);
			try {
				statusServiceBinder = (StatusService.StatusServiceBinder)binder;

				// A ScanActivity without a scanner connection is redirected and not registered
				// with the service; onConnectToStatusService still runs afterwards.
				if (StatusServiceBindingActivity.this instanceof ScanActivity
						&& !statusServiceBinder.hasConnection()) {
					// Missing a connection: redirect to ConnectByQRCodeActivity
					showActivity(ConnectByQRCodeActivity.class);
				} else 
					statusServiceBinder.setActivity(StatusServiceBindingActivity.this);

				onConnectToStatusService();
				Method.end();
			} catch (RuntimeException e) {
				throw Method.failed(e);
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			Method.begin(name);
			try {
				// Cleared first so no code uses a dead binder; BIND_AUTO_CREATE recreates the
				// service on the rebind.
				statusServiceBinder = null;
				bindService(new Intent(StatusServiceBindingActivity.this, StatusService.class), statusServiceConnection, BIND_AUTO_CREATE);
				Method.end();
			} catch (RuntimeException e) {
				throw Method.failed(e);
			}
		}
	};

    /**
     * Returns true if an AlertDialog is currently showing and false otherwise.
     */
    public boolean isShowingAlertDialog() {
        Method.begin();
		try {
			return Method.end(showingAlertDialog != null);
		} catch (RuntimeException e) {
			throw Method.failed(e);
		}
	}

    public void onCloseShowingAlertDialog() {
        Method.begin();
		try {
			showingAlertDialog = null;
			Method.end();
		} catch (RuntimeException e) {
			throw Method.failed(e);
		}
	}

    /**
     * This is the place an Activity may add code that needs to be performed after connecting to the (already existing) StatusService.
     */
	protected void onConnectToStatusService() {
	}

    @Override
	protected void onCreate(Bundle savedInstanceState) {
        Method.begin(savedInstanceState);
		try {
			super.onCreate(savedInstanceState);
			// Replaces the default handler for all threads on every onCreate: uncaught exceptions
			// are logged, then handed to the handler that was in place before this class was loaded.
			Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
				
				@Override
				public void uncaughtException(Thread thread, Throwable throwable) {
					Log.e(CODE_NAME, throwable.getMessage(), throwable); 
					if (PREVIOUS_UNCAUGHT_EXCEPTION_HANDLER != null)
						PREVIOUS_UNCAUGHT_EXCEPTION_HANDLER.uncaughtException(thread, throwable);
				}
			});
			
			ActionBar actionBar = getSupportActionBar();
			if (actionBar != null) {
		        actionBar.setDisplayShowHomeEnabled(true);
		        actionBar.setDisplayUseLogoEnabled(true);
		        actionBar.setLogo(R.drawable.zeta_app_icon);
		        // Three U+00A0 non-breaking spaces are prepended to the text taken from getTitle().
		        actionBar.setTitle("\u00a0\u00a0\u00a0" + actionBar.getTitle());
			}
		} catch (RuntimeException e) {
			throw Method.failed(e);
		}
		// Separate try: if the private field is missing or inaccessible, the exception is ignored
		// and onCreate still completes.
		try {
	    	// This shows the "Menu" button on devices with software buttons
			ViewConfiguration config = ViewConfiguration.get(this);
			Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
			if(menuKeyField != null) {
			    menuKeyField.setAccessible(true);
			    menuKeyField.setBoolean(config, false);
			}
        } catch (Exception ex) {
    		// Ignore
    		try {
        		Method.ignores(ex);
    		} catch (RuntimeException e) {
    			throw Method.failed(e);
    		}
        }		
		// Runs after both blocks, so a swallowed reflection failure still ends normally.
		try {
			Method.end();
		} catch (RuntimeException e) {
			throw Method.failed(e);
		}
	}

    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
        Method.begin(menu);
		try {
			getMenuInflater().inflate(R.menu.menu_help_only, menu);
			return Method.end(true);
		} catch (RuntimeException e) {
			throw Method.failed(e);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Method.begin(item);
		try {
			boolean handled;
			
	        switch (item.getItemId()) {
	            case R.id.settingsMenuItem:
					startActivity(new Intent(this, SettingsActivity.class));
		            handled = true;
	            	break;
	
	            case R.id.helpMenuItem:
					startActivity(new Intent(this, HelpActivity.class));
		            handled = true;
	            	break;
	
	            case R.id.connectManuallyMenuItem:
					// Goes through showActivity, so each subclass decides how to switch.
					showActivity(ConnectManuallyActivity.class);
		            handled = true;
	            	break;

	            default: 
	            	handled = super.onOptionsItemSelected(item);
	            	break;
	        }		
	        
	        return Method.end(handled);
		} catch (RuntimeException e) {
			throw Method.failed(e);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		Method.begin(requestCode, permissions, grantResults);
		try {
			switch (requestCode) {
				case PERMISSIONS_REQUEST_STORAGE:
					// Recorded whatever the user answered; commit() writes synchronously before
					// the service is told.
					PreferenceManager.getDefaultSharedPreferences(this).edit()
						.putBoolean(StatusService.STORAGE_PERMISSION_ASKED_KEY, true)
						.commit();

					// Registers this activity with the service again once the permission result is
					// known.
					if (statusServiceBinder != null) {
						statusServiceBinder.setActivity(this);
					}
			} 
			Method.end();
		} catch (RuntimeException e) {
			throw Method.failed(e);
		}
	}

	@Override
	public void onStart() {
		Method.begin();
		try {
			super.onStart();
			Intent intent = new Intent(this, StatusService.class);
					
			// Paired with unbindService in onStop; each start binds anew.
			bindService(intent, statusServiceConnection, BIND_AUTO_CREATE);
			Method.end();
		} catch (RuntimeException e) {
			throw Method.failed(e);
		}
	}

	@Override
	public void onStop() {
		Method.begin();
		try {
			super.onStop();
			// The dialog is dismissed on stop so it doesn't stay up after the activity is hidden.
			if (showingAlertDialog != null) {
				showingAlertDialog.dismiss();
				showingAlertDialog = null;
			}
			// Unbound even before the connection is established; the null tells other methods
			// there is no service until the next onStart.
			unbindService(statusServiceConnection);
			statusServiceBinder = null;
			Method.end();
		} catch (RuntimeException e) {
			throw Method.failed(e);
		}
	}

	/**
     * Switches to the given Activity.
     * @param activity
     */
    public abstract void showActivity(Class<? extends StatusServiceBindingActivity> activity);

	/**
     * Displays an AlertDialog, dismissing a dialog that is already showing. Pressing the back
     * button performs the {@link Runnable}; if it is null, the back button is consumed.
     * @param builder
     * @param detailsClick
     * @param onCloseDialog
     */
    public void showAlertDialog(final AlertDialog.Builder builder,
    		final Runnable detailsClick, DialogInterface.OnDismissListener onCloseDialog) {
        Method.begin(builder, detailsClick, onCloseDialog);
		try {
			// Replacing a dialog dismisses the old one, which fires its own dismiss listener.
			if (showingAlertDialog != null)
				showingAlertDialog.dismiss();
	
			AlertDialog dialog = builder.create();
			if (onCloseDialog != null)
				dialog.setOnDismissListener(onCloseDialog);
	
			dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
		                 @Override
		                 public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent event) {
		                    
		        			Method.begin(dialogInterface, keyCode, event);
		        			try {
	                          // Back with no detailsClick is consumed, so the dialog stays open.
	                          // Otherwise detailsClick runs once, as the key is released, and
	                          // returning false lets the default back handling close the dialog.
	                          if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
		                            if (detailsClick == null)
		                            	return Method.end(true);
		                            
		                        	detailsClick.run();
	                          }
	            	        	return Method.end(false);
		        			} catch (RuntimeException e) {
		        				throw Method.failed(e);
		        			}
	            	    }
		    });
	
			showingAlertDialog = dialog;
			showingAlertDialog.show();
			Method.end();
		} catch (RuntimeException e) {
			throw Method.failed(e);
		}
	}

}
