/*
 * Receives result codes sent back by CommandsIntentService and turns each one into a call on the
 * StatusService given at construction. The possible results are a configuration rebuilt from the
 * bundle, a disconnect, an image name list, a login success or a network timeout. When the Handler
 * is non-null, ResultReceiver posts onReceiveResult to it, so the StatusService methods run on
 * that handler's thread. Each method wraps its body in Method.begin and Method.end and rethrows
 * any RuntimeException through Method.failed.
 */
package de.welvavan.zeta2mobile.transfer;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

import de.welvavan.zeta2mobile.connect.CommandsIntentService;
import de.welvavan.zeta2mobile.connect.Method;
import de.welvavan.zeta2mobile.settings.ZetaConfig;

import java.util.ArrayList;

/**
 * Forwards the results returned by CommandsIntentService to the {@link StatusService}
 */
@SuppressLint("ParcelCreator") class CommandsIntentServiceResultReceiver extends ResultReceiver
{
  /**
   * The sole target of every forwarded result; it is set once and never replaced.
   */
  private final StatusService statusService;

  CommandsIntentServiceResultReceiver(StatusService statusService, Handler handler)
  {
    super(handler);
	Method.begin(statusService, handler);
    try {
      this.statusService = statusService;
      Method.end();
    } catch (RuntimeException e) {
      throw Method.failed(e);
    }
  }

  @Override
  protected void onReceiveResult(int resultCode, Bundle resultData)
  {
    Method.begin(resultCode, resultData);
    try {
      super.onReceiveResult(resultCode, resultData);
      // Any other result code throws.
      switch (resultCode) {
        case CommandsIntentService.RESULT_CODE_RETRIEVED_CONFIGURATION:
          // A missing bundle yields a null configuration rather than an exception, so
          // onReceiveConfiguration must accept null.
          ZetaConfig config = resultData != null ? new ZetaConfig(resultData) : null;
          statusService.onReceiveConfiguration(config);
          break;
        case CommandsIntentService.RESULT_CODE_DISCONNECTED:
          statusService.onReceiveDisconnected();
          break;
        case CommandsIntentService.RESULT_CODE_IMAGES:
          // The image list needs a bundle. Without one this throws NullPointerException, which goes
          // through Method.failed.
          @SuppressWarnings("ConstantConditions")
          ArrayList<String> images = resultData.getStringArrayList(CommandsIntentService.RESULT_DATA_IMAGES_KEY);
          statusService.onReceiveImages(images);
          break;
        case CommandsIntentService.RESULT_CODE_LOGIN_SUCCESS:
          statusService.onReceiveLoginSuccess();
          break;
        case CommandsIntentService.RESULT_CODE_NETWORK_TIMEOUT:
          statusService.onReceiveNetworkTimeout();
          break;
        default:
          throw new IllegalStateException();
      }
      Method.end();
    } catch (RuntimeException e) {
      throw Method.failed(e);
    }
  }
}
