/*
 * Registers a Honeycomb API-level class name for the async task executor interface, with the plain
 * AsyncTask.execute runner as the default implementation.
 */
package com.google.zxing.client.androidlegacy.common.executor;

import android.os.Build;

public final class HoneycombAsyncTaskRegistry extends com.google.zxing.client.androidlegacy.common.PlatformSupportManager<HoneycombAsyncTaskExecInterface> {

  public HoneycombAsyncTaskRegistry() {
    // The default implementation passed here runs each task with plain AsyncTask.execute.
    super(HoneycombAsyncTaskExecInterface.class, new HoneycombAsyncTaskExecutor());
    // The class is named only by string here, paired with the Honeycomb level.
    addImplementationClass(Build.VERSION_CODES.HONEYCOMB, "com.google.zxing.client.android.common.executor.HoneycombAsyncTaskExecInterface");
  }

}
