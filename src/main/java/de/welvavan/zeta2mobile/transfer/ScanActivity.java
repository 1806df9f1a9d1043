package de.welvavan.zeta2mobile.transfer;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import de.welvavan.zeta2mobile.R;
import de.welvavan.zeta2mobile.connect.Method;
import de.welvavan.zeta2mobile.settings.SettingsActivity;

/**
 * The Activity that is displayed while connected to a scanner.
 * 
 * @see			StatusService
 */
public class ScanActivity extends StatusServiceBindingActivity {

    /**
     * A {@link View.OnClickListener} that is set as OnClickListener on
	 * the Submit Scan Settings / Restore Scan Settings Button 
	 * when the app knows the scan settings
	 * of the scanner. {@link #EDIT_SETTINGS_CLICK} causes going to the
	 * settings window {@link SettingsActivity}.
     */
    private final View.OnClickListener EDIT_SETTINGS_CLICK = new View.OnClickListener() {
		// Used while the app knows the scanner's settings; it opens the settings screen.
		@Override
		public void onClick(View v) {
            Method.begin(v);
			try {
				startActivity(new Intent(ScanActivity.this, SettingsActivity.class));
				Method.end();
			} catch (RuntimeException e) {
				throw Method.failed(e);
			}
		}
	};

    /**
     * A {@link View.OnClickListener} that is set as OnClickListener on
	 * the Submit Scan Settings / Restore Scan Settings Button 
	 * when the app does not know the scan settings
	 * of the scanner. {@link #RESTORE_SETTINGS_CLICK} causes the scanner
	 * to restore its settings of the last connection by this app.
     */
    private final View.OnClickListener RESTORE_SETTINGS_CLICK = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
            Method.begin(v);
			try {
				// The binder is null while the activity isn't bound; a click then does nothing.
				if (statusServiceBinder != null) {
					statusServiceBinder.submitScanSettings();
					// Called after submitting so the button reflects the new state.
					statusServiceBinder.setButtonMode();
				}
				Method.end();
			} catch (RuntimeException e) {
				throw Method.failed(e);
			}
		}
	};
    
    private LinearLayout downloadProgressContainer;

    private TextView finishedLabel;
    private LinearLayout finishedLabelContainer;
    private ProgressBar progressBar;
    
    /**
     * Button on which the scan settings are shown. Depending on the situation,
     * click on this button causes either restoring the recently submitted
     * scan settings or it opens the settings window, if it's text is R.string.menu_settings. 
     */
    private Button restoreScanSettingsButton;

    /**
     * Causes if &ndash; after displaying a message about the successful end of
     * downloading the scanned images by 
     * {@link #showLargeLabel(int)} &ndash; the next progress will be displayed that
     * the containers for downloading will be set visible again.
     */
    private boolean downloadFinished = false;

    /**
     * Disconnects from the scanner when the disconnect button is clicked.
     */
    public void disconnectButtonClick(View view) {
        Method.begin(view);
		try {
			if (statusServiceBinder != null)
				statusServiceBinder.disconnectFromScanner();
			Method.end();
		} catch (RuntimeException e) {
			throw Method.failed(e);
		}
	}

    @Override
	public void finish() {
        Method.begin();
		try {
			// While bound, finishing only disconnects; the activity actually closes later through
			// showActivity. Without a binder it finishes right away.
			if (statusServiceBinder != null) {
				statusServiceBinder.disconnectFromScanner();
            } else
				super.finish();
			Method.end();
		} catch (RuntimeException e) {
			throw Method.failed(e);
		}
	}

    int getMaxProgress() {
        Method.begin();
		try {
			return Method.end(progressBar.getMax());
		} catch (RuntimeException e) {
			throw Method.failed(e);
		}
	}

    @Override
	protected void onConnectToStatusService() {
        Method.begin();
		try {
			final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
			// Defaults to false, so settings are only sent on connect when the user enabled it.
			if (sharedPreferences.getBoolean(SettingsActivity.AUTO_SEND_SCAN_SETTINGS_KEY, false))
				statusServiceBinder.submitScanSettings();

			statusServiceBinder.setButtonMode();
			// Null means no large label; otherwise the label shown before this activity was
			// rebound is restored.
			if (statusServiceBinder.getScanActivityLargeLabel() != null)
				showLargeLabel(statusServiceBinder.getScanActivityLargeLabel().intValue());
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
    		setContentView(R.layout.activity_scan);
    		downloadProgressContainer = findViewById(R.id.downloadProgressContainer);
    		finishedLabel = findViewById(R.id.finishedLabel);
    		finishedLabelContainer = findViewById(R.id.finishedLabelContainer);
    		progressBar = findViewById(R.id.downloadProgress);
    		restoreScanSettingsButton = findViewById(R.id.restoreScanSettingsButton);
			Method.end();
		} catch (RuntimeException e) {
			throw Method.failed(e);
		}
	}

    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
        Method.begin(menu);
		try {
			getMenuInflater().inflate(R.menu.menu_scan, menu);
			return Method.end(true);
		} catch (RuntimeException e) {
			throw Method.failed(e);
		}
	}

    @Override
	public void onDestroy() {
        Method.begin();
		try {
			super.onDestroy();
			if (statusServiceBinder != null)
				statusServiceBinder.stopStatusService();
			Method.end();
		} catch (RuntimeException e) {
			throw Method.failed(e);
		}
	}

    public void setEditSettingsMode(boolean isInEditMode) {
        Method.begin(isInEditMode);
		try {
			// The button is enabled in both modes; only its text and listener change.
			restoreScanSettingsButton.setEnabled(true);
			if (isInEditMode) {
				restoreScanSettingsButton.setText(R.string.menu_settings);
				restoreScanSettingsButton.setOnClickListener(EDIT_SETTINGS_CLICK);
			} else {
				restoreScanSettingsButton.setText(R.string.scan_restoreScanSettingsButton_text);
				restoreScanSettingsButton.setOnClickListener(RESTORE_SETTINGS_CLICK);
			}
			Method.end();
		} catch (RuntimeException e) {
			throw Method.failed(e);
		}
	}

    /**
     * Progresses the progress bar. If the finished label is displayed
     * at this time, the download progress container will be set visible again.
     * 
     * @param totalDownloadProgress
     * 						Progress value for the total downloads progress bar
     * @param activeDownloadProgress	Progress value for the currently active download (or null if unknown).
     */
    protected void setProgresses(int totalDownloadProgress,
			Integer activeDownloadProgress) {
        Method.begin(totalDownloadProgress, activeDownloadProgress);
		try {
			// The first progress after showLargeLabel swaps the progress container back in and
			// hides the label.
			if (downloadFinished) {
				downloadProgressContainer.setVisibility(View.VISIBLE);
				finishedLabelContainer.setVisibility(View.GONE);
				downloadFinished = false;
			}

			progressBar.setProgress(totalDownloadProgress);
			// A null value leaves the secondary progress unchanged.
			if (activeDownloadProgress != null)
				progressBar.setSecondaryProgress(activeDownloadProgress);
			Method.end();
		} catch (RuntimeException e) {
			throw Method.failed(e);
		}
	}

    @Override
	public void showActivity(Class<? extends StatusServiceBindingActivity> activityClass) {
        Method.begin(activityClass);
		try {
			// super.finish() skips this class's finish(), which would disconnect from the scanner;
			// a request for ScanActivity itself is ignored.
			if (!activityClass.equals(ScanActivity.class))
				super.finish();
			Method.end();
		} catch (RuntimeException e) {
			throw Method.failed(e);
		}
	}

	public void showLargeLabel(int largeLabelResId) {
        Method.begin(largeLabelResId);
		try {
			downloadProgressContainer.setVisibility(View.GONE);
			finishedLabelContainer.setVisibility(View.VISIBLE);
			finishedLabel.setText(largeLabelResId);
			// Makes the next setProgresses call show the progress container again.
			downloadFinished = true;
			Method.end();
		} catch (RuntimeException e) {
			throw Method.failed(e);
		}
	}

}
