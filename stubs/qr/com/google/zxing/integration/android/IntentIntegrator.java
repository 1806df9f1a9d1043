/*
 * Stand-in for the QR library's IntentIntegrator of its 2.x line, which no registry serves: it asks
 * the QR scanner app for a code through the scanner's SCAN intent, with the settings as its extras,
 * and reads the scanned text from the result. Only the members that the app calls.
 */
package com.google.zxing.integration.android;

import android.app.Activity;
import android.content.Intent;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class IntentIntegrator {

  public static final int REQUEST_CODE = 0x0000c0de;
  public static final Collection<String> QR_CODE_TYPES = Collections.singletonList("QR_CODE");

  private final Activity activity;
  private final Map<String, Object> extras = new HashMap<>();

  public IntentIntegrator(Activity activity) {
    this.activity = activity;
  }

  public void setDesiredBarcodeFormats(Collection<String> formats) {
    extras.put("SCAN_FORMATS", String.join(",", formats));
  }

  public void setOrientation(int orientation) {
    extras.put("SCAN_ORIENTATION", orientation);
  }

  public void setPrompt(String prompt) {
    extras.put("PROMPT_MESSAGE", prompt);
  }

  public void setResultDisplayDuration(long resultDisplayDurationMillis) {
    extras.put("RESULT_DISPLAY_DURATION_MS", resultDisplayDurationMillis);
  }

  public void setCameraId(int cameraId) {
    extras.put("SCAN_CAMERA_ID", cameraId);
  }

  /** Starts the QR scanner app; its answer comes back to the activity's onActivityResult. */
  public void initiateScan() {
    Intent intent = new Intent("com.google.zxing.client.android.SCAN");
    for (Map.Entry<String, Object> extra : extras.entrySet()) {
      if (extra.getValue() instanceof Integer) {
        intent.putExtra(extra.getKey(), (Integer) extra.getValue());
      } else if (extra.getValue() instanceof Long) {
        intent.putExtra(extra.getKey(), (Long) extra.getValue());
      } else {
        intent.putExtra(extra.getKey(), (String) extra.getValue());
      }
    }
    activity.startActivityForResult(intent, REQUEST_CODE);
  }

  /** Null for another request's result; otherwise the scanned text, which is null when the scan was cancelled. */
  public static IntentResult parseActivityResult(int requestCode, int resultCode, Intent intent) {
    if (requestCode != REQUEST_CODE) {
      return null;
    }
    return new IntentResult(resultCode == Activity.RESULT_OK && intent != null ? intent.getStringExtra("SCAN_RESULT") : null);
  }
}
